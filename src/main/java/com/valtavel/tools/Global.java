package com.valtavel.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * Shared helpers of the screens: messages and small checks.
 */
public class Global {
	/** The name of the app's folder on the phone's storage. */
	public static String APKNAME = "zhixiaobang";

	public static void MakeText(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void Message(Context context, String text) {
		new AlertDialog.Builder(context).setTitle("系统提示").setMessage(text).setPositiveButton("确定", null).show();
	}

	public static void ErrorMessage(Context context) {
		Message(context, "数据加载失败，请稍后重试!");
	}

	/** The QR code of the text, w by h pixels, black on white; null for an empty text. */
	public static Bitmap Create2DCode(String str, int w, int h) {
		// Whitespace-only text also counts as empty.
		if (isEmpty(str)) return null;
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		// Level H survives up to about 30% damage, so the logo covering the middle still scans.
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
		// A quiet zone of one module instead of the usual four.
		hints.put(EncodeHintType.MARGIN, 1);
		try {
			BitMatrix matrix = new QRCodeWriter().encode(str, BarcodeFormat.QR_CODE, w, h, hints);
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// Row-major: pixel (x, y) sits at y * w + x, e.g. (3, 2) in a 400-wide code is
					// 803.
					pixels[y * w + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
				}
			}
			return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** A 400 by 400 QR code of the url with the logo in its middle. */
	public static Bitmap cretaeBitmap(String url, Bitmap logo) {
		Bitmap code = Create2DCode(url, 400, 400);
		// Without a logo the plain code is returned; an empty url gives null.
		if (code == null || logo == null) return code;
		// A mutable copy, since a Canvas can only draw into a mutable bitmap.
		Bitmap out = code.copy(Bitmap.Config.ARGB_8888, true);
		Bitmap small = Bitmap.createScaledBitmap(logo, 80, 80, true);
		// 160 = (400 - 80) / 2, which centres the 80-pixel logo.
		new Canvas(out).drawBitmap(small, 160, 160, null);
		return out;
	}

	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static DisplayMetrics getDisplayMetrics(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}
}
