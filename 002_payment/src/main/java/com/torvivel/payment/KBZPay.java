/*
 * Launches an external payment app for an order, or, when that app is missing or its major version
 * is below the supported one, shows a dialog offering a download instead. startPay is the only
 * public entry point: it checks installation with isAppInstalled, then version with
 * isNewAppInstalled. Only when both pass does it build an explicit intent carrying the caller's
 * order and signature plus identity data about the host app, gathered by getVersionName, getSign
 * and getDataKey. All members are static and the constructor is private, so no state is shared
 * beyond constants.
 */
package com.torvivel.payment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.torvivel.payment.dialog.CommomDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 唤起 KBZPay 客户端进行支付
 * */

public class KBZPay {

    // 基本信息
    private static final String EXTRA_ORDER_INFO = "EXTRA_ORDER_INFO";
    public static final String EXTRA_MERCH_CODE = "EXTRA_MERCH_CODE";
    public static final String EXTRA_APPID = "EXTRA_APPID";
    public static final String EXTRA_ORDER_ID = "EXTRA_ORDER_ID";

    /**
     * Keys for the host app's own identity, which startPay fills from getVersionName, getSign and
     * getDataKey rather than from the caller's arguments.
     */
    private static final String EXTRA_PACKAGE_NAME = "EXTRA_PACKAGE_NAME";
    private static final String EXTRA_PACKAGE_VERSION = "EXTRA_PACKAGE_VERSION";
    private static final String EXTRA_SIGN_KEY = "EXTRA_SIGN_KEY";
    private static final String EXTRA_DATA_KEY = "EXTRA_DATA_KEY";

    // 签名相关
    private static final String EXTRA_SIGN = "EXTRA_SIGN";
    private static final String EXTRA_SIGN_TYPE = "EXTRA_SIGN_TYPE";

    // 支付结果
    public static final String EXTRA_RESULT = "EXTRA_RESULT";
    public static final String EXTRA_FAIL_MSG = "EXTRA_FAIL_MSG";

    // 支付结果code
    public static final int COMPLETED = 1;
    public static final int FAIL = 2;
    public static final int CANCEL = 3;

    private static final String TAG = "KBZPay";

    /**
     * 打开kbz pay
     * <b>注意,context必须为Activity.</b>
     *
     * @param context       上下文
     * @param orderInfo     订单内容
     * @param sign          签名内容
     * @param signType      签名类型
     */
    public static void startPay(Activity context, String orderInfo, String sign, String signType){
        //1.检测App是否已安装
        if (isAppInstalled(context, KPAY_PACKAGE_NAME)) {
            //2.检测App版本是否符合
            if (isNewAppInstalled(context, KPAY_PACKAGE_NAME)) {
                // Explicit component target, so the intent goes only to the gateway activity
                // inside the payment package.
                Intent intent = new Intent();
                intent.setClassName(KPAY_PACKAGE_NAME,KPAY_ACTIVITY_NAME);

                // 基本信息
                intent.putExtra(EXTRA_SIGN, sign);
                intent.putExtra(EXTRA_SIGN_TYPE, signType);
                intent.putExtra(EXTRA_ORDER_INFO, orderInfo);
                intent.putExtra(EXTRA_PACKAGE_NAME, context.getPackageName());
                intent.putExtra(EXTRA_PACKAGE_VERSION, getVersionName(context));
                // 校验信息
                intent.putExtra(EXTRA_SIGN_KEY, getSign(context));
                intent.putExtra(EXTRA_DATA_KEY, getDataKey(context));
                // Plain startActivity with no request code, so this method gets nothing back from
                // the payment app.
                context.startActivity(intent);
            } else {
                // Installed but too old: false selects the low-version message in the dialog.
                confirmDownload(context,false);
            }
        } else {
            // Not installed at all: true selects the not-found message.
            confirmDownload(context,true);
        }
    }

    private KBZPay(){}

