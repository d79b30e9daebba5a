package com.valtavel.net;

import com.valtavel.afinal.FinalHttp;
import com.valtavel.afinal.http.AjaxParams;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MyHttp {
	/** Blocking post of the parameters; the parsed reply, or null when the request or the reply fails. */
	public static JSONObject HttpPostResponse(String url, List<BasicNameValuePair> params) {
		try {
			StringBuilder body = new StringBuilder();
			for (BasicNameValuePair p : params) {
				AjaxParams.append(body, p.getName(), p.getValue());
			}
			return new JSONObject(FinalHttp.postForm(url, body.toString()));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
