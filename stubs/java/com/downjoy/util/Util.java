// Stand-in for the Downjoy SDK's helpers (the SDK is not here).
package com.downjoy.util;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.downjoy.Downjoy;

public class Util {

	public static boolean isLogined(Context context) {
		return Downjoy.isLogined();
	}

	public static void alert(Context context, String text) {
		new AlertDialog.Builder(context).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