    /**
     * Presence is judged by whether getPackageInfo throws NameNotFoundException; flags 0 asks for
     * no extra package details.
     */
    private static boolean isAppInstalled(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Compares only the major part of versionName with SUPPORT_VERSION: "2.1.0" splits to
     * ["2","1","0"], and 2 >= 2 gives true, while "1.9" gives 1 and false. A null or non-numeric
     * version throws inside the try and is caught, which also yields false.
     */
    private static boolean isNewAppInstalled(Context context, String packageName) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            PackageInfo info = packageManager.getPackageInfo(packageName, 0);
            String versionName = info.versionName;
            String[] versions = versionName.split("\\.");
            int firstNum = Integer.valueOf(versions[0]);
            if (firstNum >= SUPPORT_VERSION) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    private static final int SUPPORT_VERSION = 2;
    private static final String KPAY_PACKAGE_NAME = "com.torvivel.kpaycustomer";
    private static final String KPAY_ACTIVITY_NAME = "com.chinasoft.kbz.ui.activity.PaymentGatewayActivity";

    /**
     * Version name of the host app, not of the payment app; any lookup failure returns the fixed
     * placeholder string.
     */
    private static String getVersionName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            return pi.versionName;
        } catch (Exception e) {
            return "UnknowVersionName";
        }
    }

    /**
     * Digests the bytes of the first signing certificate only, via Md5.getMessageDigest; with no
     * signatures the placeholder is sent instead.
     */
    private static String getSign(Context mContext) {
        Signature[] sigs = getRawSignature(mContext, mContext.getPackageName());
        if (null != sigs && sigs.length != 0) {
            return Md5.getMessageDigest(sigs[0].toByteArray());
        } else {
            return "UnknowSign";
        }

    }

    /**
     * Returns null for a null or empty package name, an unknown package, or a null PackageInfo, so
     * callers must check for null as getSign does.
     */
    private static Signature[] getRawSignature(Context context, String packageName) {
        if (packageName != null && packageName.length() != 0) {
            PackageManager pMgr = context.getPackageManager();
            PackageInfo info = null;

            try {
                // Without GET_SIGNATURES info.signatures is not filled.
                info = pMgr.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                if (info == null) {
                    return null;
                }
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }

            return info.signatures;
        } else {
            return null;
        }
    }

    // 读取 APK 中 META-INF/CERT.SF 第三行冒号后的值
    private static String getDataKey(Context mContext) {
        // sourceDir is the path of the host's installed APK, opened below as a zip archive so its
        // signature file can be read.
        ApplicationInfo appinfo = mContext.getApplicationInfo();
        String sourceDir = appinfo.sourceDir;
        // Stays empty when the archive cannot be read, has no matching entry, or the matching
        // entry reports no positive size.
        String key = "";
        int dataIndex;
        ZipFile zf = null;

        try {
            zf = new ZipFile(sourceDir);
            Enumeration<?> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry ze = (ZipEntry) entries.nextElement();
                String entry_name = ze.getName();
                // Prefix match; the loop stops at the first matching entry even when its size is
                // unknown (-1) or zero and nothing was read.
                if (entry_name.startsWith("META-INF/CERT.SF")) {
                    long size = ze.getSize();
                    if (size > 0) {
                        BufferedReader br = new BufferedReader(
                                new InputStreamReader(zf.getInputStream(ze)));
                        // The first two lines are skipped; for example, a third line "Key: abc "
                        // becomes "abc". With no colon, indexOf gives -1 and substring(0) keeps
                        // the whole trimmed line.
                        br.readLine();
                        br.readLine();
                        key = br.readLine();
                        dataIndex = key.indexOf(":");
                        key = key.substring(dataIndex + 1).trim();
                        br.close();
                    }
                    break;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } finally {
            // Closing in finally releases the archive whether or not reading succeeded.
            if (zf != null) {
                try {
                    zf.close();
                } catch (IOException e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }
        }
        return key;
    }

    /**
     * Posts to the UI thread so that startPay may be called from any thread. The style and strings
     * are looked up by name in the host package, so the host must define common_dialog,
     * app_not_find and app_level_low. getIdentifier returns 0 for a missing name, and getString
     * then throws.
     */
    private static void confirmDownload(Activity context, boolean isNotInstall){
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Resources resources = context.getResources();
                int themeId = resources.getIdentifier("common_dialog", "style", context.getPackageName());
                String message;
                if(isNotInstall){
                    message = resources.getString(resources.getIdentifier("app_not_find", "string", context.getPackageName()));
                } else{
                    message = resources.getString(context.getResources().getIdentifier("app_level_low", "string", context.getPackageName()));
                }
                CommomDialog dialog = new CommomDialog(context,themeId,message,"Download");
                dialog.setOnConfirmListener(new CommomDialog.OnConfirmListener(){

                    @Override
                    public void onClick(Dialog dialog) {
                        // Confirming opens the download page in a viewer app; the dialog then
                        // dismisses itself in CommomDialog.onClick.
                        Uri uri = Uri.parse("https://wallet-app.example/apk/sdk/download/");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                });
                dialog.show();
            }
        });
    }
}
