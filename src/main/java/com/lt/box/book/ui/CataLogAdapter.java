/*
 * Adapter for the catalogue panel of ClickReadActivity. Position 0 is a header with a close
 * button, and every later position p shows mCataLogs[p-1], either as a unit heading or as a
 * clickable entry. Tapping an entry asks the activity to turn to that entry's page, and tapping
 * close asks it to close the panel. The adapter and its holders keep the activity only through
 * weak references and do nothing once it is gone.
 */
package com.lt.box.book.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lt.box.R;
import com.lt.box.book.bean.BookJson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CataLogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    WeakReference<ClickReadActivity> mClickReadActivity;
    ArrayList<BookJson.BookItem> mCataLogs;

    public CataLogAdapter(ClickReadActivity activity, ArrayList<BookJson.BookItem> catalogs) {
        mClickReadActivity = new WeakReference<>(activity);
        mCataLogs = catalogs;
    }

    /**
     * Types are 0 for the close header, 1 for a unit heading and 2 for an entry; e.g. position 3
     * reads mCataLogs.get(2) to decide between 1 and 2.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else {
            if (mCataLogs.get(position - 1).isHeader) {
                return 1;
            } else {
                return 2;
            }

        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Position 0 has no data to bind; its close listener is set in the holder constructor.
        if (position != 0) {
            // The holder class follows the view type, so a non-heading holder here is always the
            // entry holder.
            if (holder instanceof CataLogItemHeadViewHolder) {
                CataLogItemHeadViewHolder catalogHolder = (CataLogItemHeadViewHolder) holder;
                BookJson.BookItem item = mCataLogs.get(position - 1);
                catalogHolder.unit.setText(item.unit);
            } else {
                CataLogItemViewHolder catalogHolder = (CataLogItemViewHolder) holder;
                BookJson.BookItem item = mCataLogs.get(position - 1);
                catalogHolder.audioName.setText(item.title);
                // Shows the page as "第" + page + "页", e.g. page 12 gives "第12页".
                catalogHolder.audioPage.setText("第" + item.page + "页");
                // The item is stored at bind time so a click acts on the entry currently bound to
                // the recycled holder.
                catalogHolder.bookItem = item;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Each holder that needs callbacks gets its own weak reference to the activity taken here.
        ClickReadActivity activity = mClickReadActivity.get();
        if (activity != null) {
            if (viewType == 0) {
                holder = new CataLogHeadViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_catalog_header, parent, false), activity);
            } else if (viewType == 1) {
                holder = new CataLogItemHeadViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_click_read_catalog_header, parent, false));
            } else {
                holder = new CataLogItemViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_click_read_catalog_item, parent, false), activity);
            }
        }
        return holder;
    }

    @Override
    public int getItemCount() {
        // One extra slot for the close header; e.g. 5 catalogue entries give 6 rows, and a null
        // list gives just the header.
        if (mCataLogs != null) {
            return mCataLogs.size() + 1;
        }
        return 1;
    }

    /**
     * Entry row: the whole row is clickable and forwards its bound BookItem to the activity.
     */
    public class CataLogItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView audioName;
        public TextView audioPage;
        public BookJson.BookItem bookItem;
        WeakReference<ClickReadActivity> mClickReadActivity;

        public CataLogItemViewHolder(View itemView, ClickReadActivity activity) {
            super(itemView);
            audioName = itemView.findViewById(R.id.audio_name);
            audioPage = itemView.findViewById(R.id.audio_page);
            itemView.setOnClickListener(this);
            mClickReadActivity = new WeakReference<>(activity);
        }

        @Override
        public void onClick(View view) {
            // Clicks are ignored once the activity has been collected.
            ClickReadActivity activity = mClickReadActivity.get();
            if (activity != null) {
                activity.turnToPage(bookItem);
            }
        }
    }

    public class CataLogItemHeadViewHolder extends RecyclerView.ViewHolder {

        public TextView unit;

        public CataLogItemHeadViewHolder(View itemView) {
            super(itemView);
            // Unit headings reuse the section_name view id of their layout.
            unit = itemView.findViewById(R.id.section_name);
        }
    }

    /**
     * Top row whose close button asks the activity to hide the catalogue.
     */
    public class CataLogHeadViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView close;
        public WeakReference<ClickReadActivity> mClickReadActivity;

        public CataLogHeadViewHolder(View itemView, ClickReadActivity activity) {
            super(itemView);
            close = itemView.findViewById(R.id.btn_close);
            close.setOnClickListener(this);
            mClickReadActivity = new WeakReference<>(activity);
        }

        @Override
        public void onClick(View view) {
            ClickReadActivity activity = mClickReadActivity.get();
            if (activity != null) {
                activity.closeCataLog();
            }
        }
    }


}
