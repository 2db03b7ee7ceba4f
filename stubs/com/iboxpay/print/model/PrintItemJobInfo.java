/**
 * Stand-in for iBox's print item: a plain replacement so the project's code runs; a text with its
 * character parameters.
 */
package com.iboxpay.print.model;

public class PrintItemJobInfo {
    private final String text;
    private final CharacterParams params;

    public PrintItemJobInfo(String text, CharacterParams params) {
        this.text = text;
        this.params = params;
    }

    @Override
    public String toString() {
        return "[gravity " + params.getFontGravity() + "] " + text;
    }
}
