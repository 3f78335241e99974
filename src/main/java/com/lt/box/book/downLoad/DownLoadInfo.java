/*
 * Mutable record of one book download, found by bookId in DownLoadMgr and updated by its
 * DownLoadTask with byte counts, state and the task itself.
 */
package com.lt.box.book.downLoad;

public class DownLoadInfo {



    public enum EDownLoadState
    {
        EPAUSE,
        EWAIT,//已增加到下载队列
        EDOWNLOADING,
        EDOWNLOADED,//下载完成
        EUNZIP,
        EFINISH,
        EERROR,
    }

    public String bookId;
    public String bookUrl;
    /**
     * Expected total bytes, set by the task as the resume offset plus the response length.
     */
    public long totel;

    public long progress = 0;

    public EDownLoadState state;


    /**
     * Non-null while a task is queued or running; each ending callback of the task clears it.
     */
    public DownLoadTask mTask;

    public DownLoadInfo(String bookId,String bookUrl)
    {
        this.bookId = bookId;
        this.bookUrl = bookUrl;
    }

}
