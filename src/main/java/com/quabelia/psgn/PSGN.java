/*
 * Keeps the SDK's properties, the logged-in player and the current activity in static fields, and
 * routes actions and server requests through them. init reads the server URL from manifest
 * meta-data and sends the init request through getData. getData builds a JSON body from the stored
 * properties and the player id, POSTs it on one background thread, and posts the parsed answer
 * back to the main looper. doAction shows or hides the icon, sends purchase and restore requests
 * whose answers go to the billing interface, or else opens an alert dialog that reports its
 * opening and closing to the dialog handlers.
 */
package com.quabelia.psgn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quabelia.psgn.unityadapter.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The PSGN SDK: properties, login, the PSGN icon and screens, the launch action, billing and server requests.
 * Requests run one at a time on a background thread; every handler is called on the main thread.
 */
public class PSGN {

	/**
	 * getProperties hands out this same map. getData reads the secret key and platform id from it,
	 * init reads the icon setting, and placeIcon reads the gravity.
	 */
	private static final HashMap<String, String> _properties = new HashMap<String, String>();
	/**
	 * A single thread, so requests are sent one after another in the order getData queues them.
	 */
	private static final ExecutorService _requests = Executors.newSingleThreadExecutor();
	private static PSGNBillingInterface _billing;
	private static PSGNHandler _userChangeHandler;
	private static PSGNHandler _dialogOpenedHandler;
	private static PSGNHandler _dialogClosedHandler;
	private static Activity _activity;
	private static String _serverUrl;
	/**
	 * The player_data object from the last successful init answer. It is null before that, and
	 * playerId then yields null.
	 */
	private static JSONObject _player;
	/**
	 * Starts empty and is replaced, not merged, only by setGamePlayerData; no server answer writes
	 * it.
	 */
	private static JSONObject _gamePlayerData = new JSONObject();
	/**
	 * The launch screen and the queued action are set together by setLaunchIntent but cleared
	 * separately: the first by getAndClearLaunchScreen, the second by doQueuedLaunchAction.
	 */
	private static String _launchScreen;
	private static String _queuedAction;
	private static ImageView _icon;
	/**
	 * Remembers the last show or hide action, so incrementActivity can put the icon back on a new
	 * activity.
	 */
	private static boolean _iconShown;
	private static int _activityCount;

	/**
	 * A null value removes the key, so this method never stores null values. The context is not
	 * used.
	 */
	public static void setProperty(String key, String value, Context context) {
		if (value == null) {
			_properties.remove(key);
		} else {
			_properties.put(key, value);
		}
	}

	/**
	 * Returns the live map, so changes made through it affect later requests.
	 */
	public static HashMap<String, String> getProperties() {
		return _properties;
	}

	public static void setBilling(PSGNBillingInterface billing) {
		_billing = billing;
	}

	public static void setUserChangeHandler(PSGNHandler handler) {
		_userChangeHandler = handler;
	}

	public static void setDialogOpenedHandler(PSGNHandler handler) {
		_dialogOpenedHandler = handler;
	}

	public static void setDialogClosedHandler(PSGNHandler handler) {
		_dialogClosedHandler = handler;
	}

	/**
	 * Logs in at the server named by the manifest's meta-data SERVER_URL; the answer's player_data becomes the
	 * current player.
	 */
	public static void init(Activity activity, final PSGNHandler handler) {
		_activity = activity;
		try {
			// Any failure, such as metaData being null when the manifest has no meta-data, leaves
			// _serverUrl null.
			_serverUrl = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(PSGNConst.META_SERVER_URL);
		} catch (Exception e) {
			_serverUrl = null;
		}
		getData(PSGNConst.PSGN_INIT, new PSGNHandler() {
			public void onComplete(HashMap<String, Object> data) {
				// The old id is read before _player is replaced, so a change of player counts.
				// Example: oldId null and new id "42" are not equal, so the first login calls the
				// user-change handler.
				String oldId = playerId();
				_player = (JSONObject) data.get(PSGNConst.HASH_VALUES_PLAYER_DATA);
				// The caller's handler hears the answer before the user-change handler does and
				// before the icon is shown.
				handler.onComplete(data);
				if (!Objects.equals(oldId, playerId())) {
					_userChangeHandler.onComplete(data);
				}
				// The icon is shown only when the icon property equals the show value at the
				// moment the answer arrives.
				if (PSGNConst.PROPERTY_VALUE_ICON_SHOW.equals(_properties.get(PSGNConst.PROPERTY_ICON))) {
					doAction(PSGNConst.PSGN_SHOW_ICON);
				}
			}

			public void onFail(HashMap<String, Object> data) {
				// On failure both handlers hear it, and _player keeps its old value.
				handler.onFail(data);
				_userChangeHandler.onFail(data);
			}
		});
	}

