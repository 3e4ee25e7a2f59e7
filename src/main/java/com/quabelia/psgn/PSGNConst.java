/*
 * Holds the string names shared by PSGN, the expansion classes and the server. These are the
 * property keys read from the property map, the action names handled by doAction, the request
 * types appended to the server URL, and the keys of request bodies and answers.
 */
package com.quabelia.psgn;

/**
 * Names used by the PSGN SDK. An action or data type's value is its own name; keys are lower-case words.
 */
public class PSGNConst {
	public static final String PROPERTY_TEST_MODE = "test_mode";
	public static final String PROPERTY_PLAY_MARKET_PUB_KEY = "play_market_pub_key";
	/**
	 * Its value is parsed as an integer of Gravity flags.
	 */
	public static final String PROPERTY_ICON_GRAVITY = "icon_gravity";
	public static final String PROPERTY_ICON = "icon";
	public static final String PROPERTY_VALUE_ICON_SHOW = "show";
	/**
	 * The secret key and platform id are sent in every request body.
	 */
	public static final String PROPERTY_SECRET_KEY = "secret_key";
	public static final String PROPERTY_PLATFORM_ID = "platform_id";

	// actions
	public static final String PSGN_SHOW_ICON = "PSGN_SHOW_ICON";
	/**
	 * Any action name not listed here is opened by doAction as a screen dialog.
	 */
	public static final String PSGN_HIDE_ICON = "PSGN_HIDE_ICON";
	public static final String PSGN_PURCHASE = "PSGN_PURCHASE";
	public static final String PSGN_RESTORE = "PSGN_RESTORE";

	// requests
	public static final String PSGN_INIT = "PSGN_INIT";
	/**
	 * Each request type is appended to the server URL, so its value forms the request path.
	 */
	public static final String PSGN_PLAYER = "PSGN_PLAYER";
	public static final String PSGN_FRIENDS = "PSGN_FRIENDS";
	public static final String PSGN_GET_LEADERBOARD_DATA = "PSGN_GET_LEADERBOARD_DATA";
	public static final String PSGN_GET_IAP_DETAILS = "PSGN_GET_IAP_DETAILS";
	public static final String PSGN_SET_GAME_PLAYER_DATA = "PSGN_SET_GAME_PLAYER_DATA";
	public static final String PSGN_GET_GAME_PLAYER_DATA = "PSGN_GET_GAME_PLAYER_DATA";
	public static final String PSGN_CHECK_LICENSE = "PSGN_CHECK_LICENSE";
	public static final String PSGN_GET_EXPANSIONS = "PSGN_GET_EXPANSIONS";

	// keys of requests and answers
	public static final String HASH_VALUES_LEADERBOARD_ID = "leaderboard_id";
	public static final String HASH_VALUES_LEADERBOARDS = "leaderboards";
	public static final String HASH_VALUES_IAP_DETAILS = "iap_details";
	/**
	 * In the init answer this holds the player object whose id and facebook_id PSGN reads.
	 */
	public static final String HASH_VALUES_PLAYER_DATA = "player_data";
	public static final String HASH_VALUES_FRIEND_DATA = "friend_data";
	public static final String HASH_VALUES_EXPANSIONS = "expansions";
	public static final String DATA_PLAYER_ID = "player_id";
	public static final String DATA_GAME_DATA = "game_data";
	public static final String DATA_REGION = "region";
	/**
	 * The presence of this key in an answer map is what routes it to onFail.
	 */
	public static final String KEY_ERROR = "error";
	/**
	 * A purchase answer whose status is "cancelled" goes to onCancel.
	 */
	public static final String KEY_STATUS = "status";
	public static final String KEY_LAUNCH_SCREEN = "psgn_launch_screen";
	/**
	 * The name of the manifest meta-data that init reads.
	 */
	public static final String META_SERVER_URL = "com.quabelia.psgn.SERVER_URL";
}
