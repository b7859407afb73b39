// Stand-in for the Aliyun OSS SDK's OSSProgressCallback: bytes stored so far out of the total,
// called on the worker thread.
package com.alibaba.sdk.android.oss.callback;

public interface OSSProgressCallback<T> {
    void onProgress(T request, long currentSize, long totalSize);
}
