package com.cynorix.blecarnew.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small settings kept in their own preferences file, such as the "language" code.
 */
public class ShareParam {
	private static final String FILE_NAME = "share_param";

	public static int getIntParam(Context context, String key) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getInt(key, 0);
	}

	public static void putIntParam(Context context, String key, int value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
		editor.putInt(key, value);
		editor.commit();
	}
}
