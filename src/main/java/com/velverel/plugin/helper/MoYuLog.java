/*
 * Writes one debug line to the Android log as the func, then ": ", then the msg.
 */
package com.velverel.plugin.helper;

import android.util.Log;

public class MoYuLog {
	public static void d(String tag, String func, String msg) {
		Log.d(tag, func + ": " + msg);
	}
}
