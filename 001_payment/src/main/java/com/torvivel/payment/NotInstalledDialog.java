package com.torvivel.payment;

import android.app.Activity;
import android.content.res.Resources;

import com.torvivel.payment.dialog.ConfirmDialog;

/**
 * 未安装、版本太低
 * The dialog to notify there isn't APP or the APP version is too low.
 */
final class NotInstalledDialog implements Runnable {

    final Activity activity;

    final boolean notInstalled;

    /**
     * Constructor of {@link NotInstalledDialog}.
     *
     * @param notInstalled whether the APP is not installed
     */
    NotInstalledDialog(Activity activity, boolean notInstalled) {
        this.activity = activity;
        this.notInstalled = notInstalled;
    }

    @Override public void run() {
        Resources r = activity.getResources();
        // Resources are looked up by name in the host app's package. A missing string makes
        // getIdentifier return 0, and getString then throws Resources.NotFoundException.
        int themeId = r.getIdentifier("common_dialog", "style", activity.getPackageName());
        String info = notInstalled ? r.getString(r.getIdentifier("app_not_find", "string", activity.getPackageName()))
            : r.getString(activity.getResources().getIdentifier("app_level_low", "string", activity.getPackageName()));
        ConfirmDialog dialog = new ConfirmDialog(activity, themeId, info, "Download");
        // Confirming opens the download page in both cases, whether the app is missing or too old.
        dialog.setListener(new DownloadClickListener(this));
        dialog.show();
    }
}
