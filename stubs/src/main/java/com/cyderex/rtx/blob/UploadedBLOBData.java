package com.cyderex.rtx.blob;

import com.cyderex.rtx.RTXManager;

import org.apache.struts.upload.FormFile;

/**
 * Stand-in for the runtime host's BLOB data of a file uploaded into a form field: the file's
 * content, of the size the upload reports.
 */
public class UploadedBLOBData extends FormBLOBData {

	private static final long serialVersionUID = 1L;

	private final FormFile formFile;

	/** The upload named fileName, of size bytes, into the form field at fieldPath ("page.field"). */
	public UploadedBLOBData(String fileName, FormFile formFile, int size, String fieldPath, RTXManager manager) {
		super(fileName, fieldPath, manager);
		this.formFile = formFile;
		this.length = size;
	}

	protected Object getFormFile() {
		return formFile;
	}
}
