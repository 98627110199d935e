package com.cyderex.rtx.blob;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXManager;
import com.cyderex.xsd.objects.IBinaryObject;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.struts.upload.FormFile;

/**
 * Stand-in for the runtime host's BLOB helper: the virtual (temporary) files registered in a
 * local context, and BLOBs of the values that stand for binary content.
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

	/**
	 * The BLOB of a value: a BLOB itself, an uploaded file, a binary object, bytes, or a file (a
	 * File, or a path absolute or relative to the application folder); null for anything else.
	 */
	public static RTXBLOBData getRTXBLOBData(Object value, RTXManager mgr) {
		try {
			if (value instanceof RTXBLOBData) {
				return (RTXBLOBData) value;
			}
			if (value instanceof FormFile) {
				return new ByteArrayBLOBData(((FormFile) value).getFileName(), ((FormFile) value).getFileData());
			}
			if (value instanceof IBinaryObject) {
				InputStream in = ((IBinaryObject) value).getInputStream();
				try {
					return new ByteArrayBLOBData(((IBinaryObject) value).getName(), IOUtils.toByteArray(in));
				} finally {
					IOUtils.closeQuietly(in);
				}
			}
			if (value instanceof byte[]) {
				return new ByteArrayBLOBData("blob", (byte[]) value);
			}
			File file = value instanceof File ? (File) value : null;
			if (value instanceof String && ((String) value).length() > 0) {
				file = new File((String) value);
				file = file.isAbsolute() ? file : new File(mgr.getApplicationDirectory(), (String) value);
			}
			return file != null && file.isFile() ? new ByteArrayBLOBData(file.getName(), FileUtils.readFileToByteArray(file)) : null;
		} catch (Exception e) {
			return null;
		}
	}
}
