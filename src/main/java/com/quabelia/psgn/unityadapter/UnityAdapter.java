/*
 * Connects a Unity game to the PSGN library on Android. The constructor registers the adapter as
 * PSGN's billing listener, copies manifest meta-data into PSGN properties, hooks the user and
 * dialog handlers and then starts init. Public methods are called from the game and mostly forward
 * to PSGN or ExpansionUtils; answers come back later through UnitySendMessage to one named game
 * object. UnitySendMessage carries only a string, so each result object is stored in a shared map
 * under a rising numeric id, and the message carries that id plus an optional task id. The game
 * then reads the payload through the getResult and getReceived accessors and frees it with
 * clearResult, while server expansions seen in callbacks are cached for findExpansion.
 */
package com.quabelia.psgn.unityadapter;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;

import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.PSGNBillingInterface;
import com.quabelia.psgn.PSGNConst;
import com.quabelia.psgn.PSGNHandler;
import com.quabelia.psgn.expansion.ExpansionReceiver;
import com.quabelia.psgn.expansion.ExpansionUtils;
import com.quabelia.psgn.expansion.PSGNExpansion;
import com.quabelia.psgn.expansion.URLDownloader;
import com.quabelia.psgn.expansion.Usage;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityAdapter implements PSGNBillingInterface {
	
	/**
	 * Tag for the debug lines written through LogD.
	 */
	static final  String TAG = "QuabeLiaAndroidCallbacks";

	/**
	 * Starts true, so the DEBUG lookup inside the constructor is itself logged; the constructor
	 * then sets it from that value, and LogD checks it.
	 */
	private boolean _verbose = true;
	/**
	 * Name of the Unity game object that receives every UnitySendMessage call made here.
	 */
	private String  _callbackObjName;
	/**
	 * Last id handed out by storeResult, so the first stored result gets 1; it is only changed
	 * while _messageLock is held.
	 */
	private int _messageCounter = 0;
	/**
	 * Makes the increment and the map insert one step, so two callbacks arriving at once can never
	 * get the same id.
	 */
	private final Object _messageLock = new Object();
	/**
	 * Results waiting for the game to fetch them, keyed by message id; only clearResult removes
	 * entries.
	 */
	private final ConcurrentHashMap<Long, Object> _resultMap = new ConcurrentHashMap<Long, Object>();
	/**
	 * Expansions reported by the server, at most one per expansion id, kept by
	 * UpdateKnownServerExpansions and searched by findExpansion.
	 */
	private ArrayList<PSGNExpansion> _knownServerExpansions = new ArrayList<PSGNExpansion>();
	
	/**
	 * gobject is the Unity object name used for all callbacks; billing, properties and handlers
	 * are set up before PSGN.init is called at the end.
	 */
	public UnityAdapter(String gobject) {
		_callbackObjName = gobject;
		PSGN.setBilling(this);

	    String value = getMetaData("DEBUG");
	    // Only the exact text "1" turns on verbose mode; a missing key gives "" and so false, and
	    // equals is safe because getMetaData never returns null.
	    _verbose = value.equals("1");
	    if (_verbose) {
	        // In debug mode the raw DEBUG value, the platform id and test mode "1" are passed on;
	        // otherwise test mode is cleared by setting it to null.
	        PSGN.setProperty("GXDEBUG", value, UnityPlayer.currentActivity);
	        PSGN.setProperty("platform_id", getMetaData("PLATFORM_ID"), UnityPlayer.currentActivity);
	        PSGN.setProperty(PSGNConst.PROPERTY_TEST_MODE, "1", UnityPlayer.currentActivity);
	    }
	    else {
	        PSGN.setProperty(PSGNConst.PROPERTY_TEST_MODE, null, UnityPlayer.currentActivity);
	    }
	    // These four properties are set in both modes; a missing meta-data key is passed on as "".
	    PSGN.setProperty(PSGNConst.PROPERTY_PLAY_MARKET_PUB_KEY,    getMetaData("MARKET_PUB_KEY"), UnityPlayer.currentActivity);
	    PSGN.setProperty(PSGNConst.PROPERTY_ICON_GRAVITY,      getMetaData("GRAVITY"), UnityPlayer.currentActivity);
	    PSGN.setProperty(PSGNConst.PROPERTY_ICON,              PSGNConst.PROPERTY_VALUE_ICON_SHOW, UnityPlayer.currentActivity);
   		PSGN.setProperty(PSGNConst.PROPERTY_SECRET_KEY,        getMetaData("SECRET_KEY"), UnityPlayer.currentActivity);
	    
   		// Handlers set here report with no task id, so the game receives messages such as "4 "
   		// with an empty task part.
   		PSGN.setUserChangeHandler(new PSGNHandler() {
            public void onComplete(HashMap<String, Object> data) {
                reportResult("onUserChanged", data);
            }
    
            public void onFail(HashMap<String, Object> data) {
                reportResult("onUserChangedError", data);
            }
        });

        PSGN.setDialogClosedHandler(new PSGNHandler() {
            public void onComplete(HashMap<String, Object> data) {
                reportResult("onDialogClosed", data);
            }

            public void onFail(HashMap<String, Object> data) {
                reportResult("onDialogClosedError", data);
            }
        });

        PSGN.setDialogOpenedHandler(new PSGNHandler() {
            public void onComplete(HashMap<String, Object> data) {
                reportResult("onDialogOpened", data);
            }

            public void onFail(HashMap<String, Object> data) {
                reportResult("onDialogOpenedError", data);
            }
        });

        // Hands PSGN the intent that started the current activity before init begins.
        PSGN.setLaunchIntent(UnityPlayer.currentActivity.getIntent(), UnityPlayer.currentActivity);

        PSGN.init(UnityPlayer.currentActivity, new PSGNHandler() {
            public void onComplete(HashMap<String, Object> data) {
                // onInit is sent before the queued launch action runs, so the game hears about
                // init first.
                reportResult("onInit",data);
                PSGN.doQueuedLaunchAction();
            }
    
            public void onFail(HashMap<String, Object> data) {
                reportResult("onInitError",data);
            }
        });
    }

	/**
	 * Writes a debug line only when _verbose is true.
	 */
	private void LogD(String tag, String message) {
	    if(_verbose){
	        Log.d(tag, message);   
	    }
	}

	/**
	 * Reads the application meta-data entry "com.quabelia.psgn." + key as text, for example DEBUG
	 * becomes "com.quabelia.psgn.DEBUG". A missing key or any lookup error gives "", never null,
	 * so callers can call equals on the result.
	 */
	private String getMetaData(String key) {
	    key = "com.quabelia.psgn." + key;
	    try {
	        // ApplicationInfo.metaData is null when the manifest has no meta-data; the containsKey
	        // call then throws and the catch below returns "".
	        Bundle bundle = UnityPlayer.currentActivity.getPackageManager().getApplicationInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_META_DATA).metaData;
	        if (bundle.containsKey(key)) {
	            // Concatenation turns any stored type into text, so an integer 1 in the manifest
	            // becomes "1".
	            String value = "" + bundle.get(key);
	            this.LogD(TAG, "Loaded key [" + key + "] = " + value);
	            return value; 
	        }
	    }
	    catch (Exception e) {
	    	this.LogD(TAG, "Failed to get [" + key + "]:\n" + key);
	    }
	    return "";
    }
	
	public void showIcon(final boolean isVisible){
		// The PSGN call is posted to the activity's UI thread; true shows the icon and false hides
		// it.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				PSGN.doAction(isVisible ? PSGNConst.PSGN_SHOW_ICON : PSGNConst.PSGN_HIDE_ICON);
			}
		});
	}

    public void logProperties(){
        // Writes PSGN's properties to the log on every call, whatever _verbose is.
        Log.d("Get Properties", PSGN.getProperties().toString());
    }

	public void doLaunchAction(boolean isLaunched){
        PSGN.doLaunchAction(isLaunched, UnityPlayer.currentActivity);
	}

    public void getAndClearLaunchAction(final String taskId){
        // The launch screen is read and cleared in one call, then sent under the key
        // "getLaunchScreen" with the caller's taskId.
        String launchScreen = PSGN.getAndClearLaunchScreen();
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("getLaunchScreen", launchScreen);
        reportResult("OnLaunchScreen", data, taskId);
    }

    public String getProperties(){
        return PSGN.getProperties().toString();
    }

	/**
	 * Returns true as soon as the action is posted to the UI thread, not the outcome of the
	 * action; the overloads below add request data and a callback name.
	 */
	public boolean doAction(final String action){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				PSGN.doAction(action);
			}
		});
		return true;
	}
	
	public boolean doAction(final String action, final HashMap<String, Object> data){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				PSGN.doAction(action, data);
			}
		});
		return true;
	}
	
	public boolean doAction(final String action, final HashMap<String, Object> data, final String callbackName){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				PSGN.doAction(action, data, callbackName);
			}
		});
		return true;
	}
	
    public void onResume() {
        // Raises PSGN's activity count; onPause lowers it, so the two calls are meant to come in
        // matching pairs from the game's lifecycle.
        PSGN.incrementActivity(UnityPlayer.currentActivity);
    }

    public void onPause() {
        PSGN.decrementActivity(UnityPlayer.currentActivity);
    }

    public void getLeaderboardsData(int leaderboardId, final String taskId) {
    	HashMap<String, Object> data = new HashMap<String, Object>();
        // The numeric leaderboard id goes into the request map under PSGN's leaderboard id key.
        data.put(PSGNConst.HASH_VALUES_LEADERBOARD_ID, leaderboardId);
        
        PSGN.getData(PSGNConst.PSGN_GET_LEADERBOARD_DATA, data, new PSGNHandler() {
            public void onComplete(HashMap<String, Object> data) {
            	// The leaderboard value is turned into text and parsed again; if the key is
            	// missing, resultObj is null, toString throws, and the catch sends the error event
            	// with the original data.
            	Object resultObj = data.get(PSGNConst.HASH_VALUES_LEADERBOARDS);
            	try {
            		// A failure while parsing is printed and reported as onLeaderboardsDataError.
            		JSONObject json = new JSONObject(resultObj.toString());
                    reportResult("onLeaderboardsData", json, taskId);
            	} catch (Exception e) {
            		e.printStackTrace();
            		reportResult("onLeaderboardsDataError", data, taskId);
            	}
            }

            public void onFail(HashMap<String, Object> data) {
                reportResult("onLeaderboardsDataError", data,taskId);
            }
        });
    }
    
    public void getInAppProductsData(final String taskId) {
        PSGN.getData(PSGNConst.PSGN_GET_IAP_DETAILS, new PSGNHandler() {
            public void onComplete(HashMap<String, Object> data) {
            	Object resultObj = data.get(PSGNConst.HASH_VALUES_IAP_DETAILS);
            	try {
            		// Turns the product array into one object keyed by each product's "id"; for
            		// example [{"id":"gold"}] becomes {"gold":{"id":"gold"}}, a later duplicate id
            		// replaces an earlier one, and a non-object entry makes obj null and ends in
            		// onInAppProductsError.
            		JSONArray jsonArr = new JSONArray(resultObj.toString());
            		JSONObject json = new JSONObject();
            		for (int i=0;i<jsonArr.length();i++){
            			JSONObject obj = jsonArr.optJSONObject(i);
            			json.put(obj.optString("id"), obj);
            		}

                    reportResult("onInAppProducts", json, taskId);
            	} catch (Exception e) {
            		e.printStackTrace();
            		reportResult("onInAppProductsError", data, taskId);
            	}
            }

            public void onFail(HashMap<String, Object> data) {
                reportResult("onInAppProductsError", data, taskId);
            }
        });
    }

    public void getCurrentPlayerData(final String taskId) {
    	PSGN.getData(PSGNConst.PSGN_PLAYER, new PSGNHandler() {
            public void onComplete(HashMap<String, Object> data) {
            	// If the player data key is missing, json is null, nothing is stored and the
            	// message carries id -1.
            	JSONObject json = (JSONObject)data.get(PSGNConst.HASH_VALUES_PLAYER_DATA);
                reportResult("onCurrentPlayerData", json, taskId);
            }

            public void onFail(HashMap<String, Object> data) {
                reportResult("onCurrentPlayerDataError", data, taskId);
            }
        });
    }
    
    public void getFriendsData(final String taskId) {
    	PSGN.getData(PSGNConst.PSGN_FRIENDS, new PSGNHandler() {
            public void onComplete(HashMap<String, Object> data) {
            	// Same shape as the player lookup: a missing friend data key leads to message id
            	// -1.
            	JSONObject json = (JSONObject)data.get(PSGNConst.HASH_VALUES_FRIEND_DATA);
                reportResult("onFriendsData", json, taskId);
            }

            public void onFail(HashMap<String, Object> data) {
                reportResult("onFriendsDataError", data, taskId);
            }
        });
    }
    
    public void getPlayerData(String playerId, final String taskId) {
    	HashMap<String, Object> data = new HashMap<String, Object>();
        // Asks for another player by id and reads the answer from the same player data key as
        // getCurrentPlayerData.
        data.put(PSGNConst.DATA_PLAYER_ID, playerId);
    	
    	PSGN.getData(PSGNConst.PSGN_PLAYER, data, new PSGNHandler() {
            public void onComplete(HashMap<String, Object> data) {
            	JSONObject json = (JSONObject)data.get(PSGNConst.HASH_VALUES_PLAYER_DATA);
                reportResult("onPlayerData", json, taskId);
            }

            public void onFail(HashMap<String, Object> data) {
                reportResult("onPlayerDataError", data, taskId);
            }
        });
    }

    public void getData(String dataType, final String taskId) {
        PSGN.getData(dataType, new PSGNHandler() {
            public void onComplete(HashMap<String, Object> data) {
                // The generic getData overloads pass PSGN's whole answer map on, with no key
                // picked out.
                reportResult("onData", data, taskId);
            }
    
            public void onFail(HashMap<String, Object> data) {
                reportResult("onDataError", data, taskId);
            }
        });
    }
    
    public void getData(String dataType, HashMap<String, Object> data, final String taskId) {
        PSGN.getData(dataType, data, new PSGNHandler() {
            public void onComplete(HashMap<String, Object> data) {
                reportResult("onData", data, taskId);
            }
    
            public void onFail(HashMap<String, Object> data) {
                reportResult("onDataError", data, taskId);
            }
        });
    }
    
    public boolean setGamePlayerData(String jsonStr){
    	try {
			// Input that is not valid JSON is swallowed and gives false, and PSGN is not called in
			// that case.
			JSONObject json = new JSONObject(jsonStr);
			PSGN.setGamePlayerData(json);
			return true;
		} catch (JSONException e) {
		}
		return false;
    }
    
    public String getGamePlayerData(){
    	// Returns PSGN's stored game player data as JSON text.
    	return PSGN.getGamePlayerData().toString();
    }
    
    public void getRemoteGamePlayerData(final String taskId){
    	PSGN.getRemoteGamePlayerData(new PSGNHandler() {
    		@Override
    		public void onComplete(HashMap<String, Object> data) {
    			// The remote copy is read from the same player data key and sent as JSON, so the
    			// game reads it with getResultJson.
    			JSONObject json = (JSONObject)data.get(PSGNConst.HASH_VALUES_PLAYER_DATA);
    			reportResult("onRemoteGamePlayerData", json, taskId);
    		}
    		
    		@Override
    		public void onFail(HashMap<String, Object> data) {
    			reportResult("onRemoteGamePlayerDataError", data, taskId);
    		}
    	});
    }

    public void checkLicense(final String taskId){
        // The license result comes back as onLicensePass or onLicenseError, carrying the caller's
        // taskId.
        PSGN.checkLicense(new PSGNHandler() {
            public void onComplete(HashMap<String, Object> data) {
                reportResult("onLicensePass", data, taskId);
            }

            public void onFail(HashMap<String, Object> data) {
                reportResult("onLicenseError", data, taskId);
            }
        });
    }

    public void getSubscriptions(){
        // Uses a literal action name and an empty request map, and reports with no task id.
        PSGN.getData("PSGN_GET_SUBSCRIPTIONS", new HashMap<String, Object>(), new PSGNHandler() {
            public void onComplete(HashMap<String, Object> data) {
                reportResult("onSubscriptions", data);
            }
            public void onFail(HashMap<String, Object> data) {
                reportResult("onSubscriptionsError", data);
            }
        });
    }

	/**
	 * The billing callbacks below are invoked by PSGN because the constructor registered this
	 * adapter; each forwards the map with no task id.
	 */
	public void onCancel(HashMap<String, Object> data) {
		reportResult("onBillingCancel", data);
		
	}

	public void onFail(HashMap<String, Object> data) {
		reportResult("onBillingError", data);
		
	}

	public void onRestore(HashMap<String, Object> data) {
		reportResult("onBillingRestore", data);
		
	}

	public void onSuccess(HashMap<String, Object> data) {
		reportResult("onBillingSuccess", data);
	}
	
	/**
	 * Returns PSGN's current connection state directly, with no callback.
	 */
	public boolean isFacebookConnected(){
		return PSGN.fbConnected();
	}

