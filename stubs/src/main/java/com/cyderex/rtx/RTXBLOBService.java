package com.cyderex.rtx;

import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.core.ModelService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Stand-in for the runtime host's BLOB service: the files of BLOB attributes, kept under the
 * application's upload folder, one sub-folder per attribute.
 */
public class RTXBLOBService {

	private final File uploadDirectory;

	private final ModelService modelService;

	public RTXBLOBService(File uploadDirectory, ModelService modelService) {
		this.uploadDirectory = uploadDirectory;
		this.modelService = modelService;
	}

	/**
	 * The file for a new BLOB of the attribute: its name in the attribute's folder, or, unless
	 * the attribute's uploadPolicy is "overwrite", a numbered name when that file exists.
	 */
	public File getNewFile(String name, String attrId) {
		File dir = new File(uploadDirectory, attrId);
		String fileName = FilenameUtils.getName(name);
		if ("overwrite".equals(modelService.getAttributeProperty(attrId, "uploadPolicy"))) {
			return new File(dir, fileName);
		}
		return BLOBHelper.createVersionedFile(dir, fileName);
	}

	public void writeBLOB(RTXBLOBData data, File file) throws RTXException {
		InputStream in = null;
		OutputStream out = null;
		try {
			file.getParentFile().mkdirs();
			in = data.openFileInputStream();
			out = new FileOutputStream(file);
			IOUtils.copy(in, out);
		} catch (IOException e) {
			throw new RTXException("Cannot write " + file, e);
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
	}

	/** A new empty file of this name in the upload folder's "tmp" folder, deleted when the program ends. */
	public File createTempFile(String name) throws IOException {
		File dir = new File(uploadDirectory, "tmp");
		dir.mkdirs();
		File file = new File(dir, name);
		file.createNewFile();
		file.deleteOnExit();
		return file;
	}

	public File getUploadDirectory() {
		return uploadDirectory;
	}

	/** The file's path below the upload folder, with '/' separators. */
	public String getRelativePath(File file) {
		return file.getAbsolutePath().substring(uploadDirectory.getAbsolutePath().length() + 1).replace(File.separatorChar, '/');
	}

	/** The file of a path below the upload folder. */
	public File getFile(String relativePath) {
		return new File(uploadDirectory, relativePath);
	}
}
