/*
 * Serves as the launch screen: it copies the bundled demo book into storage, then reads a "share"
 * preference flag to choose between a one-time guide and going straight to the book browser. On
 * the first run the flag is cleared and three asset images are shown in a ViewPager through
 * LeadPageAdapter. leadPageChangeListener shows the enter button only on the last page, and
 * clicking it opens BookMainActivity2 and finishes this screen. On later runs the browser opens at
 * once. DownloadJsonFile is a background task that refetches the grade list JSON into the file
 * cache and shows a toast on an unsuccessful response.
 */
package com.lt.box;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.lt.box.book.BookHelper;
import com.lt.box.book.bean.BookList;
import com.lt.box.book.downLoad.DownLoadMgr;
import com.lt.box.book.ui.BookMainActivity2;
import com.lt.box.book.view.PageIndicator;
import com.lt.box.comm.base.BaseActivity;
import com.lt.box.comm.base.WeakAsyncTask;
import com.lt.box.comm.utils.FileUrl;
import com.lt.box.comm.utils.MD5;
import com.lt.box.comm.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.Response;

public class MainActivity extends BaseActivity {

    private static final String tag = "MainActivity";

    @BindView(R.id.main_btn_enter)
    public Button Btn_Enter;

    List<String> data = new ArrayList<>();

    private PageIndicator leadPageIndicator;  //引导页的page索引快

    List<String> leadPageImages = new ArrayList<>();
    private ViewPager leadViewPager;
    private LeadPageAdapter leadViewPagerAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Tools.setFullScreen(getWindow());

        //拷贝绘本数据到数据盘
        BookHelper.getInstance().copyAndUnzipDemoBook(this);

        //提供演示数据

        data.add("Default Item");
        data.add(getCacheDir().getAbsolutePath() + "/demo_book/tape1a_0/");


        //判断是否是第一次打开
        //拿到SharedPreferences对象
        SharedPreferences sharedPreferences = getSharedPreferences("share", MODE_PRIVATE);
        // Defaults to true when the key is absent, so a fresh install or cleared app data shows
        // the guide.
        boolean isFirstRun = sharedPreferences.getBoolean("isFirstRun", true);
        SharedPreferences.Editor editor = sharedPreferences.edit();


        if (isFirstRun) {
            //是第一次
            Log.d("debug", "第一次运行");
            editor.putBoolean("isFirstRun", false);
            // commit() writes synchronously before the guide is shown, so the next launch skips
            // the guide even if the user leaves partway through it.
            editor.commit();

            // Stays hidden until the pager reaches the last page; from then on
            // leadPageChangeListener toggles it.
            Btn_Enter.setVisibility(View.INVISIBLE);

            leadPageImages.add("file:///android_asset/lead_page_01.jpg");
            leadPageImages.add("file:///android_asset/lead_page_02.jpg");
            leadPageImages.add("file:///android_asset/lead_page_03.jpg");

            leadPageIndicator = findViewById(R.id.lead_page_indicator);
            leadViewPager = findViewById(R.id.main_lead_pages);  //引导页的pg
            // The adapter keeps this same list, so the listener's getCount() check sees these
            // three entries.
            leadViewPagerAdapter = new LeadPageAdapter(leadPageImages);
            leadViewPager.addOnPageChangeListener(leadPageChangeListener);

            leadViewPager.setAdapter(leadViewPagerAdapter);

            // findViewById returns null when the layout lacks the indicator; the pager still works
            // without it, just with no position marks.
            if (leadPageIndicator != null) {
                leadPageIndicator.setViewPager(leadViewPager);
            }


        } else {
            Log.d("debug", "非第一次运行");

            // Calling finish() right after starting the browser removes this screen from the back
            // stack, so Back from the browser does not return here.
            startActivity(new Intent(MainActivity.this, com.lt.box.book.ui.BookMainActivity2.class));
            finish();

        }


    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases Glide's in-memory cache, which holds the decoded guide images, once the screen
        // is gone.
        Glide.get(this).clearMemory();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Refreshes the grade list off the UI thread; each callback receives the Context passed to the
     * constructor.
     */
    public static class DownloadJsonFile extends WeakAsyncTask<Void, Void, Void, Context> {

        public DownloadJsonFile(Context context) {
            super(context);
        }

        @Override
        protected Void doInBackground(Context context, Void[] voids) {
            try {
                // The cache file name is the MD5 of the URL, so the URL always maps to the same
                // file.
                File jsonFile = BookHelper.getInstance().getFileFromFileCache(context.getApplicationContext(), MD5.getMD5(FileUrl.GradeListUrl));
                // The old file is deleted before the request, so a failed or throwing request
                // leaves no cached file behind.
                if (jsonFile.exists())
                    jsonFile.delete();
                // FORCE_NETWORK bypasses OkHttp's HTTP cache so the list is fetched fresh;
                // execute() blocks, which is acceptable because this runs in the background.
                Response response = DownLoadMgr.getInstance().mClient.newCall(new Request.Builder()
                        .cacheControl(CacheControl.FORCE_NETWORK)
                        .url(FileUrl.GradeListUrl).build()).execute();
                if (response.isSuccessful()) {
                    jsonFile.createNewFile();
                    // string() reads the whole body into memory and closes the response.
                    String json = response.body().string();
                    Log.d("json", Tools.unicode2Utf8(json));
                    // The JSON is saved after unicode2Utf8 conversion and written with UTF-8
                    // encoding.
                    Tools.saveFile(Tools.unicode2Utf8(json), jsonFile, "utf-8");

                } else {
                    // Closes the unread body to release the connection; publishProgress then runs
                    // onProgressUpdate on the UI thread to show the failure toast.
                    response.close();
                    publishProgress();
                }

            } catch (Exception e) {
                // Network and file errors are only printed; unlike an unsuccessful HTTP status,
                // they produce no toast.
                e.printStackTrace();
            }

            return null;
        }


