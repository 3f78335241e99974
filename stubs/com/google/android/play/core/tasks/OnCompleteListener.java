/*
 * Stand-in for the Play Core library's tasks: called once a Task has completed.
 */
package com.google.android.play.core.tasks;

public interface OnCompleteListener<ResultT> {

    void onComplete(Task<ResultT> task);
}
