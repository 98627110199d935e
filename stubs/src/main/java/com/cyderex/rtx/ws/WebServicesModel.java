package com.cyderex.rtx.ws;

import com.cyderex.ws.soap.SoapBindingStyle;
import com.cyderex.ws.soap.SoapVersion;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Element;

/**
 * Stand-in for the runtime host's model of the web services that the application offers, read
 * from the web-services descriptor (id "_ws"): {@code <WebServices id="_ws"
 * targetNamespace="urn:x" soapVersion="1.1">} with SOAP ports {@code <Port name="p" style="rpc">}
 * (or "document") holding operations {@code <Operation name="op" unit="solicitUnit"/>}, and REST
 * operations {@code <Resource name="op" unit="solicitUnit"/>}; each operation's unit starts the
 * chain that answers it.
 */
public class WebServicesModel {

	/** A SOAP port. */
	public static class PortModel {

		public final String name;

		public final SoapBindingStyle soapBindingStyle;

		public final WebServicesModel webServicesModel;

		PortModel(String name, SoapBindingStyle soapBindingStyle, WebServicesModel webServicesModel) {
			this.name = name;
			this.soapBindingStyle = soapBindingStyle;
			this.webServicesModel = webServicesModel;
		}
	}

	/** An operation: its name, the unit that starts its chain, and its port (null for REST). */
	public static class OperationModel {

		public final String name;

		public final String unitId;

		public final PortModel port;

		OperationModel(String name, String unitId, PortModel port) {
			this.name = name;
			this.unitId = unitId;
			this.port = port;
		}
	}

	private final String targetNamespaceURI;

	private final SoapVersion soapVersion;

	private final Map operations = new LinkedHashMap();

	public WebServicesModel(Element descr) {
		this.targetNamespaceURI = descr == null ? "" : descr.attributeValue("targetNamespace", "");
		this.soapVersion = SoapVersion.getByVersion(descr == null ? null : descr.attributeValue("soapVersion"));
		if (descr == null) {
			return;
		}
		for (Iterator ports = descr.elementIterator("Port"); ports.hasNext();) {
			Element p = (Element) ports.next();
			PortModel port = new PortModel(p.attributeValue("name"), SoapBindingStyle.of(p.attributeValue("style")), this);
			for (Iterator ops = p.elementIterator("Operation"); ops.hasNext();) {
				add((Element) ops.next(), port);
			}
		}
		for (Iterator ops = descr.elementIterator("Resource"); ops.hasNext();) {
			add((Element) ops.next(), null);
		}
	}

	private void add(Element op, PortModel port) {
		operations.put(op.attributeValue("name"), new OperationModel(op.attributeValue("name"), op.attributeValue("unit"), port));
	}

	public String getTargetNamespaceURI() {
		return targetNamespaceURI;
	}

	public SoapVersion getDefaultSoapVersion() {
		return soapVersion;
	}

	/** The operation of that name, or null. */
	public OperationModel getOperation(String name) {
		return (OperationModel) operations.get(name);
	}

	/** The operation whose chain starts at that unit, or null. */
	public OperationModel getOperationByUnit(String unitId) {
		for (Iterator iter = operations.values().iterator(); iter.hasNext();) {
			OperationModel op = (OperationModel) iter.next();
			if (op.unitId.equals(unitId)) {
				return op;
			}
		}
		return null;
	}
}
