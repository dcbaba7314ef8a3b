package com.torvivel.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The main entry of KBZ Payment.
 */
public class KBZPay {

    /**
     * The result code of payment callback.
     *
     * @see #EXTRA_RESULT
     */
    public static final int COMPLETED = 1;
    /**
     * The result code of payment callback.
     *
     * @see #EXTRA_RESULT
     */
    public static final int FAIL = 2;
    /**
     * The result code of payment callback.
     *
     * @see #EXTRA_RESULT
     */
    public static final int CANCEL = 3;

    /**
     * The result extra key of payment callback.
     * It is one of {@link #COMPLETED}/{@link #FAIL}/{@link #CANCEL}.
     */
    public static final String EXTRA_RESULT = "EXTRA_RESULT";
    /**
     * The result extra key of payment callback, specified when the result is {@link #FAIL}.
     */
    public static final String EXTRA_FAIL_MSG = "EXTRA_FAIL_MSG";
    /**
     * The result extra key of payment callback.
     */
    public static final String EXTRA_ORDER_ID = "EXTRA_ORDER_ID";
    /**
     * The result extra key of payment callback.
     */
    public static final String EXTRA_MERCH_CODE = "EXTRA_MERCH_CODE";
    /**
     * The result extra key of payment callback.
     */
    public static final String EXTRA_APPID = "EXTRA_APPID";

    /**
     * The extra key of payment.
     */
    private static final String EXTRA_ORDER_INFO = "EXTRA_ORDER_INFO";
    /**
     * The extra key of payment.
     */
    private static final String EXTRA_SIGN = "EXTRA_SIGN";
    /**
     * The extra key of payment.
     */
    private static final String EXTRA_SIGN_TYPE = "EXTRA_SIGN_TYPE";
    /**
     * The extra key of payment.
     */
    private static final String EXTRA_PACKAGE_NAME = "EXTRA_PACKAGE_NAME";
    /**
     * The extra key of payment.
     */
    private static final String EXTRA_PACKAGE_VERSION = "EXTRA_PACKAGE_VERSION";
    /**
     * The extra key of payment.
     */
    private static final String EXTRA_DATA_KEY = "EXTRA_DATA_KEY";
    private static final String EXTRA_SIGN_KEY = "EXTRA_SIGN_KEY";
    /**
     * The extra key of payment.
     */
    private static final String EXTRA_RAW_REQUEST = "EXTRA_RAW_REQUEST";

    /**
     * The package name of KBZ APP Payment.
     */
    private static final String APP_PAY_PACKAGE_NAME =
            "com.torvivel.kpaycustomer.uat";

    /**
     * The payment gateway activity of the payment APP (Version >= 3.0).
     */
    private static final String PAY_GATEWAY_ACTIVITY_30 = "com.huawei.kbz.ui.activity.PaymentGatewayActivity";
    /**
     * The payment gateway activity of the payment APP (Version < 3.0).
     */
    private static final String PAY_GATEWAY_ACTIVITY_21 = "com.chinasoft.kbz.ui.activity.PaymentGatewayActivity";
    /**
     * The activity of the payment APP that dispatches merchant:// links.
     */
    private static final String PAY_DISPATCHER_ACTIVITY = "com.huawei.kbz.ui.home.DispatcherActivity";

    /**
     * The host of the merchant:// link for mandate.
     */
    private static final String PAY_MANDATE_HOST = "YOUR_KBZPAY_APP_ID";
    /**
     * The host of the merchant:// link for mandate pay.
     */
    private static final String PAY_MANDATE_PAY_HOST = "YOUR_KBZPAY_APP_ID";

