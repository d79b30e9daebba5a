/*
 * Confirmation dialog that reports exactly one answer through its listener, at the moment it
 * closes. The submit button sets the answer to "del" and then dismisses. The cancel button, a back
 * press or a touch outside dismiss it with the default "cancel". The dismiss listener is the only
 * place the answer is delivered.
 */
package com.valtavel.layout;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valtavel.app.R;

/**
 * Asks whether to delete: hands back "del", or "cancel" when the dialog closes any other way.
 */
public class DeleteDialog extends Dialog {
	private final String title, info;
	private final OnCustomDialogListener customDialogListener;
	/**
	 * Only the submit button changes this, so every other way of closing reports cancel.
	 */
	private String answer = "cancel";

	public interface OnCustomDialogListener {
		void back(String types);
	}

	public DeleteDialog(Context context, String title, String info, OnCustomDialogListener customDialogListener) {
		super(context, R.style.dialog);
		this.title = title;
		this.info = info;
		this.customDialogListener = customDialogListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_delete);
		setCanceledOnTouchOutside(true);
		((TextView) findViewById(R.id.title)).setText(title);
		((TextView) findViewById(R.id.txt_msg)).setText(info);
		findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Must be set before dismiss(), because dismissing runs the listener that reads
				// it.
				answer = "del";
				dismiss();
			}
		});
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				customDialogListener.back(answer);
			}
		});
	}
}
