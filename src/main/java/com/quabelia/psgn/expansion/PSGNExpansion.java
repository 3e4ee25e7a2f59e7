package com.quabelia.psgn.expansion;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One expansion, from its JSON record (id, name, type, version, url, usages, content). Its local copy lives in
 * its own folder, which holds the record and the package, or the package's unpacked files.
 */
public class PSGNExpansion {
	/**
	 * File names inside each expansion's folder.
	 */
	private static final String RECORD = "expansion.json";
	private static final String PACKAGE = "package.zip";

	private final JSONObject _record;
	private final File _folder;

	PSGNExpansion(JSONObject record, File folder) {
		_record = record;
		_folder = folder;
	}

	// The local copy kept in folder, or null when there is none.
	static PSGNExpansion load(File folder) {
		try {
			// Any failure, such as no folder, no record or bad JSON, gives null. A copy exists
			// only once its record is written.
			return new PSGNExpansion(new JSONObject(new String(Files.readAllBytes(new File(folder, RECORD).toPath()), "UTF-8")), folder);
		} catch (Exception e) {
			return null;
		}
	}

	File getFolder() {
		return _folder;
	}

	public int getExpansionID() {
		// optInt gives 0 when the key is missing.
		return _record.optInt("id");
	}

	public String getName() {
		return _record.optString("name");
	}

	/** The region under which the server lists it. */
	public String getType() {
		return _record.optString("type");
	}

	int getVersion() {
		return _record.optInt("version");
	}

	/** The unpacked icon.png, else null. */
	public Drawable getIcon() {
		File icon = new File(_folder, "icon.png");
		// Present only when the package was unpacked and held icon.png at its top level.
		return icon.isFile() ? new BitmapDrawable(icon.getPath()) : null;
	}

	public Usage[] getUsages() {
		JSONArray list = _record.optJSONArray("usages");
		// Null, not an empty array, when the record has no such list.
		if (list == null) return null;
		Usage[] usages = new Usage[list.length()];
		for (int i = 0; i < usages.length; i++) {
			usages[i] = new Usage(list.optString(i));
		}
		return usages;
	}

	public String[] getContentList() {
		JSONArray list = _record.optJSONArray("content");
		if (list == null) return null;
		String[] content = new String[list.length()];
		for (int i = 0; i < content.length; i++) {
			content[i] = list.optString(i);
		}
		return content;
	}

	/** Whether a local copy of this version exists. */
	public boolean isAlreadyDownloaded() {
		PSGNExpansion local = load(_folder);
		// Only the same version counts; a newer local copy also gives false.
		return local != null && local.getVersion() == getVersion();
	}

	public void download(URLDownloader.Listener listener) {
		download(false, listener);
	}

	// Downloads the package into the folder, unpacks it when asked, then keeps the record beside it.
	void download(final boolean unpack, final URLDownloader.Listener listener) {
		_folder.mkdirs();
		final File pack = new File(_folder, PACKAGE);
		URLDownloader.download(_record.optString("url"), pack, new URLDownloader.Listener() {
			public void onProgress(long loaded, long total) {
				listener.onProgress(loaded, total);
			}

			public void onDownloadComplete(boolean success) {
				try {
					if (success && unpack) {
						unzip(pack);
						// After unpacking, the zip is deleted, so the folder holds only its files.
						pack.delete();
					}
					// The record is written last, so a failed download never makes a new record
					// that load() would see.
					if (success) {
						Files.write(new File(_folder, RECORD).toPath(), _record.toString().getBytes("UTF-8"));
					}
				} catch (IOException e) {
					// A failure to unzip or write is reported as a failed download.
					success = false;
				}
				listener.onDownloadComplete(success);
			}
		});
	}

	private void unzip(File pack) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(pack));
		for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
			File file = new File(_folder, entry.getName());
			if (entry.isDirectory()) {
				file.mkdirs();
			} else {
				file.getParentFile().mkdirs();
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		in.close();
	}
}
