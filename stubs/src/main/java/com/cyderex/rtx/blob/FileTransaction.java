package com.cyderex.rtx.blob;

import com.cyderex.rtx.RTXException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Stand-in for the runtime host's file transaction: the files that the operations of one
 * transaction add to the upload folder, and copies of the files they overwrite.
 */
public class FileTransaction {

	private final List addedFiles = new ArrayList();

	private final Map backups = new HashMap();

	/** Keeps a copy of an existing file that is about to be overwritten. */
	public void backupFile(File file) throws RTXException {
		if (file.isFile() && !backups.containsKey(file)) {
			try {
				File copy = File.createTempFile("backup", null);
				FileUtils.copyFile(file, copy);
				backups.put(file, copy);
			} catch (IOException e) {
				throw new RTXException("Cannot back up " + file, e);
			}
		}
	}

	private final List filesToRemove = new ArrayList();

	/** Records a file of the upload folder (its relative path) that is no longer referred to. */
	public void addFileToRemove(String path) {
		filesToRemove.add(path);
	}

	/** Records a file added to the upload folder (its relative path). */
	public void addAddedFile(String path) {
		addedFiles.add(path);
	}
}
