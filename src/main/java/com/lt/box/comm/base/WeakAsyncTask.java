/*
 * Wraps AsyncTask so the task holds its target, such as an activity, only through a weak
 * reference. Each final AsyncTask callback fetches the target and forwards to the matching
 * overload only while the target is still reachable. Subclasses implement the target-taking
 * doInBackground and may override the other hooks, which do nothing by default.
 */
package com.lt.box.comm.base;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * Helper class to avoid memory leaks when using {@link AsyncTask}.
 */
public abstract class WeakAsyncTask<Params, Progress, Result, WeakTarget>
        extends AsyncTask<Params, Progress, Result> {
    protected WeakReference<WeakTarget> mTarget;

    public WeakAsyncTask(WeakTarget target) {
        mTarget = new WeakReference<WeakTarget>(target);
    }

    @Override
    protected final Result doInBackground(Params... params) {
        WeakTarget target = mTarget.get();
        // If the target was collected before the background step runs, the work is skipped and
        // null becomes the result; onPostExecute is then skipped too once the target is gone.
        return target != null ? doInBackground(target, params) : null;
    }

    @Override
    protected final void onCancelled(Result result) {
        WeakTarget target = mTarget.get();
        if (target != null) {
            onCancelled(target, result);
        }
    }

    @Override
    protected final void onPostExecute(Result result) {
        WeakTarget target = mTarget.get();
        if (target != null) {
            onPostExecute(target, result);
        }
    }

    @Override
    protected final void onPreExecute() {
        WeakTarget target = mTarget.get();
        if (target != null) {
            onPreExecute(target);
        }
    }

    @Override
    protected final void onProgressUpdate(Progress... values) {
        WeakTarget target = mTarget.get();
        if (target != null) {
            onProgressUpdate(target, values);
        }
    }

    protected abstract Result doInBackground(WeakTarget target, Params[] params);

    protected void onCancelled(WeakTarget target, Result result) {
    }

    protected void onPostExecute(WeakTarget target, Result result) {
    }

    protected void onPreExecute(WeakTarget target) {
    }

    protected void onProgressUpdate(WeakTarget target, Progress[] values) {
    }
}
