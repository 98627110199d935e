package com.cyderex.ws.soap;

import com.cyderex.ws.wsdl.WsdlOperation;
import com.cyderex.ws.wsdl.WsdlParameter;
import com.cyderex.xsd.Binaries;
import com.cyderex.xsd.XsdBaseTypeConverters;
import com.cyderex.xsd.objects.ByteArrayBinaryObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Stand-in for the host library's SOAP document reader: the parts of an envelope, and the values
 * of a WSDL operation's output parameters in a response (one value, or an array when a part
 * occurs several times; binaries as binary objects).
 */
public class SoapDocumentReader {

	private final WsdlOperation operation;

	private final Document document;

	public SoapDocumentReader(WsdlOperation operation, Document document) {
		this.operation = operation;
		this.document = document;
	}

	public Map<WsdlParameter, Object> getParameterValues() throws Exception {
		Map<WsdlParameter, Object> values = new LinkedHashMap<WsdlParameter, Object>();
		Element parent = getSOAPBody(document.getRootElement());
		if (operation.getStyle() == SoapBindingStyle.RPC_LITERAL) {
			parent = getSOAPBodyFirstChild(document.getRootElement());
		}
		if (parent == null || operation.getOutputMessage() == null) {
			return values;
		}
		for (WsdlParameter parameter : operation.getOutputMessage().getParameters()) {
			List elements = parent.selectNodes("*[local-name()='" + parameter.getElementName().getName() + "']");
			Object[] items = new Object[elements.size()];
			for (int i = 0; i < items.length; i++) {
				String text = ((Element) elements.get(i)).getText();
				items[i] = parameter.isBinaryType() ? new ByteArrayBinaryObject(parameter.getId(), Binaries.getBytes(text,
						parameter.getType())) : XsdBaseTypeConverters.toJavaValue(parameter.getType(), text);
			}
			values.put(parameter, items.length == 1 ? items[0] : items.length == 0 ? null : items);
		}
		return values;
	}

	public static Element getSOAPHeader(Element envelope) {
		return child(envelope, "Header");
	}

	public static Element getSOAPBody(Element envelope) {
		return child(envelope, "Body");
	}

	public static Element getSOAPFault(Element envelope) {
		return child(getSOAPBody(envelope), "Fault");
	}

	public static Element getSOAPBodyFirstChild(Element envelope) {
		Element body = getSOAPBody(envelope);
		return body == null || body.elements().isEmpty() ? null : (Element) body.elements().get(0);
	}

	private static Element child(Element parent, String localName) {
		return parent == null ? null : (Element) parent.selectSingleNode("*[local-name()='" + localName + "']");
	}
}
