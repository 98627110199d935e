package com.cyderex.rtx.blob;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the runtime host's BLOB helper: the virtual (temporary) files registered in a
 * local context.
 */
public final class BLOBHelper {

	private static final String VIRTUAL_FILES = "com.cyderex.rtx.VIRTUAL_FILES";

	private BLOBHelper() {
	}

	/** Adds the virtual files of one context to those of another. */
	public static void mergeVirtualFiles(Map from, Map to) {
		List files = (List) from.get(VIRTUAL_FILES);
		if (files != null && files != to.get(VIRTUAL_FILES)) {
			List merged = to.get(VIRTUAL_FILES) == null ? new ArrayList() : (List) to.get(VIRTUAL_FILES);
			merged.addAll(files);
			to.put(VIRTUAL_FILES, merged);
		}
	}
}
