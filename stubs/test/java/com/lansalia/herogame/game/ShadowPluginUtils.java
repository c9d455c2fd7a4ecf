// Stand-in for the game's C++ side (not part of this project): a Robolectric shadow of the native
// method that hands each answer to C++. It records and prints what the game receives.
package com.lansalia.herogame.game;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.velverel.plugin.PluginUtils;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PluginUtils.class)
public class ShadowPluginUtils {
	/** What the game received, a line each: "answer <requestCode>: <code> <result>" or "event: ...". */
	public static final List<String> received = new ArrayList<>();

	@Implementation
	protected static void nativeOnPluginResult(int requestCode, int code, String result) {
		receive("answer " + requestCode + ": " + code + " " + result);
	}

	static synchronized void receive(String line) {
		received.add(line);
		System.out.println("game received " + line);
	}

	/**
	 * Runs the main looper until the game has received a line that starts with the prefix, for at
	 * most five seconds while HTTP runs in the background; returns that line, or null.
	 */
	public static String await(String prefix) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(getMainLooper()).idle();
			synchronized (ShadowPluginUtils.class) {
				for (String line : received) {
					if (line.startsWith(prefix))
						return line;
				}
			}
			Thread.sleep(25);
		}
		return null;
	}
}
