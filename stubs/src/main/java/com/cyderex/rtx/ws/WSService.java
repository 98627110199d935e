package com.cyderex.rtx.ws;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.ws.ContentType;
import com.cyderex.ws.rest.Method;
import com.cyderex.ws.soap.SoapBindingStyle;
import com.cyderex.ws.soap.SoapVersion;
import com.cyderex.ws.wadl.ParameterStyle;
import com.cyderex.ws.wadl.WadlDescription;
import com.cyderex.ws.wadl.WadlMessage;
import com.cyderex.ws.wadl.WadlMethod;
import com.cyderex.ws.wadl.WadlParameter;
import com.cyderex.ws.wadl.WadlRepresentation;
import com.cyderex.ws.wadl.WadlService;
import com.cyderex.ws.wsdl.WsdlMessage;
import com.cyderex.ws.wsdl.WsdlOperation;
import com.cyderex.ws.wsdl.WsdlParameter;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.DOMWriter;

/**
 * Stand-in for the runtime host's web-services service, served as "_ws": the model of the web
 * services that the application offers, and the operations of the services that it calls. Both
 * come from the web-services descriptor (id "_ws", see WebServicesModel), whose providers name a
 * WSDL or WADL file of the application: {@code <Provider id="quotes" wsdl="ws/quotes.wsdl"
 * url="http://127.0.0.1:8089/soap"/>} (url, when given, replaces the file's address). A WSDL
 * operation is read from the file's port type, first SOAP binding and port, its parameters being
 * the parts of its messages (a part's element typed by the file's schemas); a WADL method is
 * found by id, its URL being the resources' base and the resources' paths.
 */
public class WSService extends AbstractService {

	public WSService(String id, RTXManager mgr, Element descr) {
		super(id, mgr, descr);
	}

	public static WSService get(RTXManager mgr) {
		return (WSService) mgr.getService("_ws");
	}

	public WebServicesModel getWebServicesModel() {
		return new WebServicesModel(getManager().getDescriptor("_ws"));
	}

	/** The WSDL operation or WADL method of a provider; null when the provider has none of that name. */
	public <T> T getWebServiceOperation(String providerId, String operation) throws RTXException {
		Element ws = getManager().getDescriptor("_ws");
		Element provider = ws == null ? null : (Element) ws.selectSingleNode("Provider[@id='" + providerId + "']");
		if (provider == null) {
			throw new RTXException("No web service provider '" + providerId + "'");
		}
		try {
			if (provider.attributeValue("wsdl") != null) {
				return (T) readWsdlOperation(provider, operation);
			}
			return (T) readWadlMethod(provider, operation);
		} catch (RTXException e) {
			throw e;
		} catch (Exception e) {
			throw new RTXException("Invalid description of web service provider '" + providerId + "'", e);
		}
	}

	private WsdlOperation readWsdlOperation(Element provider, String name) throws Exception {
		Element defs = read(provider.attributeValue("wsdl")).getRootElement();
		Element portTypeOp = (Element) defs.selectSingleNode(child("portType") + "/" + child("operation") + "[@name='" + name + "']");
		if (portTypeOp == null) {
			return null;
		}
		XmlSchemaCollection schemas = readSchemas(defs, defs.selectNodes(child("types") + "/" + child("schema")));
		Element bindingOp = (Element) defs.selectSingleNode(child("binding") + "/" + child("operation") + "[@name='" + name + "']");
		String style = StringUtils.defaultIfEmpty(bindingOp.valueOf(child("operation") + "/@style"),
				bindingOp.getParent().valueOf(child("binding") + "/@style"));
		SoapBindingStyle bindingStyle = SoapBindingStyle.of(style);
		Element address = (Element) defs.selectSingleNode(child("service") + "/" + child("port") + "/" + child("address"));
		String url = provider.attributeValue("url", address == null ? null : address.attributeValue("location"));
		SoapVersion version = address != null && address.getNamespaceURI().endsWith("/soap12/") ? SoapVersion.SOAP_12
				: SoapVersion.SOAP_11;
		String namespace = StringUtils.defaultIfEmpty(bindingOp.valueOf(child("input") + "/" + child("body") + "/@namespace"),
				defs.attributeValue("targetNamespace"));
		return new WsdlOperation(name, url, bindingOp.valueOf(child("operation") + "/@soapAction"), bindingStyle, version,
				namespace, readMessage(defs, portTypeOp.element("input"), bindingStyle, schemas),
				readMessage(defs, portTypeOp.element("output"), bindingStyle, schemas));
	}

