/*
 * Shows a non-cancelable confirmation dialog with a message and one confirm button. Its layout
 * kbzsdk_dialog and the view ids message and confirm are resolved by name from the host package at
 * runtime. Text and listener are held in fields and applied once in onCreate, which the framework
 * runs on first show, so they must be set before show; calling setMessage afterwards does not
 * change the shown text. Clicking confirm calls the listener, if any, then dismisses.
 */
package com.torvivel.payment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class CommomDialog extends Dialog implements View.OnClickListener {
    private static final String ID_STRING = "id";
    private String message;
    private String confirm;
    private OnConfirmListener listener;
    private Context mContext;
    private TextView tvConfirm;
    private TextView tvMessage;

    /**
     * Leaves message and confirm null and uses the default theme, so both views show empty text
     * unless setMessage is called before show.
     */
    public CommomDialog(Context context) {
        super(context);
        mContext=context;
    }

    public CommomDialog(Context context, int theme, String message,String confirm) {
        super(context, theme);
        mContext = context;
        this.message = message;
        this.confirm = confirm;
    }

    public CommomDialog(Context context, int theme, String message,  String confirm, OnConfirmListener listener) {
        super(context, theme);
        this.mContext = context;
        this.message = message;
        this.confirm = confirm;
        this.listener = listener;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public OnConfirmListener getOnConfirmListener() {
        return listener;
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layoutId =  mContext.getResources().getIdentifier("kbzsdk_dialog", "layout", mContext.getPackageName());
        setContentView(layoutId);
        // Neither outside touches nor the back key close it, so from the UI only the confirm
        // button dismisses it.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Width is 85% of the screen width reported by ScreenSizeUtils, truncated to an int: 1080
        // px gives 918.
        lp.width = (int) (ScreenSizeUtils.getInstance(mContext).getScreenWidth() * WIDTH_RATE);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
        initView();
    }

    private static final float WIDTH_RATE = 0.85f;

    private void initView() {
        int tvMessageId = mContext.getResources().getIdentifier("message", ID_STRING, mContext.getPackageName());
        int tvConfirmId = mContext.getResources().getIdentifier("confirm", ID_STRING, mContext.getPackageName());
        tvMessage = findViewById(tvMessageId);
        tvConfirm = findViewById(tvConfirmId);
        tvConfirm.setOnClickListener(this);
        tvMessage.setText(message);
        tvConfirm.setText(confirm);
    }

    @Override
    public void onClick(View v) {
        // The id is resolved again by name rather than read from a stored field, and clicks on any
        // other view are ignored.
        int tvConfirmId = mContext.getResources().getIdentifier("confirm", ID_STRING, mContext.getPackageName());
        if (tvConfirmId == v.getId()) {
            if (listener != null) {
                listener.onClick(this);
            }
            dismiss();
        }
    }

    /**
     * 自定义按钮点击事件
     */
    public interface OnConfirmListener {
        void onClick(Dialog dialog);
    }
}
