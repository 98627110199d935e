package com.cyderex.rtx.blob;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLobPersister;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.xsd.objects.IBinaryObject;

import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.HibernateService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.upload.FormFile;
import org.hibernate.Session;

/**
 * Stand-in for the runtime host's BLOB helper: BLOB data from context values (uploaded files,
 * BLOB data, paths below the upload folder), the file transaction of an operation context, and
 * the virtual files (temporary files that live as long as the request, or the application) that
 * a context records.
 */
public final class BLOBHelper {

	private static final String FILE_TRANSACTION = "com.cyderex.rtx.FILE_TRANSACTION";

	private static final String VIRTUAL_FILES = "com.cyderex.rtx.VIRTUAL_FILES";

	private static final String APPLICATION_VIRTUAL_FILES = "com.cyderex.rtx.APPLICATION_VIRTUAL_FILES";

	private BLOBHelper() {
	}

	public static FileTransaction locateFileTransaction(Map context) {
		return (FileTransaction) context.get(FILE_TRANSACTION);
	}

	public static FileTransaction createAndStoreFileTransaction(Map context, RTXManager manager) {
		FileTransaction ft = new FileTransaction();
		context.put(FILE_TRANSACTION, ft);
		return ft;
	}

	/**
	 * The BLOB data of a context value: BLOB data as it is, an uploaded file, bytes, a binary
	 * object, a file, a URL, or the path of a file below the upload folder; null for null or an
	 * empty text.
	 */
	public static RTXBLOBData getRTXBLOBData(Object value, RTXManager manager) {
		value = BeanHelper.asObject(value);
		if (value == null || value instanceof RTXBLOBData) {
			return (RTXBLOBData) value;
		}
		if (value instanceof FormFile) {
			final FormFile upload = (FormFile) value;
			FormBLOBData data = new FormBLOBData(upload.getFileName(), null, manager) {
				protected Object getFormFile() {
					return upload;
				}
			};
			data.length = upload.getFileSize();
			return data;
		}
		if (value instanceof byte[]) {
			return new ByteArrayBLOBData("blob", (byte[]) value);
		}
		if (value instanceof IBinaryObject) {
			try {
				InputStream in = ((IBinaryObject) value).getInputStream();
				try {
					return new ByteArrayBLOBData(((IBinaryObject) value).getName(), IOUtils.toByteArray(in));
				} finally {
					IOUtils.closeQuietly(in);
				}
			} catch (IOException e) {
				return null;
			}
		}
		if (value instanceof File) {
			return new ExternalBLOBData((File) value, manager);
		}
		if (value.toString().indexOf("://") > 0) {
			try {
				return new RemoteBLOBData(new URL(value.toString()));
			} catch (MalformedURLException e) {
				throw new IllegalArgumentException("Not a URL: " + value, e);
			}
		}
		return StringUtils.isEmpty(value.toString()) ? null : new ExternalBLOBData(manager.getBLOBService().getFile(
				value.toString()), manager);
	}

	/** A new file named name in dir (created if need be), numbered (name_1.ext, ...) when that file exists. */
	/**
	 * The BLOB data of an attribute stored in the database: the bytes of its binary field in the
	 * object of these key values, written to a temporary file of this name; null without bytes.
	 */
	public static RTXBLOBData getRTXBLOBData(String name, String attrId, Map keyValues, RTXManager manager) {
		ModelService ms = manager.getModelService();
		String entityId = ms.getEntityId(attrId);
		String keyAttrId = (String) ms.getKeyAttributeIds(entityId).get(0);
		Session session = HibernateService.get(ms.getDatabaseId(entityId), manager.getModelService()).openSession();
		try {
			Object entity = session.get(ms.getEntityClass(entityId), (Serializable) ConvertUtils.convert(
					BeanHelper.asString(keyValues.get(keyAttrId)), ms.getAttributeJavaType(keyAttrId)));
			byte[] bytes = entity == null ? null : (byte[]) BeanHelper.getBeanProperty(entity, ms.getBLOBBinaryFieldName(attrId), ms);
			if (bytes == null) {
				return null;
			}
			File file = manager.getBLOBService().createTempFile(StringUtils.defaultIfEmpty(name, attrId));
			FileUtils.writeByteArrayToFile(file, bytes);
			return new ExternalBLOBData(file, manager);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read " + attrId + " of " + keyValues, e);
		} finally {
			session.close();
		}
	}

	public static File createVersionedFile(File dir, String name) {
		dir.mkdirs();
		File file = new File(dir, name);
		for (int i = 1; file.exists(); i++) {
			file = new File(dir, FilenameUtils.getBaseName(name) + "_" + i
					+ (FilenameUtils.getExtension(name).length() > 0 ? "." + FilenameUtils.getExtension(name) : ""));
		}
		return file;
	}

	/** True for no data and for data without content. */
	public static boolean isEmpty(RTXBLOBData data) {
		return data == null || data.getLength() == 0;
	}

	/** The BLOB name a context value gives: the name of BLOB data, else the value's text. */
	public static String getBLOBName(Object value) {
		value = BeanHelper.asObject(value);
		return value instanceof RTXBLOBData ? ((RTXBLOBData) value).getName() : BeanHelper.asString(value);
	}

	/** The name, or the attribute id when it is blank. */
	public static String getDefaultBLOBNameIfEmpty(String name, String attrId, RTXService service) {
		return StringUtils.isBlank(name) ? attrId : name;
	}

	public static void registerVirtualFile(Map context, File file) {
		registerVirtualFile(context, file, false);
	}

	public static void registerVirtualFile(Map context, File file, boolean applicationScope) {
		files(context, applicationScope ? APPLICATION_VIRTUAL_FILES : VIRTUAL_FILES).add(file);
	}

	/** Adds the virtual files recorded in one context to another. */
	public static void mergeVirtualFiles(Map from, Map to) {
		files(to, VIRTUAL_FILES).addAll(files(from, VIRTUAL_FILES));
		files(to, APPLICATION_VIRTUAL_FILES).addAll(files(from, APPLICATION_VIRTUAL_FILES));
	}

	private static Collection files(Map context, String key) {
		Collection files = (Collection) context.get(key);
		if (files == null) {
			files = new LinkedHashSet();
			context.put(key, files);
		}
		return files;
	}

	/** The BLOB's content in Base64; null for no data. */
	public static String toBase64(RTXBLOBData data) throws RTXException {
		if (data == null) {
			return null;
		}
		InputStream in = null;
		try {
			in = data.openFileInputStream();
			return in == null ? null : Base64.getEncoder().encodeToString(IOUtils.toByteArray(in));
		} catch (IOException e) {
			throw new RTXException("Cannot read the BLOB " + data.getName(), e);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/** The bytes of a Base64 text. */
	public static byte[] getBytes(String base64) {
		return Base64.getMimeDecoder().decode(base64.trim());
	}

	/** The persister that names a BLOB held in the database; null when no name is given. */
	public static RTXLobPersister getLobPersister(String blobName) {
		return StringUtils.isBlank(blobName) ? null : new RTXLobPersister(false, blobName);
	}
}
