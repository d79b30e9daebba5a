/*
 * Callback interface that receives count, current and mbLoading progress values.
 */
package com.valtavel.afinal.http.entityhandler;

/**
 * HttpRequest返回值进度监听
 */
public interface EntityCallBack {
	public void callBack(long count, long current, boolean mbLoading);
}