    /**
     * The KBZ APP Payment entry for one time payment (Version >= 2.0).
     *
     * @param activity the entry activity to pay
     * @param orderInfo the order info of payment
     * @param sign the sign of the order info
     * @param signType the sign type
     */
    public static void startPay(Activity activity, String orderInfo, String sign, String signType) {

        // The install check comes first because the version checks also return false when the
        // package is missing; this order decides which dialog text appears.
        if (isPackageInstalled(activity, APP_PAY_PACKAGE_NAME)) {
            // Versions below 2 get the "version too low" dialog and nothing is started.
            if (!isVersionTwoOrLater(activity)) {
                showDownloadDialog(activity, false);
                return;
            }

            Intent intent = new Intent();
            String gatewayName;
            // The gateway class name depends on the installed major version: 3 or later uses the
            // 3.0 activity, 2.x uses the older one.
            if(isVersionThreeOrLater(activity)) {
                gatewayName = PAY_GATEWAY_ACTIVITY_30;
            } else {
                gatewayName = PAY_GATEWAY_ACTIVITY_21;
            }
            intent.setClassName(APP_PAY_PACKAGE_NAME, gatewayName);
            intent.putExtra(EXTRA_SIGN, sign);
            intent.putExtra(EXTRA_SIGN_TYPE, signType);
            intent.putExtra(EXTRA_ORDER_INFO, orderInfo);

            intent.putExtra(EXTRA_PACKAGE_NAME, activity.getPackageName());
            intent.putExtra(EXTRA_PACKAGE_VERSION, getAppVersionName(activity));
            // EXTRA_SIGN_KEY carries the SHA-256 hex of this app's first signing signature, or
            // "UnknownSign" if none is available.
            intent.putExtra(EXTRA_SIGN_KEY, getSignHash(activity));
            intent.putExtra(EXTRA_DATA_KEY, getApkCertInfo(activity));
            // This overload starts without a request code, so the caller receives no
            // onActivityResult.
            activity.startActivity(intent);

        } else {
            showDownloadDialog(activity, true);
        }

    }

    /**
     * The KBZ APP Payment entry for one time payment (Version >= 2.0).
     *
     * @param activity the entry activity to pay
     * @param rawRequest the raw request: the order info followed by the sign and sign_type parameters
     * @param requestCode the request code for {@link Activity#startActivityForResult}
     */
    public static void startPay(Activity activity, String rawRequest, int requestCode) {
        if (isPackageInstalled(activity, APP_PAY_PACKAGE_NAME)) {
            if (!isVersionTwoOrLater(activity)) {
                showDownloadDialog(activity, false);
                return;
            }

            Intent intent = new Intent();
            // This overload always targets the 3.0 gateway activity, whatever the installed
            // version.
            intent.setClassName(APP_PAY_PACKAGE_NAME,PAY_GATEWAY_ACTIVITY_30);
            intent.putExtra(EXTRA_RAW_REQUEST, rawRequest);
            // rawRequest must contain "sign=". The character just before it, normally '&', is
            // excluded from the order part. For "a=1&sign=xyz&sign_type=SHA256", order is "a=1".
            int signIndex = rawRequest.indexOf("sign=") - 1;
            String order = rawRequest.substring(0, signIndex);
            intent.putExtra(EXTRA_ORDER_INFO, order);
            // With that example, rest is ["", "sign=xyz", "sign_type=SHA256"]. The empty first
            // piece matches neither key and is ignored.
            String[] rest = rawRequest.substring(signIndex).split("&");
            for(String r : rest) {
                String[] kv = r.split("=", 2);
                if(TextUtils.equals(kv[0], "sign")) {
                    intent.putExtra(EXTRA_SIGN, kv[1]);
                } else if(TextUtils.equals(kv[0], "sign_type")) {
                    intent.putExtra(EXTRA_SIGN_TYPE, kv[1]);
                }
            }

            intent.putExtra(EXTRA_PACKAGE_NAME, activity.getPackageName());
            intent.putExtra(EXTRA_PACKAGE_VERSION, getAppVersionName(activity));
            intent.putExtra(EXTRA_SIGN_KEY, getSignHash(activity));
            intent.putExtra(EXTRA_DATA_KEY, getApkCertInfo(activity));

            // The result comes back through onActivityResult with EXTRA_RESULT set to COMPLETED,
            // FAIL or CANCEL.
            activity.startActivityForResult(intent, requestCode);
        } else {
            showDownloadDialog(activity, true);
        }
    }

