/*
 * Stand-in for the BaseRecyclerViewAdapterHelper library (2.x API): one entry of a sectioned
 * list, either a section header (isHeader, header) or an item (t).
 */
package com.chad.library.adapter.base.entity;

/**
 * This class is concrete here, while the library's SectionEntity is abstract and is used through
 * subclasses.
 */
public class SectionEntity<T> {

    public boolean isHeader;
    public T t;
    public String header;

    public SectionEntity(boolean isHeader, String header) {
        this.isHeader = isHeader;
        this.header = header;
        this.t = null;
    }

    public SectionEntity(T t) {
        this.isHeader = false;
        this.header = null;
        this.t = t;
    }
}
