package com.cyderex.xsd;

import com.cyderex.xsd.objects.IBinaryObject;

import java.io.InputStream;
import java.util.Base64;

import org.apache.commons.io.IOUtils;

/**
 * Stand-in for the host library's binary values: the XSD binary types and their text forms
 * (Base64 for base64Binary, hexadecimal for hexBinary).
 */
public final class Binaries {

	private Binaries() {
	}

	public static boolean isBinaryType(XsdBaseType type) {
		return type == XsdBaseType.BASE64BINARY || type == XsdBaseType.HEXBINARY;
	}

	/** The content of a binary object as text of the type; null gives null. */
	public static String toString(IBinaryObject value, XsdBaseType type) throws Exception {
		if (value == null) {
			return null;
		}
		InputStream in = value.getInputStream();
		try {
			return encode(IOUtils.toByteArray(in), type);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/** The bytes that a text of the type stands for. */
	public static byte[] getBytes(String text, XsdBaseType type) throws Exception {
		String s = text.trim();
		if (type != XsdBaseType.HEXBINARY) {
			return Base64.getMimeDecoder().decode(s);
		}
		byte[] bytes = new byte[s.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	static String encode(byte[] bytes, XsdBaseType type) {
		if (type != XsdBaseType.HEXBINARY) {
			return Base64.getEncoder().encodeToString(bytes);
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			sb.append(String.format("%02X", bytes[i] & 0xff));
		}
		return sb.toString();
	}
}
