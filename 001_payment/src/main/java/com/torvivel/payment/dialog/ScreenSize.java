/*
 * Reads the display width in pixels from a context's resources. getInstance builds a new wrapper
 * on every call, and getWidth reads the metrics again each time.
 */
package com.torvivel.payment.dialog;

import android.content.Context;

/**
 * The screen size of the given context, in pixels.
 */
public class ScreenSize {
    private Context context;

    private ScreenSize(Context context) {
        this.context = context;
    }

    public static ScreenSize getInstance(Context context) {
        return new ScreenSize(context);
    }

    public int getWidth() {
        return this.context.getResources().getDisplayMetrics().widthPixels;
    }
}
