/*
 * Shows a modal message with one confirm button, built from layout and view ids looked up by
 * resource name at runtime rather than compiled constants. The constructor only stores the texts.
 * onCreate inflates the layout, blocks back-press and outside-touch cancelling, sizes the window,
 * and then binds the views. A click on the confirm view notifies the optional callback and then
 * dismisses.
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

/**
 * Non-cancelable dialog showing a message and a single confirm button.
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private String message;
    private String confirmLabel;
    private TextView messageView;
    private TextView confirmButton;
    private Callback listener;

    /**
     * Only stores the texts; they reach the views in initViews, which runs from onCreate.
     */
    public ConfirmDialog(Context context, int theme, String message, String confirm) {
        super(context, theme);
        this.context = context;
        this.message = message;
        this.confirmLabel = confirm;
    }

    private void initViews() {
        int messageId = this.context.getResources().getIdentifier("message", "id", this.context.getPackageName());
        int confirmId = this.context.getResources().getIdentifier("confirm", "id", this.context.getPackageName());
        this.messageView = this.findViewById(messageId);
        this.confirmButton = this.findViewById(confirmId);
        this.confirmButton.setOnClickListener(this);
        this.messageView.setText(this.message);
        this.confirmButton.setText(this.confirmLabel);
    }

    /**
     * May be called before or after showing; with no listener, confirm only dismisses.
     */
    public void setListener(Callback listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initViews, because findViewById searches this content view.
        this.setContentView(this.context.getResources().getIdentifier("kbzsdk_dialog", "layout", this.context.getPackageName()));
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        ScreenSize screenSize = ScreenSize.getInstance(this.context);
        // 85% of the screen width, height wraps content, centered
        lp.width = (int)(screenSize.getWidth() * 0.85F);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
        this.initViews();
    }

    public void onClick(View v) {
        // Resolves the same id that initViews used, to match the clicked view.
        int id = this.context.getResources().getIdentifier("confirm", "id", this.context.getPackageName());
        if(id == v.getId()) {
            if(this.listener != null) {
                // Runs before dismiss, so the callback still receives a showing dialog.
                this.listener.onConfirm(this);
            }

            this.dismiss();
        }

    }

    public interface Callback {
        void onConfirm(Dialog dialog);
    }
}
