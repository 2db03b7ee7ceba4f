/**
 * Stand-in for HMS Scan Kit's com.huawei.hms.hmsscankit.OnResultCallback: a plain replacement so the
 * project's code runs; told of the codes that the scan view reads.
 */
package com.huawei.hms.hmsscankit;

import com.huawei.hms.ml.scan.HmsScan;

public interface OnResultCallback {
    void onResult(HmsScan[] result);
}
