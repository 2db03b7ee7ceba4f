/**
 * Stand-in for iBox's character parameters: a plain replacement so the project's code runs.
 */
package com.iboxpay.print.model;

public class CharacterParams {
    private int fontGravity;

    public void setFontGravity(int fontGravity) {
        this.fontGravity = fontGravity;
    }

    public int getFontGravity() {
        return fontGravity;
    }
}
