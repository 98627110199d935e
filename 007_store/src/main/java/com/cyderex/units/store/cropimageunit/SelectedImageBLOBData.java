/*
 * Wraps an uploaded Struts form file as BLOB data with the given MIME type and path, taking its
 * length from the upload's file size and handing the same file back whenever the base class asks
 * for it.
 */
package com.cyderex.units.store.cropimageunit;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.blob.FormBLOBData;

import org.apache.struts.upload.FormFile;

public class SelectedImageBLOBData extends FormBLOBData
		{

	private static final long serialVersionUID = -6478005585659291894L;

	private final FormFile formFile;

	public SelectedImageBLOBData(String mimeType, FormFile formFile,
			long offset, String path, RTXManager manager) throws RTXException {
		super(mimeType, path, manager);
		this.formFile = formFile;
		this.length = formFile.getFileSize();
	}

	@Override
	protected Object getFormFile() throws RTXException {
		return formFile;
	}

}
