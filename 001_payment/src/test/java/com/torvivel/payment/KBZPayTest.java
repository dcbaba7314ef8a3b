/*
 * Drives KBZPay from a Robolectric activity whose package manager reports the pay app at a chosen
 * version, then checks which activity is started and with which extras or link. The version picks
 * the target: a 3.x app gets the newer gateway, and a raw request on 2.5 does too, while a plain
 * 2.x order gets the older gateway and mandates go to the dispatcher from 3.0 up. A missing app,
 * or one below the needed version, raises the confirm dialog instead, and its button opens a
 * download page. Each test starts from the fresh activity built in setUp.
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

import com.torvivel.payment.dialog.ConfirmDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Drives KBZPay as a merchant Activity does, with the pay app "installed" at a chosen version.
 */
@RunWith(RobolectricTestRunner.class)
public class KBZPayTest {
    /**
     * The package the pay app is installed under. Every assertion on the started component's
     * package expects this name.
     */
    private static final String PAY_APP = "com.torvivel.kpaycustomer.uat";
    private static final String GATEWAY_30 = "com.huawei.kbz.ui.activity.PaymentGatewayActivity";
    private static final String DISPATCHER = "com.huawei.kbz.ui.home.DispatcherActivity";

    /**
     * Gives each test its own temporary directory for the fake APK, and removes it after the test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private ShadowActivity shadowActivity;
    private ShadowPackageManager packageManager;

    @Before public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowActivity = shadowOf(activity);
        packageManager = shadowOf(activity.getPackageManager());
    }

    /**
     * Registers only a package name and a version name. Installing again replaces the earlier
     * version, which tooOldPayAppShowsLevelLowAndStartsNothing relies on.
     */
    private void installPayApp(String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = PAY_APP;
        info.versionName = versionName;
        packageManager.installPackage(info);
    }

    /**
     * Resolves a string resource by name at runtime, so the asserts compare against the library's
     * own dialog texts.
     */
    private String string(String name) {
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }

    private TextView dialogView(Dialog dialog, String name) {
        return dialog.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    @Test public void startPayHandsTheOrderToThe30Gateway() throws Exception {
        installPayApp("3.1.0");
        // Gives the merchant app one signature, and EXTRA_SIGN_KEY is expected to be a hash
        // derived from it.
        packageManager.getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] {new Signature("abc".getBytes("UTF-8"))};
        // Builds a minimal APK holding only a CERT.SF, whose SHA-256-Digest-Manifest line supplies
        // the value expected in EXTRA_DATA_KEY.
        File apk = folder.newFile("app.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("META-INF/CERT.SF"));
            zip.write("Signature-Version: 1.0\r\nCreated-By: 1.0 (Android)\r\nSHA-256-Digest-Manifest: bWFuaWZlc3Q=\r\n"
                    .getBytes("UTF-8"));
        }
        // Points the app's sourceDir at the temporary APK so startPay reads the signature file
        // from there.
        activity.getApplicationInfo().sourceDir = apk.getPath();

        KBZPay.startPay(activity, "merch_order_id=42", "abc123", "SHA256");

        Intent intent = shadowActivity.getNextStartedActivity();
        assertEquals(PAY_APP, intent.getComponent().getPackageName());
        assertEquals(GATEWAY_30, intent.getComponent().getClassName());
        assertEquals("merch_order_id=42", intent.getStringExtra("EXTRA_ORDER_INFO"));
        assertEquals("abc123", intent.getStringExtra("EXTRA_SIGN"));
        assertEquals("SHA256", intent.getStringExtra("EXTRA_SIGN_TYPE"));
        assertEquals(activity.getPackageName(), intent.getStringExtra("EXTRA_PACKAGE_NAME"));
        // SHA-256 of the signature's toString(), "android.content.pm.Signature@1ecc1"
        assertEquals("4deaf85f4fd6b733bb8e2d6c08c2a2b5ec5f9f72cd2fb66d535348207438e111", intent.getStringExtra("EXTRA_SIGN_KEY"));
        assertEquals("bWFuaWZlc3Q=", intent.getStringExtra("EXTRA_DATA_KEY"));
    }

    /**
     * A 2.x app is sent to the older gateway class. In this setup, with no signature or APK file
     * prepared, the key extras hold "UnknownSign" and an empty string.
     */
    @Test public void startPayUsesThe21GatewayFor2x() {
        installPayApp("2.1.0");

        KBZPay.startPay(activity, "merch_order_id=42", "abc123", "SHA256");

        Intent intent = shadowActivity.getNextStartedActivity();
        assertEquals("com.chinasoft.kbz.ui.activity.PaymentGatewayActivity", intent.getComponent().getClassName());
        assertEquals("UnknownSign", intent.getStringExtra("EXTRA_SIGN_KEY"));
        assertEquals("", intent.getStringExtra("EXTRA_DATA_KEY"));
    }

