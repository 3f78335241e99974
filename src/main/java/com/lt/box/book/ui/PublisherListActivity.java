/*
 * Lists the publishers for the grade chosen earlier. The caller passes an array of publisher keys
 * in the intent. The grade.json asset is parsed, and each key is looked up in its publisher map in
 * array order. Tapping a publisher, or the footer for all publishers, saves the choice in
 * preference_data under the MD5 of the publisher_name string. It then sets RESULT_OK, starts
 * BookCoverListActivity with isIgnoreLocal false, and finishes. Leaving any other way keeps
 * RESULT_CANCELED.
 */
package com.lt.box.book.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.lt.box.R;
import com.lt.box.book.bean.GradeList;
import com.lt.box.book.ui.adapter.PublisherListAdapter;
import com.lt.box.book.view.CustomToolbar;
import com.lt.box.book.view.SimpleSeparatorDecoration;
import com.lt.box.comm.base.BaseActivity;
import com.lt.box.comm.utils.MD5;
import com.lt.box.comm.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PublisherListActivity extends BaseActivity {
    GradeList bookJson;
    public static String tag = PublisherListActivity.class.getSimpleName();
    public RecyclerView mPublisherRecyclerView;
    String[] PublisherList;
    String jsonFileName;
    public CustomToolbar toolbar;

    @Override
    public int getContentViewId() {
        return R.layout.activity_book_grade_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is the default result, so backing out or using the toolbar back button reports no
        // selection.
        setResult(RESULT_CANCELED);//设置
        Tools.setStatusBarTransparent(getWindow());
        Intent intent = getIntent();
        // The caller must supply this array: its length is read here and in setRecyclerView with
        // no null check.
        PublisherList = intent.getStringArrayExtra(getString(R.string.publisher_list));
        for (int i = 0; i < PublisherList.length; i++) {
            Log.d("PublisherList", PublisherList[i]);
        }
        setContentView(getContentViewId());

        // Toolbar setup is wrapped so that a failure here still lets the list below be built. A
        // missing grade name defaults to empty, leaving only the title suffix.
        try {
            SharedPreferences perSharedPreferences = getSharedPreferences(getString(R.string.preference_data), Context.MODE_PRIVATE);
            String gradename = perSharedPreferences.getString(MD5.getMD5(getString(R.string.grade_name)), "");
            toolbar = findViewById(R.id.book_publisher_toolbar);
            toolbar.setBackground(this.getResources().getColor(R.color.title_color));
            toolbar.setTitle(gradename + " 选择出版社");
            toolbar.setBackBtnEvent(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PublisherListActivity.this.finish();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        //显示
        String jsonString = Tools.getFileFromAssets(this, "grade.json");
        // The asset is read and parsed on every create. The result is passed straight to
        // setRecyclerView.
        bookJson = Tools.getJsonClass(jsonString, GradeList.class);

        setRecyclerView(bookJson);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bookJson = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    //设置列表
    private void setRecyclerView(GradeList bookJson) {
        // Every key from the intent must exist in this map. get returns null for a missing key,
        // and the title read in the log line would then throw.
        HashMap<String, GradeList.PublisherInfo> publisher = bookJson.publisher;
        List<GradeList.PublisherInfo> data = new ArrayList<>();
        for (int i = 0; i < PublisherList.length; i++) {
            data.add(publisher.get(PublisherList[i]));
            Log.d("PublisherInfoTitle", publisher.get(PublisherList[i]).title);
        }

        // mPublisherRecyclerView is still null here, because it is assigned further down. The
        // footer is therefore inflated without a parent, and its own root view is returned and
        // added to the adapter.
        View footer = View.inflate(this, R.layout.layout_book_publisher_list_footer, mPublisherRecyclerView);
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_data), Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    // The footer writes the all-publishers label under the same key that list
                    // items use, so the next screen reads a single value either way.
                    editor.putString(MD5.getMD5(getString(R.string.publisher_name)), getString(R.string.all_publisher));
                    editor.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent();
                intent.setClass(PublisherListActivity.this, BookCoverListActivity.class);
                intent.putExtra(getString(R.string.isIgnoreLocal), false);
                // The result is set before finish so the calling activity sees RESULT_OK.
                PublisherListActivity.this.setResult(RESULT_OK);//设置
                PublisherListActivity.this.startActivity(intent);
                PublisherListActivity.this.finish();
            }
        });

        PublisherListAdapter adapter = new PublisherListAdapter(R.layout.layout_book_publisher_list_item_info, data);
        adapter.addFooterView(footer);

        mPublisherRecyclerView = findViewById(R.id.bookList_main);
        mPublisherRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mPublisherRecyclerView.setAdapter(adapter);
        mPublisherRecyclerView.addItemDecoration(new SimpleSeparatorDecoration(this, getResources().getColor(R.color.grey), 1.0f, 1));

        // The footer is handled by its own click listener above. This handler deals with the
        // publisher rows.
        mPublisherRecyclerView.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {

                // The position indexes the adapter's data list, which holds the PublisherInfo
                // objects built above.
                GradeList.PublisherInfo publisher = (GradeList.PublisherInfo) adapter.getData().get(position);

                try {
                    SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_data), Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    // Stores the publisher's title, not the key from the intent array.
                    editor.putString(MD5.getMD5(getString(R.string.publisher_name)), publisher.title);
                    editor.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Intent intent = new Intent();
                intent.setClass(PublisherListActivity.this, BookCoverListActivity.class);
                intent.putExtra(getString(R.string.isIgnoreLocal), false);
                PublisherListActivity.this.setResult(RESULT_OK);//设置
                PublisherListActivity.this.startActivity(intent);
                PublisherListActivity.this.finish();
            }
        });
    }
}