	private static String playerId() {
		// optString yields "" when the record has no id, so a player without an id has id "".
		return _player == null ? null : _player.optString("id");
	}

	/**
	 * Takes the PSGN screen named by the intent's extra KEY_LAUNCH_SCREEN as the launch screen, and queues it.
	 */
	public static void setLaunchIntent(Intent intent, Context context) {
		// A missing extra leaves both fields as they were. The context is not used.
		String screen = intent.getStringExtra(PSGNConst.KEY_LAUNCH_SCREEN);
		if (screen != null) {
			_launchScreen = screen;
			_queuedAction = screen;
		}
	}

	public static void doQueuedLaunchAction() {
		// The field is cleared before the action runs, so each queued action runs at most once.
		String action = _queuedAction;
		_queuedAction = null;
		if (action != null) {
			doAction(action);
		}
	}

	/**
	 * When isLaunched is false, the screen stays queued until doQueuedLaunchAction is called.
	 */
	public static void doLaunchAction(boolean isLaunched, Activity activity) {
		_activity = activity;
		setLaunchIntent(activity.getIntent(), activity);
		if (isLaunched) {
			doQueuedLaunchAction();
		}
	}

	/**
	 * Returns the screen once; later calls return null until a new launch intent sets it again.
	 */
	public static String getAndClearLaunchScreen() {
		String screen = _launchScreen;
		_launchScreen = null;
		return screen;
	}

	public static void doAction(String action) {
		doAction(action, null, null);
	}

	public static void doAction(String action, HashMap<String, Object> data) {
		doAction(action, data, null);
	}

