/*
 * Turns each BookList.Item into a book cover cell for a multitype RecyclerView list. The holder
 * caches the image and title views once. Each bind loads the icon with Glide, sets the book name,
 * hides the mask and sets a click listener that posts the item on the default EventBus. What
 * happens to a posted item is up to the subscribers that receive it.
 */
package com.lt.box.book.multitype;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.lt.box.R;
import com.lt.box.book.bean.BookList;

import me.drakeet.multitype.ItemViewBinder;

import org.greenrobot.eventbus.EventBus;

public class BookViewBinder extends ItemViewBinder<BookList.Item,BookViewBinder.ViewHolder> {
    private static final String TAG = BookViewBinder.class.getSimpleName();
    /**
     * Used as the Glide context, so image loads follow this activity's lifecycle.
     */
    private Activity mActivity;

    public BookViewBinder(Activity activity){
        mActivity=activity;
    }
    @Override
    protected ViewHolder onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        // Passing the parent with attachToRoot false gives the view its layout params but leaves
        // attaching it to RecyclerView.
        View view=layoutInflater.inflate(R.layout.layout_book_cover_item,viewGroup,false);
        return new ViewHolder(view);
    }

    @Override
    protected void onBindViewHolder(ViewHolder viewHolder, BookList.Item item) {
        Glide.with(mActivity)
                .load(item.icon)
                .into(viewHolder.iv);
        viewHolder.tv.setText(item.bookname);
        viewHolder.view.findViewById(R.id.book_mask).setVisibility(View.GONE);
        // A new listener is set on every bind, so a recycled cell posts the item it shows now, not
        // one it showed before.
        viewHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG,"下载:"+item.bookname);
                EventBus.getDefault().post(item);
            }
        });
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        public View view;
        public ImageView iv;
        public TextView tv;

        ViewHolder(View view) {
            super(view);
            this.view=view;
            iv= itemView.findViewById(R.id.book_image);
            tv=view.findViewById(R.id.book_title);
        }
    }
}
