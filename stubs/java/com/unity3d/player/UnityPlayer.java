/*
 * Stand-in for Unity's player, the host that loads the plug-in: it holds the current activity and logs each
 * message that the plug-in sends to a game object (tag "Unity": "object.method: message").
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	/**
	 * This stub only logs, whereas Unity delivers the message to the named object's method.
	 */
	public static void UnitySendMessage(String obj, String method, String msg) {
		Log.i("Unity", obj + "." + method + ": " + msg);
	}
}
