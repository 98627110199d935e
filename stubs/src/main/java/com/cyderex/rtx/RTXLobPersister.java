package com.cyderex.rtx;

import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.PersistentProperty;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.hibernate.Session;

/**
 * Stand-in for the runtime host's writer of a LOB attribute held in the database: it sets an
 * entity's BLOB field from BLOB data (streamed, so the streams stay open until the session
 * has written them) or its CLOB field from a text.
 */
public class RTXLobPersister {

	private final boolean clob;

	private final String blobName;

	private final List streams = new ArrayList();

	/** A persister of CLOBs or of BLOBs; blobName names the BLOB that a modified entity gets. */
	public RTXLobPersister(boolean clob, String blobName) {
		this.clob = clob;
		this.blobName = blobName;
	}

	public void updateField(Object bean, String field, Object value, Session session, RTXService service)
			throws RTXException {
		Object lob;
		if (clob) {
			lob = session.getLobHelper().createClob(BeanHelper.asString(value));
		} else {
			RTXBLOBData data = (RTXBLOBData) value;
			try {
				InputStream in = data.openFileInputStream();
				streams.add(in);
				lob = session.getLobHelper().createBlob(in, data.getLength());
			} catch (IOException e) {
				throw new RTXException(e);
			}
		}
		BeanHelper.setBeanProperty(bean, field, lob, service);
	}

	/** Writes the LOBs set so far while their streams are open. */
	public void postUpdateField(Session session, RTXService service) {
		session.flush();
	}

	public void closeStreams() {
		for (Iterator iter = streams.iterator(); iter.hasNext();) {
			IOUtils.closeQuietly((InputStream) iter.next());
		}
		streams.clear();
	}

	/**
	 * Names the BLOB of a modified entity when it is held in the database: its reference field
	 * gets this persister's BLOB name.
	 */
	public void setupSaveUpdateField(Session session, Object entity, PersistentProperty property, String parameter,
			RTXService service) throws RTXException {
		ModelService ms = service.getManager().getModelService();
		String attrId = property.getAttributeProperty().getId();
		if ("database".equals(ms.getAttributeProperty(attrId, "storageType"))) {
			BeanHelper.setBeanProperty(entity, ms.getBLOBRefFieldName(attrId), blobName, service);
		}
	}
}
