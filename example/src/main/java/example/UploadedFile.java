/*
 * Wraps a file on disk as a Struts FormFile: size, data and stream are read from the file each
 * time they are asked for, while the name and content type live in fields that start as the file's
 * own name and a generic binary type and can be reset by the setters.
 */
package example;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.struts.upload.FormFile;

/**
 * A file given on the command line as name=@path, handed to the units as the uploaded file of a
 * multipart request.
 */
public class UploadedFile implements FormFile {

	private final File file;

	private String fileName;

	private String contentType = "application/octet-stream";

	public UploadedFile(File file) {
		this.file = file;
		this.fileName = file.getName();
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * The length is cast to int, and File.length gives 0 for a file that does not exist.
	 */
	public int getFileSize() {
		return (int) file.length();
	}

	/**
	 * Does nothing, so the size always comes from the file itself.
	 */
	public void setFileSize(int fileSize) {
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public byte[] getFileData() throws IOException {
		return FileUtils.readFileToByteArray(file);
	}

	public InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}

	public void destroy() {
	}

	public String toString() {
		return fileName;
	}
}