    /**
     * Show the {@link NotInstalledDialog}.
     */
    private static void showDownloadDialog(Activity activity, boolean notInstalled) {
        // The dialog must be built and shown on the UI thread, so callers may invoke the pay
        // entries from any thread.
        activity.runOnUiThread(new NotInstalledDialog(activity, notInstalled));
    }

    /**
     * User mandate API
     *
     * @param activity The activity who user mandate API
     * @param appId Application unique identity
     * @param mandateTemplateId Mandate template ID
     * @param mctShortCode Merchant short code
     * @param mctContractNo Mandate contract number
     * @param executeTime Customer mandate execution time
     * @param notifyUrl Result notification callback URL
     */
    public static void mandate(Activity activity, String appId, String mandateTemplateId, String mctShortCode, String mctContractNo, String executeTime, String notifyUrl) {
        // Mandate needs an installed app at major version 3 or later; otherwise a dialog is shown
        // and nothing is started.
        if (!checkPayEnvironment(activity)) {
            return;
        }

        Intent intent = new Intent();
        intent.setClassName(APP_PAY_PACKAGE_NAME,PAY_DISPATCHER_ACTIVITY);

        String url = String.format("merchant://%s?appId=%s&mandateTemplateId=%s&mctShortCode=%s&mctContractNo=%s", PAY_MANDATE_HOST, appId,mandateTemplateId,mctShortCode,mctContractNo);
        // Optional parameters are appended only when non-null and non-empty.
        if(!TextUtils.isEmpty(executeTime)) {
            url += ("&executeTime=" + executeTime);
        }
        if(!TextUtils.isEmpty(notifyUrl)) {
            // notifyUrl is percent-encoded because its ':', '/', '?' and '&' would otherwise break
            // this query string.
            notifyUrl = Uri.encode(notifyUrl);
            url += ("&notifyUrl=" + notifyUrl);
        }

        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
    }

    /**
     * User mandate pay API
     *
     * @param activity The activity who user mandate pay API
     * @param prepayId Pre-payment ID
     * @param rawRequest Mandate Payment signature string
     * @param tradeType Trade type
     */
    public static void mandatePay(Activity activity, String prepayId, String rawRequest, String tradeType) {
        // Mandate pay has the same requirement: installed, major version 3 or later.
        if (!checkPayEnvironment(activity)) {
            return;
        }

        Intent intent = new Intent();
        intent.setClassName(APP_PAY_PACKAGE_NAME,PAY_DISPATCHER_ACTIVITY);

        // Encoding twice turns '&' into %26 and then %2526, so one decoding pass still leaves the
        // value unable to split into extra query parameters.
        rawRequest = Uri.encode(Uri.encode(rawRequest));

        String url = String.format("merchant://%s?prepayId=%s&rawRequest=%s&tradeType=%s", PAY_MANDATE_PAY_HOST, prepayId, rawRequest, tradeType);

        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
    }

    /**
     * Check if the pay APP is installed and support version(>=3.0)
     *
     * @param activity Activity who trigger pay
     * @return true if payment supported
     */
    private static boolean checkPayEnvironment(Activity activity) {
        if (!isPackageInstalled(activity, APP_PAY_PACKAGE_NAME)) {
            showDownloadDialog(activity, true);
            return false;
        }

        if (!isVersionThreeOrLater(activity)) {
            showDownloadDialog(activity, false);
            return false;
        }
        return true;
    }

