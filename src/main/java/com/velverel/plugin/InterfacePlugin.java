package com.velverel.plugin;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * A plugin that the game addresses through PluginUtils by its getPluginFunc() key.
 */
public interface InterfacePlugin {
	int getPluginFunc();

	void setDebugMode(boolean isDebug);

	void changeConfigs(JSONObject args);

	/**
	 * Answers later through PluginUtils.onPluginResultAsync with the same request code.
	 */
	void sendCommand(int requestCode, int func, JSONObject params);

	void onLifeCycle(ActivityLifeCycle cycle, Bundle lifecycleInfo);

	void onActivityResult(int requestCode, int responseCode, Intent data);

	String getPluginInfo();
}
