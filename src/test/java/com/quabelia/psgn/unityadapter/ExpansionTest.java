/*
 * Robolectric tests that drive the expansion calls through UnityAdapter against the PSGNServer
 * started by Unity.login. Results are read from logged messages through Unity.await and Unity.id.
 * The server is expected to list three expansions under levels, with desert at index 2 and id 2,
 * and knight under skins with id 3.
 */
package com.quabelia.psgn.unityadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quabelia.psgn.expansion.PSGNExpansion;
import com.quabelia.psgn.server.PSGNServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExpansionTest {

	/**
	 * Lists the region and returns the expansion at that index from the onServerExpansions reply.
	 */
	private static PSGNExpansion listed(UnityAdapter unity, String region, int index) throws Exception {
		unity.getServerExpansions(region, false);
		return unity.getReceivedExpansion(Unity.id("onServerExpansions"), index);
	}

	@Test
	public void serverListingByRegion() throws Exception {
		UnityAdapter unity = Unity.login();
		unity.getServerExpansions("levels", false);
		long id = Unity.id("onServerExpansions");
		assertEquals(3, unity.getReceivedExpansionsCount(id));
		assertEquals("desert", unity.getReceivedExpansion(id, 2).getName());
		assertEquals("desert", unity.findExpansion("2").getName());
		// An unlisted region yields an empty list, which is reported as an error.
		unity.getServerExpansions("nowhere", false);
		Unity.await("onServerExpansionsError");
		// With the server stopped the listing fails. The finally block restarts the server so
		// later tests have one.
		PSGNServer.stop();
		try {
			unity.getServerExpansions("levels", false);
			Unity.await("onServerExpansionsError");
		} finally {
			PSGNServer.start();
		}
	}

	@Test
	public void downloadCalls() throws Exception {
		UnityAdapter unity = Unity.login();
		PSGNExpansion knight = listed(unity, "skins", 0);
		unity.downloadExpansion(knight);
		assertTrue(Unity.await("onExpansionProgress").startsWith("3 "));
		assertEquals("3 true", Unity.await("onExpansionDownloaded"));
		assertTrue(knight.isAlreadyDownloaded());
		// Knight is already local, so it is returned directly instead of being downloaded.
		assertEquals("knight", unity.getExpansion(3, true).getName());
		assertEquals("0 true", Unity.await("onExpansionDownloaded"));
		assertEquals("knight", unity.getExpansion("knight", "skins", false).getName());
		// Desert is not local, so the call returns null and starts a download whose result arrives
		// as an onExpansion message.
		assertNull(unity.getExpansion(2, true));
		assertEquals("desert", unity.getReceivedExpansion(Unity.id("onExpansion"), 0).getName());
		assertNull(unity.getExpansion("forest", "levels", 1, true));
		assertTrue(Unity.await("onExpansionProgress").startsWith("0 "));
		assertTrue(unity.getReceivedExpansion(Unity.id("onExpansion"), 0).isAlreadyDownloaded());
		// A name the server does not list finds no match and ends in onExpansionError.
		unity.downloadToDefaultLocation("nothing", "levels", -1, true, false);
		Unity.await("onExpansionError");
	}

	@Test
	public void localExpansionsAndFind() throws Exception {
		UnityAdapter unity = Unity.login();
		assertEquals(0, unity.getReceivedExpansionsCount(unity.getLocalExpansions("levels", false)));
		unity.downloadToDefaultLocation("desert", "levels", 1, true, false);
		Unity.await("onExpansion");
		assertEquals(1, unity.getReceivedExpansionsCount(unity.getLocalExpansions("levels", false)));
		// The updated-only count is 0 because no listing has shown a desert version newer than the
		// local one.
		assertEquals(0, unity.getReceivedExpansionsCount(unity.getLocalExpansions("levels", true)));
		assertTrue(unity.findExpansion("2").isAlreadyDownloaded());
		assertEquals("0 true", Unity.await("onExpansionDownloaded"));
		assertEquals("desert", unity.getLocalExpansion("desert", "levels", 1).getName());
		// Only version 1 is local, so asking for version 2 gives null.
		assertNull(unity.getLocalExpansion("desert", "levels", 2));
	}

	@Test
	public void iconUsagesAndContentOfUnpackedExpansion() throws Exception {
		UnityAdapter unity = Unity.login();
		PSGNExpansion desert = listed(unity, "levels", 2);
		// Null before download, since no unpacked icon.png exists yet.
		assertNull(unity.getExpansionIconBytes(desert));
		unity.downloadExpansionUnpackToDefaultLocation(desert);
		Unity.await("onExpansion");
		// Bytes 1 to 3 of a PNG file's signature read "PNG".
		assertEquals("PNG", new String(unity.getExpansionIconBytes(desert), 1, 3));
		assertEquals(1, unity.getExpansionUsagesCount(desert));
		assertEquals("level_select", unity.getExpansionUsage(desert, 0).toString());
		assertEquals(2, unity.getExpansionContentListCount(desert));
		assertEquals("readme.txt", unity.getExpansionContent(desert, 1));
	}

	@Test
	public void deleteExpansion() throws Exception {
		UnityAdapter unity = Unity.login();
		unity.downloadToDefaultLocation("knight", "skins", -1, true, true);
		PSGNExpansion knight = unity.getReceivedExpansion(Unity.id("onExpansion"), 0);
		// Deleting removes the folder, so no copy of any version remains.
		assertTrue(unity.deleteExpansion(knight));
		assertNull(unity.getLocalExpansion("knight", "skins", -1));
	}

	@Test
	public void expansionsToUpdate() throws Exception {
		UnityAdapter unity = Unity.login();
		String[] regions = { "levels", "skins" };
		unity.getExpansionsToUpdate(regions);
		// Nothing is local yet, and only listed expansions with a local copy count, so every
		// region reports none.
		Unity.await("onExpansionsToUpdateError");
		unity.getExpansion("forest", "levels", 1, true);
		Unity.await("onExpansion");
		unity.getExpansionsToUpdate(regions);
		long id = Unity.id("onExpansionsToUpdate");
		// After downloading forest version 1, exactly one newer listed version is found. Because
		// that listing recorded the newer version, the local forest now also counts as updatable.
		assertEquals(1, unity.getReceivedExpansionsCount(id));
		assertFalse(unity.getReceivedExpansion(id, 0).isAlreadyDownloaded());
		assertEquals(1, unity.getReceivedExpansionsCount(unity.getLocalExpansions("levels", true)));
	}
}
