/*
 * Binds each publisher entry into one list row. The title and subtitle go into the row's two text
 * views, and the icon path is loaded into its image view through the book helper singleton.
 */
package com.lt.box.book.ui.adapter;

import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lt.box.R;
import com.lt.box.book.BookHelper;
import com.lt.box.book.bean.GradeList;

import java.util.List;

public class PublisherListAdapter extends BaseQuickAdapter<GradeList.PublisherInfo, BaseViewHolder> {
    public PublisherListAdapter(@LayoutRes int layoutResId, @Nullable List<GradeList.PublisherInfo> data) {
        super(layoutResId, data);
        Log.d("Init", "Success");
    }

    @Override
    protected void convert(BaseViewHolder helper, GradeList.PublisherInfo item) {
        // Logs the raw icon path of every row as it is bound, so the log shows each path before it
        // is loaded.
        Log.d("Icon Path", item.icon);
        helper.setText(R.id.book_info_title, item.title);
        helper.setText(R.id.book_info_content, item.subtitle);
        ImageView imageView = helper.getView(R.id.book_info_icon);
        // mContext comes from the base adapter, and R.mipmap.default_icon is handed to the helper
        // together with the icon path.
        BookHelper.getInstance().setImageView(mContext, imageView, item.icon, R.mipmap.default_icon, true);
    }
}
