package com.quabelia.psgn.unityadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quabelia.psgn.server.PSGNServer;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityAdapterTest {

	@Test
	public void startLogsIn() throws Exception {
		// A null intent carries no launch screen. The init request sends no player_id, so the
		// server falls back to its default_player, which this test expects to be p1.
		UnityAdapter unity = Unity.start(null);
		assertTrue(unity.getResultMapValue(Unity.id("onInit"), "player_data").toString().contains("\"id\":\"p1\""));
	}

	@Test
	public void withoutServerLoginAndRequestsFail() throws Exception {
		Unity.login();
		// Stopping clears the server's static handle, so the start in the finally block creates a
		// new server. The loaded data is kept, so anything uploaded earlier in the run survives
		// the restart.
		PSGNServer.stop();
		try {
			UnityAdapter unity = new UnityAdapter("Game");
			// With nothing listening on the port, the constructor's init request fails, and its
			// error text is expected to mention Connect.
			assertTrue(unity.getResultMapValue(Unity.id("onInitError"), "error").toString().contains("Connect"));
			Unity.await("onUserChangedError");
			unity.getInAppProductsData("p");
			Unity.await("onInAppProductsError");
			unity.getCurrentPlayerData("me");
			Unity.await("onCurrentPlayerDataError");
			unity.getFriendsData("f");
			Unity.await("onFriendsDataError");
		} finally {
			PSGNServer.start();
		}
	}

	@Test
	public void propertiesFollowDebugMetaData() throws Exception {
		UnityAdapter unity = Unity.login();
		String properties = unity.getProperties();
		assertTrue(properties.contains("test_mode=1"));
		assertTrue(properties.contains("icon_gravity=53"));
		unity.logProperties();
		assertEquals(properties, ShadowLog.getLogsForTag("Get Properties").get(0).msg);

		// The DEBUG metadata is changed in Robolectric's package manager before a new adapter is
		// built, because the assertions below expect the properties to be read again when the
		// adapter is constructed.
		shadowOf(UnityPlayer.currentActivity.getPackageManager()).getInternalMutablePackageInfo(UnityPlayer.currentActivity.getPackageName()).applicationInfo.metaData.putString("com.quabelia.psgn.DEBUG", "0");
		unity = new UnityAdapter("Game");
		Unity.await("onInit");
		assertFalse(unity.getProperties().contains("test_mode"));
		assertTrue(unity.getProperties().contains("secret_key=game-secret"));
		List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag(UnityAdapter.TAG);
		// The newest line under the adapter's tag is expected to report the changed DEBUG value.
		assertTrue(logged.get(logged.size() - 1).msg.startsWith("Loaded key [com.quabelia.psgn.DEBUG] = 0"));
	}

	@Test
	public void iconFollowsShowIconAndActivities() throws Exception {
		UnityAdapter unity = Unity.login();
		ViewGroup content = UnityPlayer.currentActivity.findViewById(android.R.id.content);
		assertEquals(1, content.getChildCount());
		// The icon is the only child of the content view, and its gravity matches the
		// icon_gravity=53 seen in the properties test.
		assertEquals(53, ((FrameLayout.LayoutParams) content.getChildAt(0).getLayoutParams()).gravity);
		unity.showIcon(false);
		assertEquals(0, content.getChildCount());
		unity.showIcon(true);
		assertEquals(1, content.getChildCount());
		unity.onResume();
		// onPause removes the icon even though showIcon(true) is still in effect, and the
		// following onResume adds it back.
		unity.onPause();
		assertEquals(0, content.getChildCount());
		unity.onResume();
		assertEquals(1, content.getChildCount());
	}

	@Test
	public void actionsOpenAndCloseDialogs() throws Exception {
		UnityAdapter unity = Unity.login();
		assertTrue(unity.doAction("PSGN_SHOW_ACHIEVEMENTS"));
		assertEquals("PSGN_SHOW_ACHIEVEMENTS", unity.getResultMapValue(Unity.id("onDialogOpened"), "action"));
		// Clicking the positive button of the newest dialog is what produces onDialogClosed, which
		// carries the same action.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("PSGN_SHOW_ACHIEVEMENTS", unity.getResultMapValue(Unity.id("onDialogClosed"), "action"));
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("level", 3);
		unity.doAction("PSGN_SHOW_LEADERBOARDS", data);
		// The map passed to doAction is expected back unchanged under "data".
		assertEquals(data, unity.getResultMapValue(Unity.id("onDialogOpened"), "data"));
		unity.doAction("PSGN_SHOW_PROFILE", data, "onProfile");
		assertEquals("onProfile", unity.getResultMapValue(Unity.id("onDialogOpened"), "callback_name"));
	}

	@Test
	public void launchScreenOpensAfterLogin() throws Exception {
		UnityAdapter unity = Unity.start(new Intent().putExtra("psgn_launch_screen", "PSGN_SHOW_ACHIEVEMENTS"));
		Unity.await("onInit");
		assertEquals("PSGN_SHOW_ACHIEVEMENTS", unity.getResultMapValue(Unity.id("onDialogOpened"), "action"));
		// The first call returns the screen taken from the launch intent. The second call gets
		// null because the first one cleared it.
		unity.getAndClearLaunchAction("t1");
		assertEquals("PSGN_SHOW_ACHIEVEMENTS", unity.getResultMapValue(Unity.id("OnLaunchScreen"), "getLaunchScreen"));
		unity.getAndClearLaunchAction("t2");
		assertNull(unity.getResultMapValue(Unity.id("OnLaunchScreen"), "getLaunchScreen"));
		// After the intent is replaced, doLaunchAction(true) opens the new screen without another
		// login.
		UnityPlayer.currentActivity.setIntent(new Intent().putExtra("psgn_launch_screen", "PSGN_SHOW_PROFILE"));
		unity.doLaunchAction(true);
		assertEquals("PSGN_SHOW_PROFILE", unity.getResultMapValue(Unity.id("onDialogOpened"), "action"));
	}

	@Test
	public void leaderboards() throws Exception {
		UnityAdapter unity = Unity.login();
		unity.getLeaderboardsData(1, "b");
		assertEquals("High scores", new JSONObject(unity.getResultJson(Unity.id("onLeaderboardsData"))).getString("name"));
		unity.getLeaderboardsData(99, "b");
		// Leaderboard 99 is not in the server's data, so the lookup gives null and the server
		// answers with this error.
		assertEquals("unknown leaderboard", unity.getResultMapValue(Unity.id("onLeaderboardsDataError"), "error"));
	}

	@Test
	public void inAppProductsKeyedById() throws Exception {
		UnityAdapter unity = Unity.login();
		unity.getInAppProductsData("p");
		// The server sends the products as an array under iap_details, but these assertions expect
		// an object keyed by each product's id.
		JSONObject products = new JSONObject(unity.getResultJson(Unity.id("onInAppProducts")));
		assertEquals("100 coins", products.getJSONObject("coins_100").getString("title"));
		assertEquals("No ads", products.getJSONObject("no_ads").getString("title"));
	}

	@Test
	public void currentPlayerAndPlayerById() throws Exception {
		UnityAdapter unity = Unity.login();
		unity.getCurrentPlayerData("me");
		assertEquals("Ann", new JSONObject(unity.getResultJson(Unity.id("onCurrentPlayerData"))).getString("name"));
		unity.getPlayerData("p2", "bob");
		assertEquals("Bob", new JSONObject(unity.getResultJson(Unity.id("onPlayerData"))).getString("name"));
		unity.getPlayerData("p9", "x");
		// The server rejects an unknown player_id before it looks at the request type, with
		// "unknown player " plus the id.
		assertEquals("unknown player p9", unity.getResultMapValue(Unity.id("onPlayerDataError"), "error"));
	}

	@Test
	public void friends() throws Exception {
		UnityAdapter unity = Unity.login();
		unity.getFriendsData("f");
		JSONObject friends = new JSONObject(unity.getResultJson(Unity.id("onFriendsData")));
		// The server builds friend_data by looking up each id in the current player's friends
		// list.
		assertEquals("Bob", friends.getJSONObject("p2").getString("name"));
		assertEquals("Cleo", friends.getJSONObject("p3").getString("name"));
	}

	@Test
	public void getDataInBothForms() throws Exception {
		UnityAdapter unity = Unity.login();
		unity.getData("PSGN_FRIENDS", "a");
		assertTrue(unity.getResultMapValue(Unity.id("onData"), "friend_data").toString().contains("Cleo"));
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("player_id", "p2");
		unity.getData("PSGN_PLAYER", data, "b");
		// The second space-separated word of what await returns is expected to be the callback
		// name "b".
		assertEquals("b", Unity.await("onData").split(" ")[1]);
		unity.getData("PSGN_NOTHING", "c");
		// This is the server's fallback error for a request type that no case matches.
		assertEquals("unknown request PSGN_NOTHING", unity.getResultMapValue(Unity.id("onDataError"), "error"));
	}

	@Test
	public void gamePlayerDataLocalAndRemote() throws Exception {
		UnityAdapter unity = Unity.login();
		// Malformed JSON is refused with false.
		assertFalse(unity.setGamePlayerData("{level"));
		assertTrue(unity.setGamePlayerData("{\"level\":3}"));
		assertEquals("{\"level\":3}", unity.getGamePlayerData());
		unity.getRemoteGamePlayerData("r");
		// The server stores game_data on its in-memory player record, so the remote read gives
		// back what was set above.
		assertEquals("{\"level\":3}", unity.getResultJson(Unity.id("onRemoteGamePlayerData")));
	}

	@Test
	public void licenceIsRefused() throws Exception {
		UnityAdapter unity = Unity.login();
		unity.checkLicense("l");
		assertEquals("licence refused", unity.getResultMapValue(Unity.id("onLicenseError"), "error"));
	}

	@Test
	public void subscriptions() throws Exception {
		UnityAdapter unity = Unity.login();
		unity.getSubscriptions();
		assertEquals("premium_monthly", unity.getResultSubscriptions(Unity.id("onSubscriptions")));
	}

	@Test
	public void billingUnpaidUnlessTheServerIsTold() throws Exception {
		UnityAdapter unity = Unity.login();
		HashMap<String, Object> coins = new HashMap<String, Object>();
		coins.put("product_id", "coins_100");
		unity.doAction("PSGN_PURCHASE", coins);
		// Billing starts as "unpaid", so the server refuses the purchase before it records
		// anything.
		assertEquals("payment not made", unity.getResultMapValue(Unity.id("onBillingError"), "error"));
		try {
			PSGNServer.setBilling("cancelled");
			unity.doAction("PSGN_PURCHASE", coins);
			// A cancelled purchase returns a status but adds nothing to the player's purchases.
			Unity.await("onBillingCancel");
			PSGNServer.setBilling("paid");
			unity.doAction("PSGN_PURCHASE", coins);
			assertEquals("coins_100", unity.getResultMapValue(Unity.id("onBillingSuccess"), "product_id"));
		} finally {
			// The billing state is static and shared with the other tests, so it is reset even
			// when an assertion fails.
			PSGNServer.setBilling("unpaid");
		}
		unity.doAction("PSGN_RESTORE");
		// The paid purchase above was appended to the player's purchases in the server's memory,
		// so the restore still lists it after billing is reset.
		assertTrue(unity.getResultMapValue(Unity.id("onBillingRestore"), "purchases").toString().contains("coins_100"));
	}

	@Test
	public void facebookConnected() throws Exception {
		assertTrue(Unity.login().isFacebookConnected());
	}
}
