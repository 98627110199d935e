package com.cyderex.rtx.blob;

import com.cyderex.rtx.RTXBLOBData;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

/**
 * Stand-in for the runtime host's BLOB data at a URL, read when it is opened.
 */
public class RemoteBLOBData implements RTXBLOBData {

	private final URL url;

	private String name;

	public RemoteBLOBData(URL url) {
		this.url = url;
		this.name = FilenameUtils.getName(url.getPath());
	}

	public String getName() {
		return name;
	}

	public void setFileName(String name) {
		this.name = name;
	}

	/** Unknown (-1) until the data is read. */
	/** Content at a URL is taken to be there; reading it tells. */
	public boolean fileExists() {
		return true;
	}

	public long getLength() {
		return -1;
	}

	public InputStream openFileInputStream() throws IOException {
		return url.openStream();
	}

	public void setTransaction(Map operationContext) {
	}

	public String toString() {
		return url.toString();
	}
}
