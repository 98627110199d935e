package com.cyderex.xsd.objects;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Stand-in for the host library's binary value held in memory, as the document readers give it.
 */
public class ByteArrayBinaryObject implements IBinaryObject {

	private final String name;

	private final byte[] bytes;

	public ByteArrayBinaryObject(String name, byte[] bytes) {
		this.name = name;
		this.bytes = bytes;
	}

	public String getName() {
		return name;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(bytes);
	}
}
