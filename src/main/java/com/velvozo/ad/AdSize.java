/*
 * Defines the only banner size, 320 by 50 dp, as width and height fields.
 */
package com.velvozo.ad;

/**
 * Banner sizes, in dp.
 */
public enum AdSize {
    MA320X50(320, 50);

    public final int width;
    public final int height;

    AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