	private WsdlMessage readMessage(Element defs, Element io, SoapBindingStyle style, XmlSchemaCollection schemas) {
		if (io == null) {
			return null;
		}
		String message = io.attributeValue("message");
		Element m = (Element) defs.selectSingleNode(child("message") + "[@name='" + localName(message) + "']");
		List parameters = new ArrayList();
		for (Iterator iter = m.elements().iterator(); iter.hasNext();) {
			Element part = (Element) iter.next();
			QName elementName = QName.get(part.attributeValue("name"));
			XsdBaseType type = XsdBaseType.getByXsdName(localName(part.attributeValue("type")));
			if (part.attributeValue("element") != null) {
				String ref = part.attributeValue("element");
				String ns = part.getNamespaceForPrefix(StringUtils.substringBefore(ref, ":")).getURI();
				XmlSchemaElement element = schemas.getElementByQName(new javax.xml.namespace.QName(ns, localName(ref)));
				type = XsdHelper.getBaseType(XsdHelper.getSchemaType(element, schemas), schemas);
				if (style == SoapBindingStyle.DOCUMENT_LITERAL) {
					elementName = QName.get(localName(ref), ns);
				}
			}
			parameters.add(new WsdlParameter(part.attributeValue("name"), elementName, type));
		}
		return new WsdlMessage(parameters);
	}

	private WadlMethod readWadlMethod(Element provider, String id) throws Exception {
		Element application = read(provider.attributeValue("wadl")).getRootElement();
		Element method = (Element) application.selectSingleNode("//" + child("method") + "[@id='" + id + "']");
		if (method == null) {
			return null;
		}
		XmlSchemaCollection schemas = readSchemas(application, application.selectNodes(child("grammars") + "/" + child("schema")));
		for (Iterator iter = application.selectNodes(child("grammars") + "/" + child("include")).iterator(); iter.hasNext();) {
			File file = new File(new File(getManager().getApplicationDirectory(), provider.attributeValue("wadl")).getParentFile(),
					((Element) iter.next()).attributeValue("href"));
			schemas.read(new StreamSource(file), null);
		}
		String path = "";
		List requestParameters = new ArrayList();
		for (Element e = method.getParent(); "resource".equals(e.getName()); e = e.getParent()) {
			path = "/" + StringUtils.strip(e.attributeValue("path", ""), "/") + path;
			addParameters(e, requestParameters);
		}
		Element resources = (Element) application.selectSingleNode(child("resources"));
		String url = StringUtils.removeEnd(provider.attributeValue("url", resources.attributeValue("base")), "/") + path;
		WadlService service = new WadlService(new WadlDescription(schemas));
		return new WadlMethod(service, Method.valueOf(method.attributeValue("name")), url,
				readWadlMessage(method.element("request"), requestParameters, schemas),
				readWadlMessage(method.element("response"), new ArrayList(), schemas));
	}

	private WadlMessage readWadlMessage(Element message, List parameters, XmlSchemaCollection schemas) {
		List representations = new ArrayList();
		if (message != null) {
			addParameters(message, parameters);
			for (Iterator iter = message.elements("representation").iterator(); iter.hasNext();) {
				Element r = (Element) iter.next();
				String ref = r.attributeValue("element");
				XmlSchemaElement element = ref == null ? null : schemas.getElementByQName(new javax.xml.namespace.QName(
						r.getNamespaceForPrefix(StringUtils.substringBefore(ref, ":")).getURI(), localName(ref)));
				representations.add(new WadlRepresentation(ContentType.of(r.attributeValue("mediaType")), element));
			}
		}
		return new WadlMessage(parameters, representations);
	}

	private static void addParameters(Element parent, List parameters) {
		for (Iterator iter = parent.elements("param").iterator(); iter.hasNext();) {
			Element p = (Element) iter.next();
			parameters.add(new WadlParameter(p.attributeValue("id", p.attributeValue("name")), p.attributeValue("name"),
					ParameterStyle.of(p.attributeValue("style"))));
		}
	}

	/** The schemas of schema elements of a description, with the namespaces that the description declares. */
	private static XmlSchemaCollection readSchemas(Element root, List schemaElements) throws Exception {
		XmlSchemaCollection schemas = new XmlSchemaCollection();
		for (Iterator iter = schemaElements.iterator(); iter.hasNext();) {
			Element schema = ((Element) iter.next()).createCopy();
			for (Iterator ns = root.declaredNamespaces().iterator(); ns.hasNext();) {
				Namespace namespace = (Namespace) ns.next();
				if (schema.getNamespaceForPrefix(namespace.getPrefix()) == null) {
					schema.add(namespace);
				}
			}
			schemas.read(new DOMWriter().write(DocumentHelper.createDocument(schema)), null);
		}
		return schemas;
	}

	private Document read(String path) throws Exception {
		InputStream in = new FileInputStream(new File(getManager().getApplicationDirectory(), path));
		try {
			return XMLUtils.parse(in);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	private static String child(String localName) {
		return "*[local-name()='" + localName + "']";
	}

	private static String localName(String qualifiedName) {
		return qualifiedName == null ? null : qualifiedName.substring(qualifiedName.indexOf(':') + 1);
	}
}
