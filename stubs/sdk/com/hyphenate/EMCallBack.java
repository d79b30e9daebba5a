// Stand-in for the chat SDK's callback type (the real SDK cannot be had from a registry).
package com.hyphenate;

public interface EMCallBack {
	void onSuccess();

	void onProgress(int progress, String status);

	void onError(int code, String message);
}
