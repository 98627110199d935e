/*
 * Keeps a BLOB's name and bytes in memory, giving length and reads from that array.
 */
package com.cyderex.rtx.blob;

import com.cyderex.rtx.RTXBLOBData;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

/**
 * Stand-in for the runtime host's BLOB held in memory.
 */
public class ByteArrayBLOBData implements RTXBLOBData {

	private String name;

	private final byte[] bytes;

	public ByteArrayBLOBData(String name, byte[] bytes) {
		this.name = name;
		this.bytes = bytes;
	}

	public String getName() {
		return name;
	}

	public boolean fileExists() {
		return true;
	}

	public long getLength() {
		return bytes.length;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void setTransaction(Map operationContext) {
	}

	public void setFileName(String name) {
		this.name = name;
	}

	public InputStream openFileInputStream() {
		return new ByteArrayInputStream(bytes);
	}

	public String toString() {
		return name + " (" + bytes.length + " bytes)";
	}
}
