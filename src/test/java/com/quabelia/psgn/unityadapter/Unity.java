package com.quabelia.psgn.unityadapter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.quabelia.psgn.server.PSGNServer;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part for the tests, as the example does: the server stand-in, an activity, the adapter, and the
 * messages that come back.
 */
class Unity {
	/**
	 * Index of the first log not yet taken, so each await returns a later message than the last
	 * one.
	 */
	private static int _next;

	static UnityAdapter start(Intent intent) throws Exception {
		PSGNServer.start();
		_next = 0;
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class, intent).setup().get();
		return new UnityAdapter("Game");
	}

	static UnityAdapter login() throws Exception {
		UnityAdapter unity = start(null);
		await("onInit");
		return unity;
	}

	/** Waits for the next message to that method, and returns its text ("msgId taskId"). */
	static String await(String method) throws InterruptedException {
		// 500 tries of 10 ms wait up to about 5 seconds.
		for (int tries = 0; tries < 500; tries++) {
			// Runs what was posted to the main looper, where every handler is called.
			shadowOf(Looper.getMainLooper()).idle();
			List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
			for (int i = _next; i < logs.size(); i++) {
				if (logs.get(i).msg.startsWith("Game." + method + ": ")) {
					_next = i + 1;
					// Skips "Game." + method + ": ", which is method length plus 7 characters.
					return logs.get(i).msg.substring(method.length() + 7);
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no message " + method);
	}

	/** Waits for the next message to that method, and returns its message id. */
	static long id(String method) throws InterruptedException {
		// The first word of the message text.
		return Long.parseLong(await(method).split(" ")[0]);
	}
}
