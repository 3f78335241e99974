/*
 * Wraps the DownLoadInfo that DownLoadTask posts on the EventBus at each state or progress change.
 */
package com.lt.box.book.downLoad;

public class DownLoadEvent {

    public DownLoadInfo mInfo;

    public DownLoadEvent(DownLoadInfo info)
    {
        mInfo = info;
    }
}
