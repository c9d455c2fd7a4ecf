package com.velverel.plugin;

import android.app.Activity;
import android.os.Bundle;

import com.velverel.plugin.helper.MoYuLog;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the plugins by their getPluginFunc() key and joins them to the game: the game's C++ code
 * calls the static changeConfigs and sendCommand through JNI, and each answer goes back to it on
 * the game's thread through onPluginResultAsync.
 */
public class PluginUtils {
	private static final String TAG = "PluginUtils";
	private static PluginUtils instance = null;

	private Activity mainActivity = null;
	private Map<Integer, InterfacePlugin> plugins = new HashMap<Integer, InterfacePlugin>();

	public static PluginUtils getInstance() {
		if (instance == null)
			instance = new PluginUtils();
		return instance;
	}

	public Activity getMainActivity() {
		return mainActivity;
	}

	/**
	 * The activity is set first, because the plugins read it while they are created.
	 */
	public void init(Activity activity) {
		mainActivity = activity;
		plugins.clear();
		InterfacePlugin wallet = new PluginWallet();
		plugins.put(wallet.getPluginFunc(), wallet);
	}

	public void onLifeCycle(ActivityLifeCycle cycle, Bundle lifecycleInfo) {
		for (InterfacePlugin plugin : plugins.values())
			plugin.onLifeCycle(cycle, lifecycleInfo);
	}

	public static void changeConfigs(int pluginFunc, String json) {
		InterfacePlugin plugin = getInstance().plugins.get(pluginFunc);
		if (plugin != null)
			plugin.changeConfigs(toJson(json));
	}

	public static void sendCommand(int pluginFunc, int requestCode, int func, String json) {
		InterfacePlugin plugin = getInstance().plugins.get(pluginFunc);
		if (plugin != null)
			plugin.sendCommand(requestCode, func, toJson(json));
	}

	private static JSONObject toJson(String json) {
		try {
			return json == null ? null : new JSONObject(json);
		} catch (JSONException e) {
			MoYuLog.d(TAG, "toJson", e.getMessage());
			return null;
		}
	}

	public static void onPluginResultAsync(final int requestCode, final int code, final String result) {
		Cocos2dxHelper.runOnGLInnerThread(new Runnable() {
			@Override
			public void run() {
				nativeOnPluginResult(requestCode, code, result);
			}
		}, false);
	}

	private static native void nativeOnPluginResult(int requestCode, int code, String result);
}
