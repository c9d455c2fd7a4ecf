package com.velverel.lib;

import android.app.Activity;
import android.os.Bundle;

import com.velverel.plugin.ActivityLifeCycle;
import com.velverel.plugin.PluginUtils;

/**
 * The game's launcher activity: it creates the plugins and hands its lifecycle on to them.
 */
public class VelverelActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PluginUtils.getInstance().init(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Resume, null);
	}

	/**
	 * Hands an event to the game's C++ code; call it on the game's thread.
	 */
	public static native void sendEvent(int type, int code, String info);
}
