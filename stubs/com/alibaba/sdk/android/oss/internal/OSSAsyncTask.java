// Stand-in for the Aliyun OSS SDK's OSSAsyncTask: the handle of a request running on a worker
// thread. cancel() marks it; the worker stops at its next step and reports a cancelled failure.
package com.alibaba.sdk.android.oss.internal;

public class OSSAsyncTask<T> {
    private volatile boolean canceled;
    private volatile boolean completed;

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public boolean isCompleted() {
        return completed;
    }

    /** Called by the client when the request has ended and its callback has returned. */
    public void markCompleted() {
        completed = true;
    }
}
