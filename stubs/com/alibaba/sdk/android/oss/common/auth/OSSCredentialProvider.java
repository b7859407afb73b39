// Stand-in for the Aliyun OSS SDK's OSSCredentialProvider: the kind of object OSSClient takes to
// authorise requests.
package com.alibaba.sdk.android.oss.common.auth;

public interface OSSCredentialProvider {
}
