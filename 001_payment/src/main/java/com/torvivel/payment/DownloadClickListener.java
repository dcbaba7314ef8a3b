/*
 * Answers the confirm button of the missing-app or outdated-app dialog by opening the payment
 * app's website in a browser.
 */
package com.torvivel.payment;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.torvivel.payment.dialog.ConfirmDialog;

/**
 * 确定
 * The click listener to download the app.
 */
class DownloadClickListener implements ConfirmDialog.Callback {

    /**
     * Supplies the activity that launches the browser; the dialog passed to onConfirm is not used.
     */
    final NotInstalledDialog owner;

    DownloadClickListener(NotInstalledDialog owner) {
        this.owner = owner;
    }

    @Override public void onConfirm(Dialog dialog) {
        Uri uri = Uri.parse("https://www.kbzpay.com/");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        owner.activity.startActivity(intent);
    }
}
