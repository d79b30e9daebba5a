package com.valtavel.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Posts its parameters to the first URL off the main thread, with a progress dialog by mode
 * (0 loading, 1 submitting, 2 processing), and hands the parsed reply, or null, to the listener on
 * the main thread.
 */
public class ProgressTaskHttpPost extends AsyncTask<String, Integer, JSONObject> {
	private static final String[] MESSAGES = { "数据加载中，请稍后...", "数据提交中,请稍后...", "正在处理,请稍后..." };
	private final Context context;
	private final int mode;
	private ProgressDialog progressDialog;
	private List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
	private OnCompleteListener onCompleteListener;

	public interface OnCompleteListener {
		void onComplete(JSONObject jsonObject);
	}

	public ProgressTaskHttpPost(Context context, int mode) {
		this.context = context;
		this.mode = mode;
	}

	public void setOnCompleteListener(OnCompleteListener onCompleteListener) {
		this.onCompleteListener = onCompleteListener;
	}

	public void setParams(List<BasicNameValuePair> params) {
		this.params = params;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(context);
		// The mode is clamped to the messages: below 0 shows loading, above 2 shows processing.
		progressDialog.setMessage(MESSAGES[Math.max(0, Math.min(mode, MESSAGES.length - 1))]);
		// Cancelling hides only the dialog; the request still runs and the listener is still
		// called.
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	@Override
	protected JSONObject doInBackground(String... urls) {
		// Only the first URL is used.
		return MyHttp.HttpPostResponse(urls[0], params);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		// Checked because the user may already have cancelled it.
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// the screen that showed it has gone
			}
		}
		// Read only when the reply arrives, so a listener set after execute still gets it.
		if (onCompleteListener != null) {
			onCompleteListener.onComplete(result);
		}
	}
}
