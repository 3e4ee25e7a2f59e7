package com.quabelia.psgn;

import java.util.HashMap;

/**
 * Answer of a PSGN call, always called on the main thread. A failure carries {"error": text}.
 */
public interface PSGNHandler {
	void onComplete(HashMap<String, Object> data);

	/**
	 * Also called when the server's own answer holds an "error" key.
	 */
	void onFail(HashMap<String, Object> data);
}
