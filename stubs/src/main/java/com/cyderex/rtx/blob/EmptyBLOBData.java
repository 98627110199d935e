package com.cyderex.rtx.blob;

import com.cyderex.rtx.RTXManager;

/**
 * Stand-in for the runtime host's empty BLOB data: what a form field that the user cleared
 * holds, data without a name or content.
 */
public class EmptyBLOBData extends ByteArrayBLOBData {

	public EmptyBLOBData(RTXManager manager) {
		super("", new byte[0]);
	}
}
