package com.valtavel.afinal.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form parameters of a FinalHttp post, sent url-encoded in the order they were put.
 */
public class AjaxParams {
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public void put(String key, String value) {
		params.put(key, value);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			append(sb, e.getKey(), e.getValue());
		}
		return sb.toString();
	}

	/** Adds one url-encoded pair to a form body; a null value is sent empty. */
	public static void append(StringBuilder form, String key, String value) {
		try {
			if (form.length() > 0) form.append('&');
			form.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
