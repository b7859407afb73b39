// Stand-in for the Facebook SDK's LoginBehavior: how the sign-in is carried out. The stand-in
// always signs in with the account the device holds.
package com.facebook.login;

public enum LoginBehavior {
    NATIVE_WITH_FALLBACK, NATIVE_ONLY, WEB_ONLY
}
