/*
 * Stand-in for the Play Core library's tasks: a task that is already complete when it is made
 * (successful or not, with its result). Listeners run on the main thread: at once when added
 * there, otherwise posted to the main looper.
 */
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<ResultT> {

    private final boolean successful;
    private final ResultT result;

    public Task(boolean successful, ResultT result) {
        this.successful = successful;
        this.result = result;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public ResultT getResult() {
        // Returns the stored result even when the task did not succeed (null for a failed task
        // built with null), while the library's getResult throws when the task failed.
        return result;
    }

    public Task<ResultT> addOnCompleteListener(final OnCompleteListener<ResultT> listener) {
        Looper mainLooper = Looper.getMainLooper();
        if (Looper.myLooper() == mainLooper) {
            listener.onComplete(this);
        } else {
            new Handler(mainLooper).post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(Task.this);
                }
            });
        }
        return this;
    }
}
