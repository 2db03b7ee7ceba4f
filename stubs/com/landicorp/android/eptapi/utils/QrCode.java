/**
 * Stand-in for the Landi SDK's QrCode: a plain replacement so the project's code runs; the text to
 * encode and its error-correction level.
 */
package com.landicorp.android.eptapi.utils;

public class QrCode {
    private final String text;
    private final int level;

    public QrCode(String text, int level) {
        this.text = text;
        this.level = level;
    }

    @Override
    public String toString() {
        return "QR(" + level + ") " + text;
    }
}