    /**
     * The raw request is cut at "&sign=": the part before it becomes EXTRA_ORDER_INFO, and the
     * sign and sign_type values fill their own extras. The whole string also travels as
     * EXTRA_RAW_REQUEST, started for result with request code 7.
     */
    @Test public void rawRequestIsSplitAndStartedForResultOnThe30Gateway() {
        installPayApp("2.5");
        String raw = "appid=kp1&merch_order_id=42&sign=YWJjMQ==&sign_type=SHA256";

        KBZPay.startPay(activity, raw, 7);

        ShadowActivity.IntentForResult started = shadowActivity.getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        assertEquals(GATEWAY_30, started.intent.getComponent().getClassName());
        assertEquals(raw, started.intent.getStringExtra("EXTRA_RAW_REQUEST"));
        assertEquals("appid=kp1&merch_order_id=42", started.intent.getStringExtra("EXTRA_ORDER_INFO"));
        assertEquals("YWJjMQ==", started.intent.getStringExtra("EXTRA_SIGN"));
        assertEquals("SHA256", started.intent.getStringExtra("EXTRA_SIGN_TYPE"));
    }

    /**
     * executeTime and notifyUrl are appended only when given. notifyUrl is percent-encoded once,
     * and the second call, with null and "", produces the bare link.
     */
    @Test public void mandateAddsExecuteTimeAndEncodedNotifyUrlOnlyWhenGiven() {
        installPayApp("3.0");
        String link = "merchant://YOUR_KBZPAY_APP_ID?appId=kp1&mandateTemplateId=t1&mctShortCode=200&mctContractNo=c9";

        KBZPay.mandate(activity, "kp1", "t1", "200", "c9", "20270101", "https://shop.example/notify?a=1&b=2");
        Intent intent = shadowActivity.getNextStartedActivity();
        assertEquals(DISPATCHER, intent.getComponent().getClassName());
        assertEquals(link + "&executeTime=20270101&notifyUrl=https%3A%2F%2Fshop.example%2Fnotify%3Fa%3D1%26b%3D2",
                intent.getDataString());
        // Decoding the query parameter gives back the exact notify URL, including its own "?" and
        // "&".
        assertEquals("https://shop.example/notify?a=1&b=2", intent.getData().getQueryParameter("notifyUrl"));

        KBZPay.mandate(activity, "kp1", "t1", "200", "c9", null, "");
        assertEquals(link, shadowActivity.getNextStartedActivity().getDataString());
    }

    /**
     * Worked through: "a=1&sign=x" encodes to "a%3D1%26sign%3Dx", and encoding that again turns
     * each "%" into "%25". getQueryParameter then removes only one layer.
     */
    @Test public void mandatePayEncodesTheRawRequestTwice() {
        installPayApp("3.0");

        KBZPay.mandatePay(activity, "pp1", "a=1&sign=x", "APP");

        Intent intent = shadowActivity.getNextStartedActivity();
        assertEquals(DISPATCHER, intent.getComponent().getClassName());
        assertEquals("merchant://YOUR_KBZPAY_APP_ID?prepayId=pp1&rawRequest=a%253D1%2526sign%253Dx&tradeType=APP",
                intent.getDataString());
        assertEquals("a%3D1%26sign%3Dx", intent.getData().getQueryParameter("rawRequest"));
    }

    /**
     * With no pay app installed, a ConfirmDialog shows the app_not_find text and a Download
     * button. Pressing the button opens the download page in a new task and dismisses the dialog.
     */
    @Test public void missingPayAppShowsDownloadDialogThatOpensTheDownloadPage() {
        KBZPay.startPay(activity, "merch_order_id=42", "abc123", "SHA256");

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConfirmDialog);
        assertTrue(dialog.isShowing());
        assertEquals(string("app_not_find"), dialogView(dialog, "message").getText().toString());
        assertEquals("Download", dialogView(dialog, "confirm").getText().toString());

        dialogView(dialog, "confirm").performClick();

        Intent download = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://www.kbzpay.com/", download.getDataString());
        assertTrue((download.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(dialog.isShowing());
        // Only the download intent was started, and no gateway activity followed it.
        assertNull(shadowActivity.getNextStartedActivity());

        // mandatePay goes through the same installation check and shows the same message.
        KBZPay.mandatePay(activity, "pp1", "a=1", "APP");
        assertEquals(string("app_not_find"), dialogView(ShadowDialog.getLatestDialog(), "message").getText().toString());
    }

    /**
     * 1.9.8 is too old for both startPay forms. 2.9 is too old for mandate, even though 3.0 passes
     * in the mandate tests.
     */
    @Test public void tooOldPayAppShowsLevelLowAndStartsNothing() {
        installPayApp("1.9.8");
        KBZPay.startPay(activity, "merch_order_id=42", "abc123", "SHA256");
        assertEquals(string("app_level_low"), dialogView(ShadowDialog.getLatestDialog(), "message").getText().toString());
        KBZPay.startPay(activity, "a=1&sign=x&sign_type=SHA256", 7);
        assertNull(shadowActivity.getNextStartedActivityForResult());

        // Clears the earlier dialogs so that getLatestDialog returns the one raised by mandate.
        ShadowDialog.reset();
        installPayApp("2.9");
        KBZPay.mandate(activity, "kp1", "t1", "200", "c9", null, null);
        assertEquals(string("app_level_low"), dialogView(ShadowDialog.getLatestDialog(), "message").getText().toString());
        assertNull(shadowActivity.getNextStartedActivity());
    }
}
