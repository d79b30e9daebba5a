/*
 * Dialog with camera, album and cancel buttons. Camera and album dismiss it and then report
 * "camera" or "photo" to the listener. Cancel, a back press or a touch outside close it without
 * any callback.
 */
package com.valtavel.tools;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.valtavel.app.R;

/**
 * Asks where a picture comes from: hands back "camera" or "photo" (the album).
 */
public class CameraDialog extends Dialog {
	private final OnCustomDialogListener customDialogListener;

	public interface OnCustomDialogListener {
		void back(String types);
	}

	public CameraDialog(Context context, OnCustomDialogListener customDialogListener) {
		super(context, R.style.dialog);
		this.customDialogListener = customDialogListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_camera);
		setCanceledOnTouchOutside(true);
		findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dismissed before the listener runs, so the listener always sees the dialog
				// already closing.
				dismiss();
				customDialogListener.back("camera");
			}
		});
		findViewById(R.id.btn_photo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				customDialogListener.back("photo");
			}
		});
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
