package com.quabelia.psgn.expansion;

/**
 * One entry of an expansion's usages.
 */
public class Usage {
	/**
	 * The raw string from the record's usages array.
	 */
	private final String _entry;

	Usage(String entry) {
		_entry = entry;
	}

	public String toString() {
		return _entry;
	}
}
