package com.cyderex.rtx;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Stand-in for the runtime host's BLOB value: a named piece of binary content.
 */
public interface RTXBLOBData {

	String getName();

	long getLength();

	/** Binds the BLOB to the transaction of an operation context before its content is read. */
	void setTransaction(Map operationContext);

	InputStream openFileInputStream() throws IOException;
}
