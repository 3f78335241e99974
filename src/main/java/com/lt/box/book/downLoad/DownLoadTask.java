/*
 * AsyncTask that fetches one book URL into a file, resuming from the file's current length with an
 * HTTP Range request, and posts a DownLoadEvent on the default EventBus at each state and progress
 * change. State moves to EWAIT in onPreExecute and EDOWNLOADING in doInBackground. It then ends at
 * EDOWNLOADED on success, which removes the record from DownLoadMgr, at EERROR on failure, which
 * deletes the partial file, or at EPAUSE on cancel, which keeps the file for resuming. Every
 * ending callback sets mInfo.mTask to null, and that is what lets DownLoadMgr.addTask start a
 * fresh task for the same record.
 */
package com.lt.box.book.downLoad;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.Util;

import org.greenrobot.eventbus.EventBus;

public class DownLoadTask extends AsyncTask<Void,Void,Boolean> {

    public DownLoadInfo mInfo;

    String tag = "DownLoadTask";

    public File downLoadFile;

    public DownLoadTask(DownLoadInfo info,File downLoadFile)
    {
        mInfo = info;

        this.downLoadFile = downLoadFile;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the calling thread when executeOnExecutor is called, before the task waits its
        // turn in the single-thread executor, so EWAIT is posted even while another download is
        // running.
        mInfo.state = DownLoadInfo.EDownLoadState.EWAIT;

        EventBus.getDefault().post(new DownLoadEvent(mInfo));

    }


    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);


        mInfo.mTask = null;

        if(success)
        {
            mInfo.state = DownLoadInfo.EDownLoadState.EDOWNLOADED;

            DownLoadMgr.getInstance().remove(mInfo);

        }
        else {
            mInfo.state = DownLoadInfo.EDownLoadState.EERROR;

            // Deleting the partial file means a retry cannot resume from these bytes.
            if(downLoadFile != null && downLoadFile.exists())
            {
                downLoadFile.delete();
            }

        }

        EventBus.getDefault().post(new DownLoadEvent(mInfo));
    }

    /**
     * AsyncTask calls this instead of onPostExecute once the task is cancelled, so the partial
     * file survives and a later task resumes from its length.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        mInfo.state = DownLoadInfo.EDownLoadState.EPAUSE;

        mInfo.mTask = null;

        EventBus.getDefault().post(new DownLoadEvent(mInfo));
    }

    /**
     * Time of the last progress event, used to post at most about once a second.
     */
    long time = 0;

    @Override
    protected Boolean doInBackground(Void... voids) {

        mInfo.state = DownLoadInfo.EDownLoadState.EDOWNLOADING;

        Log.i(tag,"doInBackground downLoadFile : " + downLoadFile.getAbsolutePath());

        Response response = null;
        RandomAccessFile file = null;
        try {
            // Resumes only into an existing file, starting at its current length
            if(downLoadFile.exists())
            {
                long downloadLength = downLoadFile.length();

                Log.i(tag,"start down load: " + mInfo.bookUrl + ", length: " + downloadLength);

                mInfo.progress = downloadLength;

                // FORCE_NETWORK skips the OkHttp cache so the range request reaches the server. A
                // file of 5000 bytes sends "bytes=5000-", asking for everything from byte 5000 on.
                Call call = DownLoadMgr.getInstance().mClient.newCall(
                        new Request.Builder()
                                .cacheControl(CacheControl.FORCE_NETWORK)
                                .url(mInfo.bookUrl)
                                .header("RANGE", "bytes=" + downloadLength + "-")
                                .addHeader("Accept-Encoding", "deflate")
                                .addHeader("Accept", "*/*")
                                .build());

                response = call.execute();
                // Any non-2xx status fails the task, and onPostExecute then deletes the partial
                // file.
                if(!response.isSuccessful())
                {
                    response.close();
                    return false;
                }

                // A server that ignores the range answers 200 with the whole file, which is then
                // written from the start instead of after the bytes already on disk.
                if(response.code() != 206)
                {
                    downloadLength = 0;
                    mInfo.progress = 0;
                }

                // With 5000 bytes on disk and a 206 body of 3000 bytes, totel is 8000; after a 200
                // it is just the body length. OkHttp reports a contentLength of -1 when the length
                // is unknown.
                if(downloadLength == 0)
                    mInfo.totel = response.body().contentLength();
                else{
                    mInfo.totel = downloadLength + response.body().contentLength();

                }

                Log.i(tag,"contentLength: " + response.body().contentLength());

                byte[] buff = new byte[1024 * 10];
                int len = 0;
                InputStream ins = response.body().byteStream();
                file = new RandomAccessFile(downLoadFile, "rw");
                // Writing starts at the resume offset, after the bytes already on disk (at 0 when the
                // server sent the whole file).
                file.seek(downloadLength);
                time = System.currentTimeMillis();
                // isCancelled is checked before each read of up to 10240 bytes, so a cancel stops
                // the copy between chunks.
                while (!isCancelled() && (len = ins.read(buff)) > 0) {

                    file.write(buff, 0, len);
                    mInfo.progress += len;

                    if(System.currentTimeMillis() - time > 1000)
                    {
                        EventBus.getDefault().post(new DownLoadEvent(mInfo));
                        time = System.currentTimeMillis();
                    }
                }

                file.close();
                response.body().close();

                if(!isCancelled())
                {
                    mInfo.progress = mInfo.totel;

                    EventBus.getDefault().post(new DownLoadEvent(mInfo));

                    return true;
                }

            }
        } catch (Exception e)
        {
            // If the exception came from a cancel(true) interrupt, onCancelled still runs instead
            // of onPostExecute, and the file is kept.
            e.printStackTrace();
            Util.closeQuietly(file);
            Util.closeQuietly(response);

            return false;
        }



        // Reached when the file does not exist or the copy was cancelled.
        return false;
    }

}