//region expansion methods
	public PSGNExpansion findExpansion(String expansionId){
		// A non-numeric id makes parseInt throw NumberFormatException before any lookup.
		int intId = Integer.parseInt(expansionId);
		// Looks the expansion up with downloading turned off; the receiver is only used for
		// progress messages.
		PSGNExpansion exp = ExpansionUtils.getExpansion(UnityPlayer.currentActivity, intId, false, new ExpansionReceiver(){
			
			@Override
			public void onProgress(long loaded, long total) {
				// A total of zero or less is reported as a finished download "0 true"; otherwise
				// the message is "0 loaded total", with 0 in place of an expansion id.
				if (total <= 0){
		    		UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionDownloaded", "0 true");
				} else {
		    		UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionProgress", "0 " + loaded + " "+ total);
				}
			}
			
			@Override
			public void receiveExpansions(PSGNExpansion[] localExpansions) {
			}
			@Override
			public void cantReceiveExpansions() {
			}
		});
		// A result from ExpansionUtils wins; the cache is searched only when it returns null.
		if (exp != null) return exp;
		
		if (_knownServerExpansions != null){
			int i = 0;
			while(i<_knownServerExpansions.size()){
				PSGNExpansion kexp = _knownServerExpansions.get(i);
				if (kexp.getExpansionID()  == intId) return kexp;
				i++;
			}
		}
		return null;
	}

	public int getReceivedExpansionsCount(long msgId){
		// Gives the length of the expansion array stored under msgId, or 0 when the id is unknown
		// or holds another kind of result; the game pairs it with getReceivedExpansion.
		if (_resultMap.containsKey(msgId)){
			Object obj = _resultMap.get(msgId);
			if (obj != null && obj instanceof PSGNExpansion[]){
				PSGNExpansion[] expArr = (PSGNExpansion[]) obj;
				if (expArr != null){
					return expArr.length;
				}
			}
		}
		return 0;
	}
	public PSGNExpansion getReceivedExpansion(long msgId, int index){
		if (_resultMap.containsKey(msgId)){
			Object obj = _resultMap.get(msgId);
			if (obj != null && obj instanceof PSGNExpansion[]){
				PSGNExpansion[] expArr = (PSGNExpansion[]) obj;
				// An index at or past the array length gives null, as does an id with no expansion
				// array.
				if (expArr != null && expArr.length > index){
					return expArr[index];
				}
			}
		}
		return null;
	}
	public void getServerExpansions(String region, boolean updatedOnly){
		ExpansionUtils.getServerExpansions(UnityPlayer.currentActivity, region, updatedOnly, new ExpansionReceiver(){			
			@Override
			public void receiveExpansions(PSGNExpansion[] expansions) {
				// The cache is updated before the array is stored and the message sent, so
				// findExpansion already sees these entries when the game reacts.
				UpdateKnownServerExpansions(expansions);
				long msgId = storeResult(expansions);
	    		// The message carries only the id, with no task id part.
	    		UnityPlayer.UnitySendMessage(_callbackObjName, "onServerExpansions", msgId+"");
			}
			@Override
			public void cantReceiveExpansions() {
	    		UnityPlayer.UnitySendMessage(_callbackObjName, "onServerExpansionsError", "");
			}
			@Override
			public void onProgress(long loaded, long total) {
				if (total <= 0){
		    		UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionDownloaded", "0 true");
				} else {
		    		UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionProgress", "0 " + loaded + " "+ total);
				}
			}
		});
	}

	public long getLocalExpansions(String region, boolean updatedOnly){
		// Runs without a callback; the array is stored and its id returned at once, or -1 if
		// ExpansionUtils returns null.
		PSGNExpansion[] expArr = ExpansionUtils.getLocalExpansions(UnityPlayer.currentActivity, region, updatedOnly);
		return storeResult(expArr);
	}

	public PSGNExpansion getLocalExpansion(String expName, String region, int fileVersion){
		// Passes the lookup straight to ExpansionUtils and returns its result unchanged.
		return ExpansionUtils.getLocalExpansion(UnityPlayer.currentActivity, expName, region, fileVersion);
	}

	public PSGNExpansion getExpansion(int expId, boolean downloadIfNeeded)
	{
		// Returns ExpansionUtils' immediate result; anything found or downloaded later arrives as
		// onExpansion with a stored-array id.
		return ExpansionUtils.getExpansion(UnityPlayer.currentActivity, expId, downloadIfNeeded, new ExpansionReceiver(){
			
			@Override
			public void receiveExpansions(PSGNExpansion[] expansions) {
				UpdateKnownServerExpansions(expansions);
				long msgId = storeResult(expansions);
				UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansion", msgId+"");
			}
			
			@Override
			public void cantReceiveExpansions() {
	    		UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionError", "");
			}

			@Override
			public void onProgress(long loaded, long total) {
				if (total <= 0){
		    		UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionDownloaded", "0 true");
				} else {
		    		UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionProgress", "0 " + loaded + " "+ total);
				}
			}
		});
	}
	public PSGNExpansion getExpansion(String expansionName, String region, boolean downloadIfNeeded){
		// This name-based overload has no receiver, so it sends no messages to the game.
		return ExpansionUtils.getExpansion(UnityPlayer.currentActivity, expansionName, region, downloadIfNeeded);
	}
	public PSGNExpansion downloadToDefaultLocation(String expansionName, String region, int fileVersion, boolean overwriteIfNeeded, boolean unpackToDefaultLocation)
	{
		// Downloads by name, region and file version; the flags choose overwriting and unpacking
		// to the default location, and results come back as onExpansion.
		return ExpansionUtils.getExpansion(UnityPlayer.currentActivity, expansionName, region, fileVersion, overwriteIfNeeded, unpackToDefaultLocation, new ExpansionReceiver(){
			
			@Override
			public void receiveExpansions(PSGNExpansion[] expansions) {
				UpdateKnownServerExpansions(expansions);
				long msgId = storeResult(expansions);
				UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansion", msgId+"");
			}
			
			@Override
			public void cantReceiveExpansions() {
	    		UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionError", "");
			}

			@Override
			public void onProgress(long loaded, long total) {
				if (total <= 0){
		    		UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionDownloaded", "0 true");
				} else {
		    		UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionProgress", "0 " + loaded + " "+ total);
				}
			}
		});
	}
	public PSGNExpansion getExpansion(String expansionName, String region, int fileVersion, boolean downloadIfNeeded)
	{
		// Same as downloadToDefaultLocation, but passes false for unpacking to the default
		// location.
		return ExpansionUtils.getExpansion(UnityPlayer.currentActivity, expansionName, region, fileVersion, downloadIfNeeded, false, new ExpansionReceiver(){
			
			@Override
			public void receiveExpansions(PSGNExpansion[] expansions) {
				UpdateKnownServerExpansions(expansions);
				long msgId = storeResult(expansions);
				UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansion", msgId+"");
			}
			
			@Override
			public void cantReceiveExpansions() {
	    		UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionError", "");
			}

			@Override
			public void onProgress(long loaded, long total) {
				if (total <= 0){
		    		UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionDownloaded", "0 true");
				} else {
		    		UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionProgress", "0 " + loaded + " "+ total);
				}
			}
		});
	}
	public boolean deleteExpansion(PSGNExpansion expansion)
	{
		// Returns what ExpansionUtils reports for the delete.
		return ExpansionUtils.deleteExpansion(expansion);
	}
	public void getExpansionsToUpdate(String[] regionList)
	{
		// Checks every region in regionList; results are cached, stored and sent as
		// onExpansionsToUpdate.
		ExpansionUtils.getExpansionsToUpdate(UnityPlayer.currentActivity, regionList, new ExpansionReceiver(){
			@Override
			public void receiveExpansions(PSGNExpansion[] expansions) {
				UpdateKnownServerExpansions(expansions);
				long msgId = storeResult(expansions);
				// Reads the first entry only when there is one, so an empty array is reported too.
				if (expansions.length > 0) {
					expansions[0].isAlreadyDownloaded();
				}
	    		UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionsToUpdate", msgId+"");
			}
			@Override
			public void cantReceiveExpansions() {
	    		UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionsToUpdateError", "");
			}
			@Override
			public void onProgress(long loaded, long total) {
				if (total <= 0){
		    		UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionDownloaded", "0 true");
				} else {
		    		UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionProgress", "0 " + loaded + " "+ total);
				}
			}				
		});
	}

	public void downloadExpansion(PSGNExpansion expansion)
	{
		// The id is captured first so progress and completion messages can carry it, unlike the
		// receivers above that send 0.
		final int expansionId = expansion.getExpansionID();
		
		expansion.download(new URLDownloader.Listener(){
			@Override
			public void onDownloadComplete(boolean success) {
	    		// The message reads "id success", for example "12 false" when expansion 12 failed.
	    		UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionDownloaded", expansionId + " " + success);
			}

			@Override
			public void onProgress(long loaded, long total) {
	    		UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionProgress", expansionId + " " + loaded + " "+ total);
			}});
	}
	
	public void downloadExpansionUnpackToDefaultLocation(PSGNExpansion expansion)
	{
		// Passes -1 as the file version and true for both overwrite and unpack, using the
		// expansion's type as the region argument.
		this.downloadToDefaultLocation(expansion.getName(), expansion.getType(), -1, true, true);
	}

	public byte[] getExpansionIconBytes(PSGNExpansion expansion)
	{
		// The icon must be a BitmapDrawable for the cast below; a null icon gives null.
		Drawable dr = expansion.getIcon();
		if (dr != null){
			Bitmap bitmap = ((BitmapDrawable)dr).getBitmap();

	        ByteArrayOutputStream stream = new ByteArrayOutputStream();
	        // The quality value 100 does not change PNG output, which is lossless.
	        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
	        return stream.toByteArray();
		}else return null;
	}

	public int getExpansionUsagesCount(PSGNExpansion expansion){
		Usage[] usages = expansion.getUsages();
		// A null usage array counts as 0, so the game can loop from 0 to this count with
		// getExpansionUsage.
		return usages == null ? 0 : usages.length;
	}
	public Usage getExpansionUsage(PSGNExpansion expansion, int index){
		Usage[] usages = expansion.getUsages();
		// An index at or past the length gives null.
		if (usages != null && usages.length > index){
			return usages[index];
		}
		return null;
	}
	public int getExpansionContentListCount(PSGNExpansion expansion){
		String[] list = expansion.getContentList();
		// A null content list counts as 0, matching getExpansionContent below.
		return list == null ? 0 : list.length;
	}
	public String getExpansionContent(PSGNExpansion expansion, int index){
		String[] list = expansion.getContentList();
		// An index at or past the list length gives null.
		if (list != null && list.length > index){
			return list[index];
		}
		return null;
	}
