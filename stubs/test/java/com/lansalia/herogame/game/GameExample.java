// The README's run example: it starts the game's activity under Robolectric and plays the game's
// part through PluginUtils as the C++ code would. Not part of the test run.
package com.lansalia.herogame.game;

import static com.lansalia.herogame.game.ShadowPluginUtils.await;

import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.PluginUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameExample {
	@Test
	public void play() throws Exception {
		PayServer server = new PayServer();
		Robolectric.buildActivity(VelverelActivity.class).create().start().resume();

		PluginUtils.sendCommand(9, 1, 3, "{}");
		await("answer 1:");
		PluginUtils.changeConfigs(9, "{\"secret\":\"example-secret\",\"clientId\":1"
				+ ",\"verifyUrl\":\"" + server.url("verify") + "\",\"generateUrl\":\"" + server.url("generate") + "\""
				+ ",\"products\":[\"gem0\",\"gem1\",\"card0\"],\"productNames\":[\"Gems\",\"Big gems\"]}");
		PluginUtils.sendCommand(9, 2, 3, "{}");
		await("answer 2:");
		PluginUtils.sendCommand(9, 3, 0, "{\"product\":\"gem1\",\"uid\":\"player1\"}");
		await("answer 3:");
		PluginUtils.sendCommand(9, 4, 0, "{\"product\":\"gem9\",\"uid\":\"player1\"}");
		await("answer 4:");
		PluginUtils.sendCommand(9, 5, 0, "{\"uid\":\"player1\"}");
		await("answer 5:");
		server.stop();
	}
}
