package com.cyderex.ws.soap;

import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.ws.wsdl.WsdlOperation;
import com.cyderex.ws.wsdl.WsdlParameter;
import com.cyderex.xsd.Binaries;
import com.cyderex.xsd.XsdBaseTypeConverters;
import com.cyderex.xsd.objects.IBinaryObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Stand-in for the host library's SOAP document builder: envelopes, headers, bodies and faults,
 * and the request of a WSDL operation from its parameter values (RPC: an element of the
 * operation in its namespace holding one element per part; document: the parts' elements).
 */
public class SoapDocumentBuilder {

	private final WsdlOperation operation;

	private final List headers = new ArrayList();

	private final Map values = new HashMap();

	public SoapDocumentBuilder(WsdlOperation operation) {
		this.operation = operation;
	}

	public void addHeader(Branch header) {
		headers.add(header);
	}

	public void setParameter(String id, Object value) {
		values.put(id, value);
	}

	public Document build() throws Exception {
		Document document = DocumentHelper.createDocument();
		Element envelope = addSOAPEnvelope(document, operation.getSoapVersion());
		if (!headers.isEmpty()) {
			Element header = addSOAPHeader(envelope);
			for (Iterator iter = headers.iterator(); iter.hasNext();) {
				Branch branch = (Branch) iter.next();
				header.add((branch instanceof Document ? ((Document) branch).getRootElement() : (Element) branch).createCopy());
			}
		}
		Element parent = addSOAPBody(envelope);
		if (operation.getStyle() == SoapBindingStyle.RPC_LITERAL) {
			parent = parent.addElement(QName.get("m:" + operation.getId(), operation.getNamespaceUri()));
		}
		if (operation.getInputMessage() != null) {
			for (WsdlParameter parameter : operation.getInputMessage().getParameters()) {
				Object[] items = BeanHelper.asObjectArray(values.get(parameter.getId()));
				for (int i = 0; i < items.length; i++) {
					Element element = parent.addElement(parameter.getElementName());
					if (items[i] instanceof Branch) {
						Branch branch = (Branch) items[i];
						element.add((branch instanceof Document ? ((Document) branch).getRootElement() : (Element) branch).createCopy());
					} else if (items[i] instanceof IBinaryObject) {
						element.setText(Binaries.toString((IBinaryObject) items[i], parameter.getType()));
					} else if (items[i] != null) {
						element.setText(XsdBaseTypeConverters.toXsdValue(parameter.getType(), items[i]));
					}
				}
			}
		}
		return document;
	}

	public static Element addSOAPEnvelope(Document document, SoapVersion version) {
		return document.addElement(QName.get("soap:Envelope", (version == null ? SoapVersion.SOAP_11 : version).namespaceUri));
	}

	public static Element addSOAPHeader(Element envelope) {
		Element header = DocumentHelper.createElement(QName.get("soap:Header", envelope.getNamespaceURI()));
		envelope.content().add(0, header);
		return header;
	}

	public static Element addSOAPBody(Element envelope) {
		return envelope.addElement(QName.get("soap:Body", envelope.getNamespaceURI()));
	}

	/** Adds a fault of the server (the receiver in SOAP 1.2) with the message. */
	public static Element addSOAPFault(Element body, String message) {
		String ns = body.getNamespaceURI();
		Element fault = body.addElement(QName.get("soap:Fault", ns));
		if (SoapVersion.SOAP_12.namespaceUri.equals(ns)) {
			fault.addElement(QName.get("soap:Code", ns)).addElement(QName.get("soap:Value", ns)).setText("soap:Receiver");
			fault.addElement(QName.get("soap:Reason", ns)).addElement(QName.get("soap:Text", ns)).setText(String.valueOf(message));
		} else {
			fault.addElement("faultcode").setText("soap:Server");
			fault.addElement("faultstring").setText(String.valueOf(message));
		}
		return fault;
	}

	/** Adds a fault with the message and, as its detail, the cause's stack trace. */
	public static Element addSOAPFault(Element body, String message, Throwable cause) {
		Element fault = addSOAPFault(body, message);
		addSOAPFaultDetail(fault, cause);
		return fault;
	}

	/** Adds the fault's detail, holding the detail's text (a Throwable's stack trace) when not null. */
	public static Element addSOAPFaultDetail(Element fault, Object detail) {
		String ns = fault.getNamespaceURI();
		Element element = SoapVersion.SOAP_12.namespaceUri.equals(ns) ? fault.addElement(QName.get("soap:Detail", ns))
				: fault.addElement("detail");
		if (detail != null) {
			element.setText(detail instanceof Throwable ? ExceptionUtils.getFullStackTrace((Throwable) detail) : detail.toString());
		}
		return element;
	}
}