        @Override
        protected void onPostExecute(Context context, Void aVoid) {
            super.onPostExecute(context, aVoid);
        }

        @Override
        protected void onProgressUpdate(Context context, Void[] values) {
            super.onProgressUpdate(context, values);
            Toast.makeText(context, "服务器连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
        }
    }

    ContentValues test() {
        ContentValues test = new ContentValues();
        test.put("vdir", "v");
        test.put("readcount", 1);
        test.put("path", "path");
        test.put("itemname", "name");
        test.put("subtitle", "title");
        test.put("grade", "g");
        test.put("icon", "icon");
        test.put("bookid", "tape3a_000001");
        test.put("downloadurl", "https://books.example/static/d/tape3a/tape3a_000001.zip?20150820163014");
        test.put("backup", "11111");
        test.put("catalogueurl", "1111");
        test.put("modifytime", "22222");
        test.put("bookname", "33333");
        test.put("clickread", false);
        test.put("updateflag", false);
        test.put("hiq", false);
        test.put("evaluation", false);
        test.put("app_limit_version", "1.0");
        test.put("charge", false);
        test.put("islogin_experience", false);
        test.put("islogin_download", false);
        test.put("publish_bookid", "222");
        test.put("sdk_id", "555");
        test.put("tape_click", 1);
        test.put("click_type", "11");
        return test;
    }

    BookList.Item test2(Cursor cursor) {
        BookList.Item item = new BookList.Item();
        item.vdir = cursor.getString(cursor.getColumnIndex("vdir"));
        item.readcount = cursor.getInt(cursor.getColumnIndex("readcount"));
        item.path = cursor.getString(cursor.getColumnIndex("path"));
        item.itemname = cursor.getString(cursor.getColumnIndex("itemname"));
        item.subtitle = cursor.getString(cursor.getColumnIndex("subtitle"));
        item.grade = cursor.getString(cursor.getColumnIndex("grade"));
        item.icon = cursor.getString(cursor.getColumnIndex("icon"));
        item.bookid = cursor.getString(cursor.getColumnIndex("bookid"));
        item.downloadurl = cursor.getString(cursor.getColumnIndex("downloadurl"));
        item.backup = cursor.getString(cursor.getColumnIndex("backup"));
        item.catalogueurl = cursor.getString(cursor.getColumnIndex("catalogueurl"));
        item.modifytime = cursor.getString(cursor.getColumnIndex("modifytime"));
        item.bookname = cursor.getString(cursor.getColumnIndex("bookname"));
        item.clickread = cursor.getInt(cursor.getColumnIndex("clickread")) != 0;
        item.updateflag = cursor.getInt(cursor.getColumnIndex("updateflag")) != 0;
        item.hiq = cursor.getInt(cursor.getColumnIndex("hiq")) != 0;
        item.evaluation = cursor.getInt(cursor.getColumnIndex("evaluation")) != 0;
        item.app_limit_version = cursor.getString(cursor.getColumnIndex("app_limit_version"));
        item.charge = cursor.getInt(cursor.getColumnIndex("charge")) != 0;
        item.islogin_experience = cursor.getInt(cursor.getColumnIndex("islogin_experience")) != 0;
        item.islogin_download = cursor.getInt(cursor.getColumnIndex("islogin_download")) != 0;
        item.publish_bookid = cursor.getString(cursor.getColumnIndex("publish_bookid"));
        item.sdk_id = cursor.getString(cursor.getColumnIndex("sdk_id"));
        item.tape_click = cursor.getInt(cursor.getColumnIndex("tape_click"));
        item.clicktype = cursor.getString(cursor.getColumnIndex("click_type"));
        Log.i(tag, item.toString());
        return item;
    }


    /**
     * 引导页数据适配器
     */
    private class LeadPageAdapter extends PagerAdapter {


        /**
         * Starts empty, so a null list gives a page count of zero instead of a
         * NullPointerException.
         */
        List<String> leadPageImages = new ArrayList<>();

        public LeadPageAdapter(List<String> list) {

            if (list != null) {
                // Keeps a reference to the caller's list, not a copy.
                leadPageImages = list;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page gets a new ImageView; the pager keeps only nearby pages alive and calls
            // destroyItem for the others.
            ImageView iv = new ImageView(MainActivity.this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(MainActivity.this).load(leadPageImages.get(position)).into(iv);
            container.addView(iv);
            // The view itself serves as the page key, which is why isViewFromObject compares by
            // identity.
            return iv;
        }

        @Override
        public int getCount() {
            return leadPageImages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }


    /**
     * 引导页监听
     */
    private ViewPager.OnPageChangeListener leadPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // onPageScrolled reports the leftmost visible page, so with 3 pages the button shows
            // at position 2 and hides again once a drag back makes the position 1.
            if (position >= leadViewPagerAdapter.getCount() - 1) {//判断当前是不是最后一页
                Btn_Enter.setVisibility(View.VISIBLE);//让进入享受按钮显示
            } else {
                Btn_Enter.setVisibility(View.INVISIBLE);//隐藏进入享受按钮
            }
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };


    /**
     * 绑定进入绘本浏览
     */
    @OnClick(R.id.main_btn_enter)
    public void onClick_enter_bookMain(View view){

        // Same destination and finish() as the later-run path in onCreate.
        startActivity(new Intent(MainActivity.this, BookMainActivity2.class));
        finish();

    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_main;
    }
}
