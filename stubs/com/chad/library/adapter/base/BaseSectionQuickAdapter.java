/*
 * Stand-in for the BaseRecyclerViewAdapterHelper library (2.x API): an adapter over section
 * entries. Entries with isHeader set use the section head layout and are bound through
 * convertHead(); the others use the item layout and convert(). Section heads take the full width
 * in grid and staggered grid layouts.
 */
package com.chad.library.adapter.base;

import com.chad.library.adapter.base.entity.SectionEntity;

import java.util.List;

public abstract class BaseSectionQuickAdapter<T extends SectionEntity<?>, K extends BaseViewHolder>
        extends BaseQuickAdapter<T, K> {

    static final int SECTION_HEADER_TYPE = 1;

    private final int sectionHeadResId;

    public BaseSectionQuickAdapter(int layoutResId, int sectionHeadResId, List<T> data) {
        super(layoutResId, data);
        this.sectionHeadResId = sectionHeadResId;
    }

    protected abstract void convertHead(K helper, T item);

    @Override
    int getDataViewType(int dataPosition) {
        return mData.get(dataPosition).isHeader ? SECTION_HEADER_TYPE : 0;
    }

    @Override
    int getLayoutResId(int viewType) {
        return viewType == SECTION_HEADER_TYPE ? sectionHeadResId : mLayoutResId;
    }

    @Override
    void bind(K helper, T item) {
        if (item.isHeader) {
            convertHead(helper, item);
        } else {
            convert(helper, item);
        }
    }

    @Override
    boolean isFullSpanType(int viewType) {
        return viewType == SECTION_HEADER_TYPE || super.isFullSpanType(viewType);
    }
}
