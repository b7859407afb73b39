// Stand-in for the Getui SDK's runtime state (com.igexin.push.core.g): the values the runtime
// tasks save. The push service (GTServiceManager) fills them when it starts.
package com.igexin.push.core;

public class g {
    /** The device id (ANDROID_ID), saved as is. */
    public static String y = "";
    /** The session id of the push connection. */
    public static long q_2;
    /** The client id. */
    public static String r;

    private g() {
    }
}
