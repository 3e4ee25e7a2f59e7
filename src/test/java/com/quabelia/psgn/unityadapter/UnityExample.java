package com.quabelia.psgn.unityadapter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.quabelia.psgn.server.PSGNServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The example: does Unity's part, and no more. It starts the PSGN server stand-in, makes an activity under
 * Robolectric, creates the adapter as a game does, calls a few of its methods and prints what comes back.
 * Not a test (surefire's default includes skip it): mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		PSGNServer.start();
		// Set before the adapter is built, as Unity would have it.
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityAdapter unity = new UnityAdapter("Game");
		unity.getCurrentPlayerData("me");
		unity.getFriendsData("friends");
		unity.getLeaderboardsData(1, "board");
		unity.checkLicense("licence");
		unity.getServerExpansions("levels", false);
		// Idles the main looper 50 times, 20 ms apart (about one second), so posted callbacks run
		// and log before the test ends.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
