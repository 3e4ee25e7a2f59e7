package com.quabelia.psgn.expansion;

/**
 * Hears how a listing or a download of expansions ends, on the main thread.
 */
public interface ExpansionReceiver {
	/**
	 * (0, 0) means a local copy was found and nothing is downloaded.
	 */
	void onProgress(long loaded, long total);

	/** Never called with an empty array. */
	void receiveExpansions(PSGNExpansion[] expansions);

	void cantReceiveExpansions();
}
