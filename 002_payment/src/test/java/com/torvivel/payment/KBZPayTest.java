/*
 * Drives KBZPay with the pay app registered at a chosen version in Robolectric's package manager.
 * At 2.0.1, startPay launches the gateway with the order, sign, sign type and package name, plus
 * an MD5 of the merchant app's signature bytes. With no app installed it shows app_not_find, and
 * at 1.9.8 it shows app_level_low, both in a CommomDialog whose Download button opens the download
 * page.
 */
package com.torvivel.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.widget.TextView;

import com.torvivel.payment.dialog.CommomDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Drives KBZPay as a merchant Activity does, with the pay app "installed" at a chosen version.
 */
@RunWith(RobolectricTestRunner.class)
public class KBZPayTest {
    /**
     * The package the pay app is installed under, and the package the started component must
     * belong to.
     */
    private static final String PAY_APP = "com.torvivel.kpaycustomer";

    private Activity activity;
    private ShadowActivity shadowActivity;
    private ShadowPackageManager packageManager;

    @Before public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowActivity = shadowOf(activity);
        packageManager = shadowOf(activity.getPackageManager());
    }

    /**
     * Sets only the package and version name. Installing again replaces the earlier version, as
     * the second test does.
     */
    private void installPayApp(String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = PAY_APP;
        info.versionName = versionName;
        packageManager.installPackage(info);
    }

    private TextView dialogView(Dialog dialog, String name) {
        return dialog.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    /**
     * Reads the message of whichever dialog was shown most recently.
     */
    private String dialogMessage() {
        return dialogView(ShadowDialog.getLatestDialog(), "message").getText().toString();
    }

    private String string(String name) {
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }

    @Test public void startPayHandsTheOrderToTheGateway() {
        installPayApp("2.0.1");
        // Gives the merchant app a single signature whose raw bytes are "abc", the input to the
        // expected hash.
        packageManager.getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] {new Signature("abc".getBytes())};

        KBZPay.startPay(activity, "merch_order_id=42", "abc123", "SHA256");

        Intent intent = shadowActivity.getNextStartedActivity();
        assertEquals(PAY_APP, intent.getComponent().getPackageName());
        assertEquals("com.chinasoft.kbz.ui.activity.PaymentGatewayActivity", intent.getComponent().getClassName());
        assertEquals("merch_order_id=42", intent.getStringExtra("EXTRA_ORDER_INFO"));
        assertEquals("abc123", intent.getStringExtra("EXTRA_SIGN"));
        assertEquals("SHA256", intent.getStringExtra("EXTRA_SIGN_TYPE"));
        assertEquals(activity.getPackageName(), intent.getStringExtra("EXTRA_PACKAGE_NAME"));
        // MD5 of the signature bytes "abc"
        assertEquals("9098b617171e5464c43a69093fed6963", intent.getStringExtra("EXTRA_SIGN_KEY"));
        // The data key extra is present but empty in this flow.
        assertEquals("", intent.getStringExtra("EXTRA_DATA_KEY"));
    }

    /**
     * A first call with nothing installed and a second with 1.9.8 both raise a dialog, and only
     * the message differs between them.
     */
    @Test public void missingOrOldPayAppShowsDownloadDialogThatOpensTheDownloadPage() {
        KBZPay.startPay(activity, "merch_order_id=42", "abc123", "SHA256");
        assertEquals(string("app_not_find"), dialogMessage());

        installPayApp("1.9.8");
        KBZPay.startPay(activity, "merch_order_id=42", "abc123", "SHA256");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CommomDialog);
        assertEquals(string("app_level_low"), dialogMessage());
        assertEquals("Download", dialogView(dialog, "confirm").getText().toString());

        dialogView(dialog, "confirm").performClick();

        Intent download = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://wallet-app.example/apk/sdk/download/", download.getDataString());
        // Only the download intent was started, so the payment gateway is never reached.
        assertNull(shadowActivity.getNextStartedActivity());
        assertFalse(dialog.isShowing());
    }
}
