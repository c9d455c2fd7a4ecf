// Stand-in for the game's C++ side (not part of this project): a Robolectric shadow of the native
// method that hands an event to C++. It records and prints the event with the game's answers.
package com.lansalia.herogame.game;

import com.velverel.lib.VelverelActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(VelverelActivity.class)
public class ShadowVelverelActivity extends ShadowActivity {
	@Implementation
	protected static void sendEvent(int type, int code, String info) {
		ShadowPluginUtils.receive("event: " + type + " " + code + " " + info);
	}
}