//end region expansion methods

//region result map methods
	public void clearResult(long msgId){
		// Nothing else removes entries, so every stored result stays held until the game calls
		// this with its id.
		_resultMap.remove(msgId);	
	}

    public Object getResultMapValue(long msgId, String key){
		if (_resultMap.containsKey(msgId)){
			Object obj = _resultMap.get(msgId);
			// Only map results are searched; JSONObject values come back as text and other values
			// as they are, with null for an unknown id, a non-map result or a missing key.
			if (obj != null && obj instanceof HashMap){
				@SuppressWarnings("unchecked")
				HashMap<String, Object> hash = (HashMap<String, Object>) obj;
				if (hash.containsKey(key)){
					Object val = hash.get(key);
					if (val instanceof JSONObject){
						return val.toString();
					} else {
						return val;
					}
				}
			}
		}
		return null;
    }

    public String getResultSubscriptions(long msgId){
    	if (_resultMap.containsKey(msgId)){
			Object obj = _resultMap.get(msgId);
			if (obj != null && obj instanceof HashMap){
				@SuppressWarnings("unchecked")
				HashMap<String, Object> hash = (HashMap<String, Object>) obj;
				if (hash.containsKey("subscriptions")){
					// The "subscriptions" value is cast to String, so it must be stored as text.
					return (String) hash.get("subscriptions");
				}
			}
		}
    	return null;
    }

    public String getResultJson(long msgId){
    	if (_resultMap.containsKey(msgId)){
			Object obj = _resultMap.get(msgId);
			// Only JSON results such as onLeaderboardsData or onCurrentPlayerData match; map
			// results give null.
			if (obj != null && obj instanceof JSONObject){
				return obj.toString();
			}
    	}
    	return null;
    }

	private void reportResult(String method, HashMap<String, Object> data) {
		this.reportResult(method, data, "");
    }
	private void reportResult(String method, HashMap<String, Object> data, String taskId) {
        // A copy of the map is stored, so later changes to PSGN's map do not reach the stored
        // result; null data stores nothing and yields id -1.
        HashMap<String, Object> callbackData = data == null ? null : new HashMap<String, Object>(data);
    	long msgId = storeResult(callbackData);
    	this.LogD(TAG, method + "["+msgId+"]" + ": " + (data == null ? "null" : data.toString()));
    	// The message is "msgId taskId", for example "7 task3"; the two-argument overload gives "7
    	// " with an empty task part.
    	UnityPlayer.UnitySendMessage(_callbackObjName, method, msgId+" "+taskId);
    }
	private void reportResult(String method, JSONObject json, String taskId) {
    	// A null JSON object is not stored, so the game receives id -1 and getResultJson returns
    	// null for it.
    	long msgId = storeResult(json);
    	this.LogD(TAG, method + "["+msgId+"]" + ": " + (json == null ? "null" : json.toString()));
    	UnityPlayer.UnitySendMessage(_callbackObjName, method, msgId+" "+taskId);
    }
	
	// Returns -1 for a null result, which is not stored
	private long storeResult(Object result)
    {
    	// Stored ids start at 1, so -1 never names a stored entry.
    	long msgId = -1;
    	if (result != null)
    	{
    		synchronized(_messageLock)
    		{
        		_messageCounter++;
        		msgId = _messageCounter;
        		_resultMap.put(msgId, result);
    		}
    	}
    	return msgId;
    }

	private void UpdateKnownServerExpansions(PSGNExpansion[] expansions){
		// An incoming expansion replaces the cached entry with the same id in place, or else is
		// appended; for example cache [3, 5] and incoming [5, 8] give [3, new 5, 8].
		for (int i=0; i<expansions.length; i++){
			PSGNExpansion exp = expansions[i];
			boolean found = false;
			
			for (int j=0; j<_knownServerExpansions.size(); j++){
				PSGNExpansion kexp = _knownServerExpansions.get(j);
				if (kexp.getExpansionID()  == exp.getExpansionID()){
					_knownServerExpansions.set(j, exp);
					found = true;
					break;
				}
			}
			
			if (!found){
				_knownServerExpansions.add(exp);
			}
		}
	}
//end region result map methods
}
