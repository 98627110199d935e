package com.cyderex.rtx;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Stand-in for the runtime host's BLOB value: a named piece of binary content.
 */
public interface RTXBLOBData {

	String getName();

	/** Whether the content is there to be read. */
	boolean fileExists();

	long getLength();

	InputStream openFileInputStream() throws IOException;

	/** Ties the data to the operation under way, whose file transaction may own its file. */
	void setTransaction(Map operationContext);

	/** Names the data otherwise, e.g. as a mail's attachment. */
	void setFileName(String name);
}
