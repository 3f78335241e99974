/*
 * Process-wide singleton that owns the shared OkHttp client and the list of live DownLoadInfo
 * records, and starts one DownLoadTask per book. init must run first, because the client and the
 * list exist only after it and the other methods would throw on null. Tasks run one at a time on a
 * single-thread executor. A successful task removes its record, while a failed or cancelled one
 * leaves the record with mTask cleared, so addTask can start it again.
 */
package com.lt.box.book.downLoad;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public class DownLoadMgr {
    private static DownLoadMgr ourInstance = new DownLoadMgr();

    public static DownLoadMgr getInstance() {
        return ourInstance;
    }

    List<DownLoadInfo> mInfoList;

    public OkHttpClient mClient;

    private DownLoadMgr() {

    }

    /**
     * Builds the client and the list only once, so later calls change nothing. The connect timeout
     * is 10 s, and the read and write timeouts are 20 s.
     */
    public void init(Context mContext)
    {
        if(mClient == null)
        {

            Cache cache = new Cache(new File(mContext.getCacheDir(), "okhttp_cache"),
                    1024 * 1024 * 100); //100Mb 缓存的大小

            mClient = new OkHttpClient.Builder()
                    .connectTimeout(10000, TimeUnit.MILLISECONDS)
                    .readTimeout(20 * 1000, TimeUnit.MILLISECONDS)
                    .writeTimeout(20 * 1000, TimeUnit.MILLISECONDS)

                    .cache(cache)
                    .build();

            mInfoList = new ArrayList<>();

        }


    }

    /**
     * Linear search by bookId; returns null when no record matches.
     */
    public DownLoadInfo getDownLoadInfo(String bookId)
    {
        for(int i = 0; i < mInfoList.size(); i++)
        {
            DownLoadInfo info = mInfoList.get(i);
            if(info.bookId.equals(bookId))
            {
                return info;
            }
        }

        return null;
    }

    private ExecutorService service = Executors.newSingleThreadExecutor();


    /**
     * If a record for bookId already exists, its stored URL is kept and bookUrl is ignored. A new
     * task starts only when none is attached, so repeated calls for a book that is already running
     * do nothing.
     */
    public void addTask(String bookId,String bookUrl,File downloadFile)
    {
        DownLoadInfo info = getDownLoadInfo(bookId);
        if(info == null)
        {
            info = new DownLoadInfo(bookId,bookUrl);

            mInfoList.add(info);

        }

        if(info.mTask == null) {
            info.mTask = new DownLoadTask(info, downloadFile);

            info.mTask.executeOnExecutor(service);
        }
    }

    /**
     * cancel(true) also interrupts the worker thread; the record stays, and the task's onCancelled
     * marks it EPAUSE.
     */
    public void cancel(String bookId)
    {
        DownLoadInfo info = getDownLoadInfo(bookId);
        if(info != null && info.mTask != null)
        {

            info.mTask.cancel(true);
        }
    }

    public void remove(DownLoadInfo info)
    {
        mInfoList.remove(info);
    }


    public void remove(String bookId)
    {

        DownLoadInfo info = getDownLoadInfo(bookId);
        if(info != null) {

            if(info.mTask != null)
            {
                info.mTask.cancel(true);

            }
            mInfoList.remove(info);

        }
    }
}
