package com.cyderex.rtx.blob;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Stand-in for the runtime host's BLOB data held in a file (a file of the upload folder, or a
 * temporary file that a unit wrote).
 */
public class ExternalBLOBData implements RTXBLOBData {

	private final File file;

	private String name;

	public ExternalBLOBData(File file, RTXManager manager) {
		this.file = file;
		this.name = file.getName();
	}

	public String getName() {
		return name;
	}

	public void setFileName(String name) {
		this.name = name;
	}

	public boolean fileExists() {
		return file.isFile();
	}

	public long getLength() {
		return file.length();
	}

	public InputStream openFileInputStream() throws IOException {
		return new FileInputStream(file);
	}

	/** The file is read when the data is written; it takes part in no transaction. */
	public void setTransaction(Map operationContext) {
	}

	public String toString() {
		return file.getPath() + " (" + getLength() + " bytes)";
	}
}
