// Stand-in for the Aliyun OSS SDK's OSSCustomSignerCredentialProvider: the app signs each
// request's string-to-sign itself (here through its game server).
package com.alibaba.sdk.android.oss.common.auth;

public abstract class OSSCustomSignerCredentialProvider implements OSSCredentialProvider {
    /** Returns the signature for the content, or "" / null when it cannot be had. */
    public abstract String signContent(String content);
}
