package com.cyderex.rtx.ws;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.DescriptorHelper;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Stand-in for the runtime host's SOAP header of an incoming request:
 * {@code <SoapHeader id="" name="Token" nsURI=""/>} (the id defaults to the name).
 */
public class SoapHeader {

	private final String id;

	private final QName qName;

	private SoapHeader(String id, QName qName) {
		this.id = id;
		this.qName = qName;
	}

	public static SoapHeader createNew(Element descr, RTXService service) throws RTXException {
		String name = DescriptorHelper.getAttribute(descr, "name", true, service);
		return new SoapHeader(descr.attributeValue("id", name), QName.get(name, descr.attributeValue("nsURI", "")));
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return qName.getName();
	}

	public QName getQName() {
		return qName;
	}
}
