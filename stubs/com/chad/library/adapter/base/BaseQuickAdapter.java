/*
 * Stand-in for the BaseRecyclerViewAdapterHelper library (2.x API): a RecyclerView.Adapter that
 * inflates one layout per data item and hands it to convert(helper, item). Header views come
 * before the data and footer views after it, one adapter position each; getItem, getData and the
 * item-click listener all work in data positions (adapter position minus the header count).
 */
package com.chad.library.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {

    // Data rows use small view types; every header and footer view gets a type of its own, so
    // its single view is only ever held by one view holder.
    static final int HEADER_TYPE_BASE = 0x40000000;
    static final int FOOTER_TYPE_BASE = 0x50000000;

    /** Context of the RecyclerView, set when holders are created. */
    protected Context mContext;
    protected int mLayoutResId;
    protected List<T> mData;

    private final List<View> headerViews = new ArrayList<>();
    private final List<View> footerViews = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    /** Called when the item view of a data row is tapped; position is the data position. */
    public interface OnItemClickListener {
        void onItemClick(BaseQuickAdapter adapter, View view, int position);
    }

    public BaseQuickAdapter(int layoutResId) {
        this(layoutResId, null);
    }

    /** Keeps the given list itself (not a copy); null means an empty list. */
    public BaseQuickAdapter(int layoutResId, List<T> data) {
        mLayoutResId = layoutResId;
        mData = data == null ? new ArrayList<T>() : data;
    }

    protected abstract void convert(K helper, T item);

    /** Shows this list itself from now on (callers may change it and notify); null is empty. */
    public void setNewData(List<T> data) {
        mData = data == null ? new ArrayList<T>() : data;
        notifyDataSetChanged();
    }

    public void addData(Collection<? extends T> newData) {
        // The library inserts the new items with notifyItemRangeInserted; this stub redraws
        // everything with notifyDataSetChanged.
        mData.addAll(newData);
        notifyDataSetChanged();
    }

    public List<T> getData() {
        return mData;
    }

    /** The item at this data position, or null outside the data. */
    public T getItem(int position) {
        return position >= 0 && position < mData.size() ? mData.get(position) : null;
    }

    /**
     * In the library all headers share one LinearLayout at a single adapter position; here each
     * header view takes its own position, and footers work the same way.
     */
    public void addHeaderView(View header) {
        headerViews.add(header);
        notifyDataSetChanged();
    }

    public void addFooterView(View footer) {
        footerViews.add(footer);
        notifyDataSetChanged();
    }

    public void removeAllFooterView() {
        footerViews.clear();
        notifyDataSetChanged();
    }

    public int getHeaderViewsCount() {
        return headerViews.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return headerViews.size() + mData.size() + footerViews.size();
    }

    @Override
    public int getItemViewType(int position) {
        int dataPosition = position - headerViews.size();
        if (dataPosition < 0) {
            return HEADER_TYPE_BASE + position;
        }
        if (dataPosition >= mData.size()) {
            return FOOTER_TYPE_BASE + dataPosition - mData.size();
        }
        return getDataViewType(dataPosition);
    }

    // Hooks for BaseSectionQuickAdapter.
    int getDataViewType(int dataPosition) {
        return 0;
    }

    int getLayoutResId(int viewType) {
        return mLayoutResId;
    }

    void bind(K helper, T item) {
        convert(helper, item);
    }

    boolean isFullSpanType(int viewType) {
        return viewType >= HEADER_TYPE_BASE;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mContext = recyclerView.getContext();
        useFullSpanLookup(recyclerView);
    }

    @SuppressWarnings("unchecked")
    @Override
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        RecyclerView recyclerView = (RecyclerView) parent;
        View view;
        if (viewType >= FOOTER_TYPE_BASE) {
            view = fixedView(footerViews.get(viewType - FOOTER_TYPE_BASE), recyclerView);
        } else if (viewType >= HEADER_TYPE_BASE) {
            view = fixedView(headerViews.get(viewType - HEADER_TYPE_BASE), recyclerView);
        } else {
            view = LayoutInflater.from(mContext).inflate(getLayoutResId(viewType), parent, false);
        }
        if (needsFullSpanLookup(recyclerView)) {
            // The grid was set after the adapter. Changing span sizes in the middle of a layout
            // pass breaks it, so do it afterwards and lay out again.
            final RecyclerView target = recyclerView;
            target.post(new Runnable() {
                @Override
                public void run() {
                    if (needsFullSpanLookup(target)) {
                        useFullSpanLookup(target);
                        target.requestLayout();
                    }
                }
            });
        }
        // Always a plain BaseViewHolder cast unchecked to K, while the library builds the K
        // subclass by reflection; an adapter whose K is a subclass gets a ClassCastException here
        // when the holder is used as K.
        return (K) new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final K holder, int position) {
        int viewType = holder.getItemViewType();
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        if (params instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) params).setFullSpan(isFullSpanType(viewType));
        }
        if (viewType >= HEADER_TYPE_BASE) {
            return;
        }
        if (onItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int dataPosition = holder.getBindingAdapterPosition() - headerViews.size();
                    if (onItemClickListener != null && dataPosition >= 0 && dataPosition < mData.size()) {
                        onItemClickListener.onItemClick(BaseQuickAdapter.this, v, dataPosition);
                    }
                }
            });
        }
        bind(holder, mData.get(position - headerViews.size()));
    }

    /** Makes a header or footer view ready to be an item: no old parent, full-width params. */
    private static View fixedView(View view, RecyclerView recyclerView) {
        ViewParent oldParent = view.getParent();
        if (oldParent instanceof ViewGroup) {
            ((ViewGroup) oldParent).removeView(view);
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager != null) {
            params = layoutManager.generateLayoutParams(params);
        }
        view.setLayoutParams(params);
        return view;
    }

    /** True for a GridLayoutManager that still has the default span sizes. */
    private static boolean needsFullSpanLookup(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        return layoutManager instanceof GridLayoutManager && ((GridLayoutManager) layoutManager)
                .getSpanSizeLookup() instanceof GridLayoutManager.DefaultSpanSizeLookup;
    }

    /**
     * In such a grid, gives full-span rows (headers, footers, section heads) the whole row.
     */
    private static void useFullSpanLookup(final RecyclerView recyclerView) {
        if (!needsFullSpanLookup(recyclerView)) {
            return;
        }
        final GridLayoutManager grid = (GridLayoutManager) recyclerView.getLayoutManager();
        grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter instanceof BaseQuickAdapter
                        && ((BaseQuickAdapter<?, ?>) adapter).isFullSpanType(adapter.getItemViewType(position))) {
                    return grid.getSpanCount();
                }
                return 1;
            }
        });
    }
}
