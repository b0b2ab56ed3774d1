/*
 * A Runnable base whose run notifies the listener that it started and then calls doWork. A
 * subclass signals completion by calling finish, possibly later and from another thread. finish
 * sets the finished flag, notifies the listener and then calls the onFinished hook.
 */
package com.belvalin.model;

import android.util.Log;

public abstract class BackgroundTask implements Runnable {

    public abstract void doWork();

    private TaskListener listener;
    private boolean finished;

    @Override
    public void run() {
        if (listener != null) {
            listener.onTaskStarted(this);
        }
        doWork();
    }

    /**
     * Completion is separate from run returning, so doWork can start asynchronous work and call
     * finish when that work ends.
     */
    public void finish() {
        Log.e("Task", "finish");
        finished = true;
        if (listener != null) {
            listener.onTaskFinished(this);
        }
        onFinished();
    }

    public void onFinished() {
    }

    public interface TaskListener {
        void onTaskStarted(BackgroundTask task);

        void onTaskFinished(BackgroundTask task);
    }

}
