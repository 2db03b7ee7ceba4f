/**
 * Stand-in for HMS Scan Kit's com.huawei.hms.hmsscankit.OnErrorCallback: a plain replacement so the
 * project's code runs; told when the scan view's camera can't be opened.
 */
package com.huawei.hms.hmsscankit;

public interface OnErrorCallback {
    void onError(int errorCode);
}
