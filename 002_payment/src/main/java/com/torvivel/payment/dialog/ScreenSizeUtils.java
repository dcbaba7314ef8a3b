/*
 * Reads the display width in pixels from a context's resources. Each getInstance call makes a new
 * wrapper, and the metrics are read again on every call.
 */
package com.torvivel.payment.dialog;

import android.content.Context;

/**
 * 屏幕尺寸, 单位 px
 */
public class ScreenSizeUtils {
    private Context mContext;

    private ScreenSizeUtils(Context context) {
        mContext = context;
    }

    public static ScreenSizeUtils getInstance(Context context) {
        return new ScreenSizeUtils(context);
    }

    public int getScreenWidth() {
        return mContext.getResources().getDisplayMetrics().widthPixels;
    }
}
