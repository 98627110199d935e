package com.cyderex.rtx.blob;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Map;

import org.apache.struts.upload.FormFile;

/**
 * Stand-in for the runtime host's BLOB data of a file uploaded through a form: a subclass gives
 * the uploaded file (a Struts FormFile) whose content it is.
 */
public abstract class FormBLOBData implements RTXBLOBData, Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	protected long length;

	/** The data named name, of the form field at path ("page.field"). */
	public FormBLOBData(String name, String path, RTXManager manager) {
		this.name = name;
	}

	/** The uploaded file. */
	protected abstract Object getFormFile() throws RTXException;

	public String getName() {
		return name;
	}

	public void setFileName(String name) {
		this.name = name;
	}

	/** An upload is there. */
	public boolean fileExists() {
		return true;
	}

	public long getLength() {
		return length;
	}

	public InputStream openFileInputStream() throws IOException {
		try {
			return ((FormFile) getFormFile()).getInputStream();
		} catch (RTXException e) {
			throw new IOException(e);
		}
	}

	/** The upload is read when the data is written; it takes part in no transaction. */
	public void setTransaction(Map operationContext) {
	}

	public String toString() {
		return getName() + " (" + getLength() + " bytes)";
	}
}
