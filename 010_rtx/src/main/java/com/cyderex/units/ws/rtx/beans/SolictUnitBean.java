/*
 * Holds the outcome of a request unit as plain fields (a dom4j SOAP envelope, attachment blobs and
 * content ids, the REST method, the content type and a result map), each set and read through its
 * own accessor with no checks and no copying of the arrays or map passed in.
 */
package com.cyderex.units.ws.rtx.beans;

import com.cyderex.rtx.beans.BasicOperationUnitBean;
import com.cyderex.ws.ContentType;
import com.cyderex.ws.rest.Method;

import java.util.Map;

import org.dom4j.Document;

/*
 * Java Bean to be returned at the end of unit {@link #Solict} execution
 */
public class SolictUnitBean extends BasicOperationUnitBean {

	private Document soapEnvelope;

	private Object[] attachmentBlobs;

	private Object[] attachmentCids;

	private Method requestMethod;
	
	private ContentType contentType;

	/**
	 * Starts null, unlike the maps of the other result beans, and stays null until setMap is
	 * called; getMap returns the stored reference itself.
	 */
	private Map<Object,Object> map;
	
	public Document getSoapEnvelope() {
		return soapEnvelope;
	}

	public void setSoapEnvelope( Document soapEnvelope ) {
		this.soapEnvelope = soapEnvelope;
	}

	public Object[] getAttachmentBlobs() {
		return attachmentBlobs;
	}

	public Object[] getAttachmentCids() {
		return attachmentCids;
	}
	
	/**
	 * Blobs and content ids are set separately, and nothing here keeps their lengths or order
	 * matched, so a caller that pairs them by index must set both.
	 */
	public void setAttachmentBlobs( Object[] attachmentBlobs ) {
		this.attachmentBlobs = attachmentBlobs;
	}
	
	public void setAttachmentCids( Object[] attachmentCids ) {
		this.attachmentCids = attachmentCids;
	}

	public Method getRequestMethod() {
		return requestMethod;
	}

	public void setRequestMethod( Method requestMethod ) {
		this.requestMethod = requestMethod;
	}

	public ContentType getContentType() {
		return contentType;
	}

	public void setContentType( ContentType contentType ) {
		this.contentType = contentType;
	}

	public Map<Object, Object> getMap() {
		return map;
	}
	
	public void setMap( Map<Object, Object> result ) {
		this.map = result;
	}

}
