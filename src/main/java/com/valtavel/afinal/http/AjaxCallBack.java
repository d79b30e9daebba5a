package com.valtavel.afinal.http;

/**
 * Result of a FinalHttp request; every method runs on the main thread.
 */
public class AjaxCallBack<T> {
	public void onStart() {
	}

	public void onSuccess(T t) {
	}

	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}

	/** Progress of a download: count bytes in all, current of them received. */
	public void onLoading(long count, long current) {
	}
}
