package com.cyderex.xsd.objects;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the host library's binary value of an XSD-typed document: a named content.
 */
public interface IBinaryObject {

	String getName();

	InputStream getInputStream() throws IOException;
}
