/**
 * Stand-in for HMS Scan Kit's com.huawei.hms.hmsscankit.OnLightVisibleCallBack: a plain replacement so
 * the project's code compiles; the stand-in scan view has no light sensor and never calls it.
 */
package com.huawei.hms.hmsscankit;

public interface OnLightVisibleCallBack {
    void onVisibleChanged(boolean visible);
}
