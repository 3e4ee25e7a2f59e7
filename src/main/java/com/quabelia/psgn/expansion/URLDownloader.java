/*
 * Streams a URL into a file on a new thread for each call, posting each chunk's running total and
 * a final success flag to the main looper.
 */
package com.quabelia.psgn.expansion;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads a URL to a file on a background thread; the listener hears progress and completion on the main thread.
 */
public class URLDownloader {

	public interface Listener {
		void onProgress(long loaded, long total);

		void onDownloadComplete(boolean success);
	}

	public static void download(final String url, final File file, final Listener listener) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				boolean success = false;
				try {
					URLConnection connection = new URL(url).openConnection();
					// getContentLength returns -1 when the length is unknown, so listeners can
					// receive a total of -1.
					final long total = connection.getContentLength();
					InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(file);
					byte[] buffer = new byte[8192];
					long loaded = 0;
					// read returns -1 at the end of the stream, which ends the loop.
					for (int n; (n = in.read(buffer)) > 0;) {
						out.write(buffer, 0, n);
						// The running total is copied into a final local so that each posted
						// runnable reports its own value.
						final long done = loaded += n;
						main.post(new Runnable() {
							public void run() {
								listener.onProgress(done, total);
							}
						});
					}
					out.close();
					in.close();
					// Set only after the whole stream is copied and both streams are closed; any
					// exception leaves it false.
					success = true;
				} catch (Exception e) {
				}
				final boolean result = success;
				main.post(new Runnable() {
					public void run() {
						listener.onDownloadComplete(result);
					}
				});
			}
		}).start();
	}
}
