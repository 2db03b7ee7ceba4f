/**
 * Stand-in for HMS Scan Kit's com.huawei.hms.ml.scan.HmsScan: a plain replacement so the project's code
 * runs; one code read by the scan view, with its text and its format (ZXing's format name).
 */
package com.huawei.hms.ml.scan;

public class HmsScan {

    private final String originalValue;
    private final String scanType;

    public HmsScan(String originalValue, String scanType) {
        this.originalValue = originalValue;
        this.scanType = scanType;
    }

    public String getOriginalValue() {
        return originalValue;
    }

    public String getScanType() {
        return scanType;
    }
}
