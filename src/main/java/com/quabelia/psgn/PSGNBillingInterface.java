package com.quabelia.psgn;

import java.util.HashMap;

/**
 * Receives the end of a purchase or restore action, on the main thread.
 */
public interface PSGNBillingInterface {
	/**
	 * Called for a purchase whose answer status is not "cancelled".
	 */
	void onSuccess(HashMap<String, Object> data);

	void onCancel(HashMap<String, Object> data);

	void onFail(HashMap<String, Object> data);

	void onRestore(HashMap<String, Object> data);
}
