package com.cyderex.units.xsd.objects;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.xsd.objects.IBinaryObject;

import java.io.IOException;
import java.io.InputStream;

/**
 * Binary value of an XSD-typed document that stands for a BLOB: its name and content are the
 * BLOB's. Without a BLOB (null) it has no name and no content.
 */
public class XsdBinaryObject implements IBinaryObject {

	private final RTXBLOBData blobData;

	public XsdBinaryObject(RTXBLOBData blobData) {
		this.blobData = blobData;
	}

	public String getName() {
		return blobData != null ? blobData.getName() : null;
	}

	public InputStream getInputStream() throws IOException {
		return blobData != null ? blobData.openFileInputStream() : null;
	}
}