	/**
	 * Shows or hides the icon, buys or restores through the billing interface, or opens the PSGN screen of that
	 * name as a dialog.
	 */
	public static void doAction(final String action, HashMap<String, Object> data, String callbackName) {
		if (PSGNConst.PSGN_SHOW_ICON.equals(action) || PSGNConst.PSGN_HIDE_ICON.equals(action)) {
			_iconShown = PSGNConst.PSGN_SHOW_ICON.equals(action);
			placeIcon(_iconShown);
		} else if (PSGNConst.PSGN_PURCHASE.equals(action) || PSGNConst.PSGN_RESTORE.equals(action)) {
			// The caller's data is posted with the action name as the request type.
			getData(action, data, new PSGNHandler() {
				public void onComplete(HashMap<String, Object> answer) {
					// A restore always goes to onRestore whatever its status; a purchase goes to
					// onCancel only when status is "cancelled".
					if (PSGNConst.PSGN_RESTORE.equals(action)) {
						_billing.onRestore(answer);
					} else if ("cancelled".equals(answer.get(PSGNConst.KEY_STATUS))) {
						_billing.onCancel(answer);
					} else {
						_billing.onSuccess(answer);
					}
				}

				public void onFail(HashMap<String, Object> answer) {
					// Reached when the answer map carries an error key, for example after a
					// connection or parse failure.
					_billing.onFail(answer);
				}
			});
		} else {
			// Any other action name is treated as a screen. The same map instance goes to both
			// dialog handlers.
			final HashMap<String, Object> screen = new HashMap<String, Object>();
			screen.put("action", action);
			screen.put("data", data);
			screen.put("callback_name", callbackName);
			// Needs _activity, which is set by init, doLaunchAction or incrementActivity.
			AlertDialog dialog = new AlertDialog.Builder(_activity).setTitle(action).setPositiveButton(android.R.string.ok, null).create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				public void onShow(DialogInterface d) {
					_dialogOpenedHandler.onComplete(screen);
				}
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface d) {
					_dialogClosedHandler.onComplete(screen);
				}
			});
			dialog.show();
		}
	}

	// Takes the icon off the screen, then puts it on the current activity when show is true.
	private static void placeIcon(boolean show) {
		// The icon is detached first, so repeated shows don't stack icons; each show creates a new
		// ImageView.
		if (_icon != null && _icon.getParent() != null) {
			((ViewGroup) _icon.getParent()).removeView(_icon);
		}
		if (show) {
			int gravity = Gravity.TOP | Gravity.START;
			try {
				// Integer.parseInt throws NumberFormatException both for a missing (null) property
				// and for non-numeric text, so either case keeps the top-start gravity.
				gravity = Integer.parseInt(_properties.get(PSGNConst.PROPERTY_ICON_GRAVITY));
			} catch (NumberFormatException e) {
			}
			_icon = new ImageView(_activity);
			_icon.setImageResource(R.drawable.psgn_icon);
			_activity.addContentView(_icon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
		}
	}

	public static void incrementActivity(Activity activity) {
		_activity = activity;
		// Only the step from 0 to 1 re-places the icon, and only if the last icon action was show.
		// Example: with the icon shown, going 0→1 adds it to the new activity, while 1→2 does
		// nothing.
		if (++_activityCount == 1 && _iconShown) {
			placeIcon(true);
		}
	}

	public static void decrementActivity(Activity activity) {
		// At zero the icon is removed but _iconShown is kept, so the icon returns on the next
		// increment.
		if (--_activityCount == 0) {
			placeIcon(false);
		}
	}

	public static void getData(String type, PSGNHandler handler) {
		getData(type, null, handler);
	}

	/**
	 * POSTs the data, with the secret key, platform id and current player id, to the server as request type.
	 */
	public static void getData(final String type, HashMap<String, Object> data, final PSGNHandler handler) {
		// The body is built on the caller's thread, so it holds the player id and properties as
		// they are at call time.
		final JSONObject body = new JSONObject();
		try {
			body.put(PSGNConst.PROPERTY_SECRET_KEY, _properties.get(PSGNConst.PROPERTY_SECRET_KEY));
			body.put(PSGNConst.PROPERTY_PLATFORM_ID, _properties.get(PSGNConst.PROPERTY_PLATFORM_ID));
			body.put(PSGNConst.DATA_PLAYER_ID, playerId());
			if (data != null) {
				for (String key : data.keySet()) {
					// Caller keys are put after the fixed fields, so a key with the same name
					// replaces them. JSONObject.wrap converts maps and collections to JSON.
					body.put(key, JSONObject.wrap(data.get(key)));
				}
			}
		} catch (JSONException e) {
		}
		// The type is appended directly to the server URL with no separator added.
		final String url = _serverUrl + type;
		_requests.execute(new Runnable() {
			public void run() {
				final HashMap<String, Object> answer = new HashMap<String, Object>();
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setDoOutput(true);
					OutputStream out = connection.getOutputStream();
					out.write(body.toString().getBytes("UTF-8"));
					out.close();
					// The "\\A" delimiter makes the whole response stream one token.
					JSONObject json = new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
					for (Iterator<String> keys = json.keys(); keys.hasNext();) {
						String key = keys.next();
						// Only top-level keys are copied. Nested values stay JSONObject or
						// JSONArray, which is why init casts player_data.
						answer.put(key, json.get(key));
					}
				} catch (Exception e) {
					// Any exception becomes an error entry, including an HTTP error status raised
					// by getInputStream or a non-JSON body. A server answer with its own error key
					// also ends in onFail.
					answer.put(PSGNConst.KEY_ERROR, e.toString());
				}
				// Posted to the main looper, so every handler runs on the main thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						if (answer.containsKey(PSGNConst.KEY_ERROR)) {
							handler.onFail(answer);
						} else {
							handler.onComplete(answer);
						}
					}
				});
			}
		});
	}

	/**
	 * Keeps the data as the local copy and uploads it.
	 */
	public static void setGamePlayerData(JSONObject json) {
		// The local copy is replaced before the upload and the upload's result is ignored, so
		// getGamePlayerData returns the new data even if the upload fails.
		_gamePlayerData = json;
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put(PSGNConst.DATA_GAME_DATA, json);
		getData(PSGNConst.PSGN_SET_GAME_PLAYER_DATA, data, new PSGNHandler() {
			public void onComplete(HashMap<String, Object> answer) {
			}

			public void onFail(HashMap<String, Object> answer) {
			}
		});
	}

	public static JSONObject getGamePlayerData() {
		return _gamePlayerData;
	}

	/**
	 * The remote answer goes only to the handler and is not stored in _gamePlayerData.
	 */
	public static void getRemoteGamePlayerData(PSGNHandler handler) {
		getData(PSGNConst.PSGN_GET_GAME_PLAYER_DATA, handler);
	}

	public static void checkLicense(PSGNHandler handler) {
		getData(PSGNConst.PSGN_CHECK_LICENSE, handler);
	}

	public static boolean fbConnected() {
		// optString yields "" when the key is missing, so only a non-empty facebook_id counts.
		return _player != null && _player.optString("facebook_id").length() > 0;
	}
}