    /**
     * Check if the given package is installed.
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        // Flag 0 asks for no extra package data; only existence matters here.
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Check if the major version of the pay APP is 2 or later.
     */
    private static boolean isVersionTwoOrLater(Context context) {
        int majorVersion;
        try {
            // Takes the text before the first dot, e.g. "3.1.0" gives 3. A null or non-numeric
            // versionName throws and counts as false.
            majorVersion = Integer.valueOf(context.getPackageManager().getPackageInfo(APP_PAY_PACKAGE_NAME, 0).versionName
                    .split("\\.")[0]);
        } catch (Exception e) {
            return false;
        }
        return majorVersion >= 2;
    }

    /**
     * Check if the major version of the pay APP is 3 or later.
     */
    private static boolean isVersionThreeOrLater(Context context) {
        int majorVersion;
        try {
            // Same parsing as isVersionTwoOrLater; a missing package or unparsable version returns
            // false.
            majorVersion = Integer.valueOf(context.getPackageManager().getPackageInfo(APP_PAY_PACKAGE_NAME, 0).versionName
                    .split("\\.")[0]);
        } catch (Exception e) {
            return false;
        }
        return majorVersion >= 3;
    }

    /**
     * Get app version name.
     */
    private static String getAppVersionName(Context appContext) {
        try {
            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            // This fallback is sent to the pay app instead of null.
            return "UnknownVersionName";
        }
    }

    /**
     * Get app signature key hash.
     *
     * @param appContext the app context
     * @return the signature key hash
     */
    private static String getSignHash(Context appContext) {
        Signature[] signs = getPackageSignatures(appContext, appContext.getPackageName());
        String sign = "UnknownSign";
        // Only the first signature is hashed. Null or empty arrays keep "UnknownSign".
        if ((signs != null) && (signs.length != 0)) {
            sign = DigestUtil.sha256(signs[0].toString());
        }
        return sign;
    }

    /**
     * Get app signatures.
     *
     * @param context the app context
     * @return the signatures of the package, or null if unavailable
     */
    private static Signature[] getPackageSignatures(Context context, String pkgName) {
        // Null or empty package names return null without querying PackageManager.
        if ((pkgName == null) || (pkgName.length() == 0)) {
            return null;
        }
        PackageManager pkgMgr = context.getPackageManager();
        PackageInfo info = null;
        try {
            // GET_SIGNATURES is needed; without it info.signatures is not filled.
            info = pkgMgr.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        } 
        if (info == null) {
            return null;
        }
        return info.signatures;
    }

    /**
     * Read the value of the third line of the first META-INF/CERT.SF entry in the APK.
     */
    private static String getApkCertInfo(Context context) {
        String certInfo = "";
        ZipFile zipFile = null;

        try {
            final String apkPath = context.getApplicationInfo().sourceDir;
            zipFile = new ZipFile(apkPath);
            Enumeration e = zipFile.entries();
            while (e.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) e.nextElement();
                // Any entry whose name starts with this prefix matches, and only the first match
                // is read because of the break below.
                if (zipEntry.getName().startsWith("META-INF/CERT.SF")) {
                    // getSize() returns -1 when the size is unknown; those entries, like empty
                    // ones, leave certInfo as "".
                    if (zipEntry.getSize()>0) {
                        BufferedReader bufReader = new BufferedReader(new InputStreamReader(zipFile.getInputStream(zipEntry)));

                        bufReader.readLine();
                        bufReader.readLine();
                        certInfo = bufReader.readLine();
                        // Keeps the text after the first ':' with whitespace trimmed. For "Key:
                        // abc=" the result is "abc=".
                        certInfo = certInfo.substring(certInfo.indexOf(":")+1).trim();
                        bufReader.close();
                    }
                    break;
                }
            }


        } catch (IOException ex) {

            // On I/O failure the method still returns, giving "" or whatever was read before the
            // error.
            Log.e("KBZPay", Log.getStackTraceString(ex));
        } finally {

            // The zip is closed on every path, including when the entry is not found.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ex) {
                    Log.e("KBZPay", Log.getStackTraceString(ex));
                }
            }
        }
        return certInfo;
    }

    /**
     * private constructor.
     */
    private KBZPay() {
        /* nothing */
    }
}
