/*
 * Shows a confirm dialog with a title, a message, a submit button and an optional cancel button,
 * and reports the outcome as a string to the caller's listener. The constructor only stores its
 * values; onCreate binds them to the dialog_submit layout and wires the handlers. Each handler
 * sets isMiss before calling dismiss(), so the shared dismiss listener reports "dismiss" only when
 * the dialog closed some other way, such as the back key or an outside touch.
 */
package com.valtavel.module;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valtavel.app.R;

public class MyDialog extends Dialog {

    /**
     * Once either button sets this true, it stays true for this instance, so any later dismissal
     * of the same dialog reports nothing.
     */
    private Boolean isMiss = false;
    private OnCustomDialogListener customDialogListener;
    private String title;
    private boolean isTouchOutside = true;
    private String txtInfo;
    private boolean isCancel = false;

    public interface OnCustomDialogListener {
        public void back(String str);
    }

    /**
     * customDialogListener must be non-null, because every way of closing the dialog calls back()
     * on it.
     */
    public MyDialog(Context context, String title, String txtInfo, boolean isTouchOutside, boolean isCancel, OnCustomDialogListener customDialogListener) {
        super(context, R.style.dialog);
        this.isTouchOutside = isTouchOutside;
        this.customDialogListener = customDialogListener;
        this.title = title;
        this.txtInfo = txtInfo;
        this.isCancel = isCancel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_submit);
        // The back key cancels the dialog, which runs dismissListenerHander and reports "dismiss"
        // because isMiss is still false.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(this.title);
        TextView txt_msg = (TextView) findViewById(R.id.txt_msg);
        txt_msg.setText(txtInfo);
        Button btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(clickListenerHander);

        Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
        // When the cancel button is hidden it gets no listener, so "dismiss" comes only from the
        // back key, or from an outside touch when isTouchOutside is true.
        if(isCancel) {
            btn_cancel.setVisibility(View.VISIBLE);
            btn_cancel.setOnClickListener(cancelListenerHander);
        }else {
            btn_cancel.setVisibility(View.GONE);
        }
        setOnDismissListener(dismissListenerHander);
        // This runs last, so the constructor's isTouchOutside value replaces the earlier
        // setCanceledOnTouchOutside(true).
        setCanceledOnTouchOutside(isTouchOutside);
    }

    private android.view.View.OnClickListener clickListenerHander = new android.view.View.OnClickListener() {

        @Override
        public void onClick(android.view.View view) {
            // The flag is set first so that dismiss() below fires onDismiss without sending a
            // second callback after "submit".
            isMiss = true;
            customDialogListener.back("submit");
            dismiss();
        }
    };

    private android.view.View.OnClickListener cancelListenerHander = new android.view.View.OnClickListener() {

        @Override
        public void onClick(android.view.View view) {
            // Set before dismiss() like submit, so one tap reports exactly one "dismiss".
            isMiss = true;
            customDialogListener.back("dismiss");
            dismiss();
        }
    };


    private OnDismissListener dismissListenerHander = new OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            // Only report a dismiss when the submit button was not used
            if(!isMiss) {
                customDialogListener.back("dismiss");
            }
        }
    };

}
