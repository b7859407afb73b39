// Stand-in for the Aliyun OSS SDK's ObjectMetadata: content type and length sent with an object.
package com.alibaba.sdk.android.oss.model;

public class ObjectMetadata {
    private String contentType;
    private long contentLength = -1;

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }
}
