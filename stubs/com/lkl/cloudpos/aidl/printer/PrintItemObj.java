/**
 * Stand-in for Lakala's print item: a plain replacement so the project's code runs; one line of
 * text with its size, weight and alignment.
 */
package com.lkl.cloudpos.aidl.printer;

public class PrintItemObj {
    public enum ALIGN { LEFT, CENTER }

    private final String text;
    private final int fontSize;
    private final boolean isBold;
    private final ALIGN align;

    public PrintItemObj(String text, int fontSize, boolean isBold, ALIGN align) {
        this.text = text;
        this.fontSize = fontSize;
        this.isBold = isBold;
        this.align = align;
    }

    public PrintItemObj(String text, int fontSize, boolean isBold) {
        this(text, fontSize, isBold, ALIGN.LEFT);
    }

    public PrintItemObj(String text) {
        this(text, 16, false, ALIGN.LEFT);
    }

    @Override
    public String toString() {
        return "[" + align + " " + fontSize + (isBold ? " bold" : "") + "] " + text;
    }
}
