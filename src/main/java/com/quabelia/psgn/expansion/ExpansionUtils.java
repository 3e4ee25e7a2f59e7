package com.quabelia.psgn.expansion;

import android.content.Context;

import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.PSGNConst;
import com.quabelia.psgn.PSGNHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Expansions listed by the PSGN server by region, and their local copies under the app's files folder, one
 * folder per region and name.
 */
public class ExpansionUtils {
	private static final String ROOT = "psgn_expansions";
	// The newest version of each region/name that a server listing has shown.
	private static final HashMap<String, Integer> _newestSeen = new HashMap<String, Integer>();
	/**
	 * Ignores every call, for callers that want no answer.
	 */
	private static final ExpansionReceiver NO_RECEIVER = new ExpansionReceiver() {
		public void onProgress(long loaded, long total) {
		}

		public void receiveExpansions(PSGNExpansion[] expansions) {
		}

		public void cantReceiveExpansions() {
		}
	};

	private static File folder(Context context, String region, String name) {
		// E.g. region "levels" and name "desert" give files/psgn_expansions/levels/desert; an
		// empty name gives the region folder.
		return new File(context.getFilesDir(), ROOT + "/" + region + "/" + name);
	}

	/**
	 * Lists the region's expansions on the server (all regions when region is null); updatedOnly keeps those whose
	 * local copy is missing or older.
	 */
	public static void getServerExpansions(final Context context, String region, final boolean updatedOnly, final ExpansionReceiver receiver) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put(PSGNConst.DATA_REGION, region);
		PSGN.getData(PSGNConst.PSGN_GET_EXPANSIONS, data, new PSGNHandler() {
			public void onComplete(HashMap<String, Object> answer) {
				JSONArray list = (JSONArray) answer.get(PSGNConst.HASH_VALUES_EXPANSIONS);
				ArrayList<PSGNExpansion> found = new ArrayList<PSGNExpansion>();
				for (int i = 0; i < list.length(); i++) {
					JSONObject record = list.optJSONObject(i);
					// The folder follows the record's own type, so a listing for all regions still
					// files each expansion under its region.
					PSGNExpansion exp = new PSGNExpansion(record, folder(context, record.optString("type"), record.optString("name")));
					String key = exp.getType() + "/" + exp.getName();
					// Keeps the highest version: listings showing 1, then 2, then 1 leave 2.
					if (!_newestSeen.containsKey(key) || _newestSeen.get(key) < exp.getVersion()) {
						_newestSeen.put(key, exp.getVersion());
					}
					PSGNExpansion local = PSGNExpansion.load(exp.getFolder());
					// With updatedOnly, a local version 1 keeps listed version 2 and drops listed
					// version 1.
					if (!updatedOnly || local == null || local.getVersion() < exp.getVersion()) {
						found.add(exp);
					}
				}
				deliver(found, receiver);
			}

			public void onFail(HashMap<String, Object> answer) {
				receiver.cantReceiveExpansions();
			}
		});
	}

	private static void deliver(ArrayList<PSGNExpansion> found, ExpansionReceiver receiver) {
		// An empty result goes to cantReceiveExpansions, so receivers never get an empty array.
		if (found.isEmpty()) {
			receiver.cantReceiveExpansions();
		} else {
			receiver.receiveExpansions(found.toArray(new PSGNExpansion[0]));
		}
	}

	/**
	 * The local copies of the region; updatedOnly keeps those with a newer version seen in a server listing.
	 */
	public static PSGNExpansion[] getLocalExpansions(Context context, String region, boolean updatedOnly) {
		ArrayList<PSGNExpansion> found = new ArrayList<PSGNExpansion>();
		// A missing region folder makes listFiles return null, and the result is an empty array.
		File[] folders = folder(context, region, "").listFiles();
		if (folders != null) {
			for (File f : folders) {
				PSGNExpansion exp = PSGNExpansion.load(f);
				Integer newest = _newestSeen.get(region + "/" + f.getName());
				// When a region/name was never listed, newest is null and updatedOnly leaves that
				// copy out.
				if (exp != null && (!updatedOnly || newest != null && newest > exp.getVersion())) {
					found.add(exp);
				}
			}
		}
		return found.toArray(new PSGNExpansion[0]);
	}

	/** The local copy of that name and region, of that version (-1: any), else null. */
	public static PSGNExpansion getLocalExpansion(Context context, String name, String region, int fileVersion) {
		PSGNExpansion exp = PSGNExpansion.load(folder(context, region, name));
		return exp != null && (fileVersion == -1 || exp.getVersion() == fileVersion) ? exp : null;
	}

	/**
	 * The local copy with that id, in any region; without one, downloads it when asked and returns null.
	 */
	public static PSGNExpansion getExpansion(Context context, int id, boolean downloadIfNeeded, ExpansionReceiver receiver) {
		File[] regions = new File(context.getFilesDir(), ROOT).listFiles();
		if (regions != null) {
			for (File region : regions) {
				for (PSGNExpansion exp : getLocalExpansions(context, region.getName(), false)) {
					if (exp.getExpansionID() == id) {
						// Reports a copy already present; receiveExpansions is not called in this
						// case.
						receiver.onProgress(0, 0);
						return exp;
					}
				}
			}
		}
		if (downloadIfNeeded) {
			// A null region lists every region; a null name makes fetch match by id.
			fetch(context, null, id, null, -1, false, receiver);
		}
		return null;
	}

	public static PSGNExpansion getExpansion(Context context, String name, String region, boolean downloadIfNeeded) {
		return getExpansion(context, name, region, -1, downloadIfNeeded, false, NO_RECEIVER);
	}

	/**
	 * The local copy of that name, region and version (-1: any); without one, downloads it when asked (over an
	 * older copy, unpacked when asked) and returns null.
	 */
	public static PSGNExpansion getExpansion(Context context, String name, String region, int fileVersion, boolean downloadIfNeeded, boolean unpack, ExpansionReceiver receiver) {
		PSGNExpansion local = getLocalExpansion(context, name, region, fileVersion);
		if (local != null) {
			receiver.onProgress(0, 0);
		} else if (downloadIfNeeded) {
			// With a name given, the id 0 is never compared.
			fetch(context, region, 0, name, fileVersion, unpack, receiver);
		}
		return local;
	}

	// Downloads the newest listed expansion with that name (or, with no name, that id) and version (-1: any).
	private static void fetch(Context context, String region, final int id, final String name, final int version, final boolean unpack, final ExpansionReceiver receiver) {
		getServerExpansions(context, region, false, new ExpansionReceiver() {
			public void receiveExpansions(PSGNExpansion[] expansions) {
				PSGNExpansion best = null;
				for (PSGNExpansion exp : expansions) {
					boolean same = name == null ? exp.getExpansionID() == id : exp.getName().equals(name);
					// Of the matches, the highest version wins; a fixed version allows only that
					// one.
					if (same && (version == -1 || exp.getVersion() == version) && (best == null || exp.getVersion() > best.getVersion())) {
						best = exp;
					}
				}
				if (best == null) {
					receiver.cantReceiveExpansions();
					return;
				}
				final PSGNExpansion found = best;
				found.download(unpack, new URLDownloader.Listener() {
					public void onProgress(long loaded, long total) {
						receiver.onProgress(loaded, total);
					}

					public void onDownloadComplete(boolean success) {
						if (success) {
							receiver.receiveExpansions(new PSGNExpansion[] { found });
						} else {
							receiver.cantReceiveExpansions();
						}
					}
				});
			}

			public void cantReceiveExpansions() {
				receiver.cantReceiveExpansions();
			}

			// Listing progress is dropped; only the download reports progress.
			public void onProgress(long loaded, long total) {
			}
		});
	}

	/** Removes the local copy. */
	public static boolean deleteExpansion(PSGNExpansion expansion) {
		return delete(expansion.getFolder());
	}

	private static boolean delete(File file) {
		// Children go first because File.delete fails on a non-empty folder. The result is that of
		// the top folder only.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}

	/**
	 * The listed versions, over all the regions, that are newer than their local copies.
	 */
	public static void getExpansionsToUpdate(Context context, String[] regions, final ExpansionReceiver receiver) {
		final ArrayList<PSGNExpansion> found = new ArrayList<PSGNExpansion>();
		// Kept in an array so the receivers can count it down. With no regions nothing is ever
		// called back.
		final int[] waiting = { regions.length };
		for (String region : regions) {
			getServerExpansions(context, region, true, new ExpansionReceiver() {
				public void receiveExpansions(PSGNExpansion[] expansions) {
					for (PSGNExpansion exp : expansions) {
						// Keeps only expansions that already have a local copy; ones never
						// downloaded are left out.
						if (PSGNExpansion.load(exp.getFolder()) != null) {
							found.add(exp);
						}
					}
					// Every answer counts down the same way.
					cantReceiveExpansions();
				}

				// Also where a region has answered with expansions: the last answer delivers them all.
				public void cantReceiveExpansions() {
					if (--waiting[0] == 0) {
						deliver(found, receiver);
					}
				}

				public void onProgress(long loaded, long total) {
				}
			});
		}
	}
}
