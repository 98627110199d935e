/*
 * Turns an incoming web request into a SolictUnitBean whose map holds the request's values under
 * the ids of the configured parameters. The constructor reads the Operation descriptor, builds the
 * XPath that finds the operation element, and loads the SOAP header and form-data parameter
 * definitions. execute picks the REST or SOAP path from the service mode in the operation context.
 * Both paths read a body that was already parsed into the context under "wsInputDocument" and then
 * add header values. Plain body extraction must run before the complex step, because the complex
 * step reads back what the plain step stored and flattens it into "<id>_<nodeId>" entries.
 */
package com.cyderex.units.ws.rtx;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaObject;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXSessionAwareService;
import com.cyderex.rtx.blob.ByteArrayBLOBData;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.ws.BodyParameter;
import com.cyderex.rtx.ws.FormDataParameter;
import com.cyderex.rtx.ws.Header;
import com.cyderex.rtx.ws.QueryStringParameter;
import com.cyderex.rtx.ws.SoapAwareService;
import com.cyderex.rtx.ws.SoapHeader;
import com.cyderex.rtx.ws.WSService;
import com.cyderex.rtx.ws.WebServicesModel;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.rtx.xsd.IXsdProvider;
import com.cyderex.rtx.xsd.XsdService;
import com.cyderex.units.ws.rtx.beans.SolictUnitBean;
import com.cyderex.ws.ContentType;
import com.cyderex.ws.ServiceMode;
import com.cyderex.ws.rest.Method;
import com.cyderex.ws.soap.SoapBindingStyle;
import com.cyderex.ws.soap.SoapDocumentReader;
import com.cyderex.xsd.Binaries;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdBaseTypeConverters;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.documents.DocumentNode;
import com.cyderex.xsd.json.JsonDocumentReader;
import com.cyderex.xsd.json.JsonDocumentUtils;
import com.cyderex.xsd.objects.IBinaryObject;
import com.cyderex.xsd.xml.XmlDocumentReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Per-request state lives only in the context maps and the returned bean; the fields are set once
 * in the constructor.
 */
public class SolicitUnitService extends AbstractWebServiceUnitService implements RTXSessionAwareService, SoapAwareService {

	/**
	 * Local name of the operation element searched for in an RPC-literal SOAP body.
	 */
	protected   String      operationName;
	/**
	 * Namespace of the operation element; when blank, the target namespace of the web services
	 * model is used instead.
	 */
	protected   String      operationNSURI;
	/**
	 * XPath built by the constructor, evaluated relative to the SOAP body.
	 */
	protected   String      opElemXPath;
	protected   boolean stateful;
	/**
	 * Decides how a REST POST or PUT body is read; the SOAP path ignores it and always reports
	 * XML.
	 */
	protected ContentType contentType;
	protected   Method requestMethod;
	protected        List<SoapHeader>       soapHeaders;
	protected        List<FormDataParameter> formDataParameters;
	
	/**
	 * Reads the required Operation child and its attributes; a blank operation name aborts
	 * construction with an RTXException.
	 */
	public SolicitUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);
		Element operation = DescriptorHelper.getChild(descr, "Operation", true, this);
		operationName = DescriptorHelper.getAttribute(operation, "name", true, this);
		operationNSURI = DescriptorHelper.getAttribute(operation, "nsURI", true, this);
		// Only the exact string "true" makes the service stateful; a missing attribute or "TRUE"
		// leaves it false.
		stateful = "true".equals(DescriptorHelper.getAttribute(operation, "stateful", false, this));
		contentType = ContentType.of(DescriptorHelper.getAttribute(operation, "contentType", false, this));
		// Enum valueOf rejects any text that is not exactly a constant name of Method.
		requestMethod = Method.valueOf(DescriptorHelper.getAttribute(operation, "requestMethod", true, this));	
		
		//prepare the XPath query to match the service operation element
		if (StringUtils.isBlank(operationName)) {
			throw new RTXException("The SolicitUnit name has not been set.");
		}
		// With no explicit namespace, the element may be unqualified or in the target namespace.
		// For example, name "getOrder" and tns "urn:x" give *[local-name() = 'getOrder' and
		// (namespace-uri() = '' or namespace-uri() = 'urn:x')].
		if (StringUtils.isBlank(operationNSURI)) {
			String tns = WSService.get(getManager()).getWebServicesModel().getTargetNamespaceURI();
			opElemXPath = new StringBuilder()
					.append("*[local-name() = '")
					.append(operationName)
					.append("' and (namespace-uri() = '' or namespace-uri() = '")
					.append(tns)
					.append("')]")
					.toString();
		} 
		else {
			opElemXPath = new StringBuilder()
					.append("*[local-name() = '")
					.append(operationName)
					.append("' and namespace-uri() = '")
					.append(operationNSURI)
					.append("']")
					.toString();
		}
		
		//soap headers
		soapHeaders = new ArrayList<SoapHeader>();
		// Each SoapHeaders/SoapHeader element of the descriptor becomes one header definition, in
		// document order.
		Iterator<?> iter = descr.selectNodes("SoapHeaders/SoapHeader").iterator();
		while(iter.hasNext()) {
			soapHeaders.add(SoapHeader.createNew((Element)iter.next(), this));
		}
		// Wrapped as unmodifiable because getSoapHeaders hands the list out directly.
		soapHeaders = Collections.unmodifiableList(soapHeaders);
		
		//form data parameters
		List<FormDataParameter> tempFormDataParameters = new ArrayList<FormDataParameter>();
		// FormDataParameters is optional; when it is absent the list stays empty. When present,
		// every child element is treated as a parameter, whatever its name.
		Element bodyParams = DescriptorHelper.getChild(descr, "FormDataParameters", false, this);
		if (bodyParams!=null){
			Iterator<?> iterator = bodyParams.elementIterator();
			while(iterator.hasNext()) {
				tempFormDataParameters.add(FormDataParameter.createNew((Element) iterator.next(), this));
			}
		}
		formDataParameters = Collections.unmodifiableList(tempFormDataParameters);			
	}

	
	public boolean isStateful() throws RTXException {
		return stateful;
	}

	public Object execute(Map operationContext, Map sessionContext) throws RTXException {		
		// Any mode other than REST, including a missing entry, falls through to the SOAP path.
		if (ServiceMode.REST == ServiceMode.of(operationContext.get("com.cyderex.rtx.WR_SERVICE_MODE"))){
			return executeREST(operationContext, sessionContext);
		}
		return executeSOAP(operationContext, sessionContext);
	}

	@SuppressWarnings("unchecked")
	private Object executeREST(Map<Object, Object> operationContext, Map<Object, Object> sessionContext) throws RTXException {
		
		// REST failures throw RTXException instead of returning an error bean, unlike the SOAP
		// path.
		SolictUnitBean result = new SolictUnitBean();
		result.setContentType(contentType);
		result.setRequestMethod(requestMethod);
		
		//prepare output parameters
		Map<Object, Object> outputParameters = new HashMap<Object, Object>();		
		//add request parameters
		Map<Object, Object> requestParameters = (Map<Object, Object>)operationContext.get("com.cyderex.rtx.WR_REQUEST_PARAMETERS");
		// Raw request parameters are copied first, so the typed and header values added later
		// overwrite them on equal keys. A key prefixed with this service's id loses the prefix:
		// for id "svc1", "svc1.limit" becomes "limit". Null values are skipped.
		for (Map.Entry<Object, Object> entry:requestParameters.entrySet()){
			if (entry.getValue()!=null){
				String key = BeanHelper.asString(entry.getKey());
				key = StringUtils.removeStart(key, getId() + ".");
				outputParameters.put(key, BeanHelper.asString(entry.getValue()));
			}
		}
		
		//extract query string parameters
		for (QueryStringParameter parameter:queryStringParameters){
			// Looked up by the parameter's plain name, not by the id-prefixed form handled above.
			Object value = requestParameters.get(parameter.getName());
			if (value == null) {
			  value = parameter.getDefaultValue();
			}
			if (value!=null){
				try{
					// A multi-valued parameter is joined with "_" before conversion, so ["a","b"]
					// is converted as "a_b". A conversion failure stops the whole request.
					value = XsdBaseTypeConverters.toJavaValue(parameter.getXsdBaseType(), StringUtils.join(BeanHelper.asStringArray(value), "_"));
				}catch (Throwable e) {
					throw new RTXException("Invalid value '" + value + "' for parameter " + parameter, e);					
				}
				outputParameters.put(parameter.getId(), value);
			}			
		}
		
		// Built only when tracing is on, so normal requests do not pay for the string building.
		if (getLog().isTraceEnabled()){
			StringBuffer sb = new StringBuffer();
			for (Map.Entry<Object, Object> entry : requestParameters.entrySet()){
				Object v = entry.getValue();
				if (v instanceof String[]){
					v= StringUtils.join((String[])v, ',');
				}
				sb.append(entry.getKey() + "=" + v);
			}
			logTrace("Request parameters: "+SystemUtils.LINE_SEPARATOR + sb.toString());
		}
	
		// Only POST and PUT read a body; other methods get only request parameters and headers.
		if (Method.POST == requestMethod || Method.PUT == requestMethod){	
			
			try{				
				// For XML the document root itself plays the role of the operation element, so
				// body parameters are matched among its direct children.
				if (ContentType.XML == contentType) {
					
					Document document = (Document)operationContext.get("wsInputDocument");
					extractXmlParameterValues(document.getRootElement(), outputParameters, operationContext);					
					extractXmlComplexParameterValues(outputParameters, operationContext);	
					
				
				}else if (ContentType.JSON == contentType) {
					
					JsonNode jsonDocument = 
							(JsonNode)operationContext.get("wsInputDocument"); 					
					extractJsonParameterValues(jsonDocument, outputParameters, operationContext);
					extractJsonComplexParameterValues(outputParameters, operationContext);
				
					
				}else if (ContentType.MULTIPART_FORM_DATA == contentType){

					Map<String, RTXBLOBData> fileParts = (Map<String, RTXBLOBData>)operationContext.get("wsFormDataFileParts");
					Map<String, String> stringParts = (Map<String, String>)operationContext.get("wsFormDataStringParts");
					
					// A file part wins over a string part with the same name. The value is stored
					// under "<id>_<name>", so with id "up" and name "file" the key is "up_file".
					for (FormDataParameter formDataParameter : formDataParameters){
						Object parameterValue = fileParts.get(formDataParameter.getName());
						if (parameterValue == null) {
							parameterValue = stringParts.get(formDataParameter.getName());
						}
						if (parameterValue!=null){
							outputParameters.put(formDataParameter.getId() + "_" + formDataParameter.getName(), parameterValue);
						}
					}
				}
			}catch(Exception e){
				throw new RTXException("Unable to read request body", e);
			}
		}
		
		//add request headers
		HttpServletRequest request = (HttpServletRequest)operationContext.get("HTTP_SERVLET_REQUEST");
		// A header that is missing or empty falls back to its default. Headers are applied last,
		// so they override any earlier entry with the same id.
		for (Header header : headers) {
			String value = StringUtils.defaultIfEmpty(request.getHeader(header.getName()), header.getDefaultValue());
			if (value != null) {
				outputParameters.put(header.getId(), value);
			}
		}
		result.setMap(outputParameters);
		
		// Attachment arrays are passed through as found in the context and may be null.
		result.setAttachmentBlobs((Object[])operationContext.get("wsInputAttachmentBlobs"));
		result.setAttachmentCids((Object[])operationContext.get("wsInputAttachmentCids"));
		
		result.setResultCode("success");
		return result;
	}
	
	private Object executeSOAP(Map<Object, Object> operationContext, Map<Object, Object> sessionContext) throws RTXException {
		
		// SOAP requests are always reported as XML posted with POST, whatever the configured
		// content type and method.
		SolictUnitBean result = new SolictUnitBean();
		result.setContentType(ContentType.XML);
		result.setRequestMethod(Method.POST);
		
		Document doc = (Document)operationContext.get("wsInputDocument");
		// Missing input is reported through the bean's error code rather than thrown.
		if (doc == null) {
			fail("Could not find the SOAP envelope in the operation context, with key 'RTXConstants.INPUT_SOAP_ENV_KEY'", null, result);
			return result;
		}
		if (getLog().isTraceEnabled()) {
			logTrace("Request document: "+SystemUtils.LINE_SEPARATOR + XMLUtils.toString(doc));
		}
		
		try {
			//save the request
			result.setSoapEnvelope(doc);
			
			//get SOAP Body
			Element soapEnvelope = doc.getRootElement();
			Element soapBody = SoapDocumentReader.getSOAPBody(soapEnvelope);
			
			//prepare output parameters
			Map<Object, Object> outputParameters = new HashMap<Object, Object>();
			
			WebServicesModel.OperationModel operationModel = (WebServicesModel.OperationModel)operationContext.get("com.cyderex.rtx.WS_OPERATION_MODEL");
			
			// RPC style wraps the parameters in an operation element. Document style puts the
			// parameter elements directly in the body.
			if(SoapBindingStyle.RPC_LITERAL == operationModel.port.soapBindingStyle) {

				//find the operation element
				Element opElement = (Element)soapBody.selectSingleNode(opElemXPath);
				if (opElement == null) {
					fail("Expected element '"+operationName+"' with namespace URI '"+operationNSURI+"' in the SOAP body", null, result);
					return result;
				}
				
				//add request parameters
				extractXmlParameterValues(opElement, outputParameters, operationContext);					
			
			} else if (SoapBindingStyle.DOCUMENT_LITERAL == operationModel.port.soapBindingStyle) {
				
				for (BodyParameter bodyParameter : bodyParameters) {					
					
					// In document style each match is copied as its own Document without any type
					// conversion, even for parameters with no XSD provider. One match is stored as
					// a single Document; several are stored as a Document array.
					List<Element> children = getElements(soapBody, bodyParameter.getQName());
					if (children.isEmpty()) {
						continue;
					}
					Document[] values = new Document[children.size()];
						for (int j = 0; j < values.length; j++) {
							values[j] = DocumentHelper.createDocument(children.get(j).createCopy());
						}
					if (values.length == 1) {
						outputParameters.put(bodyParameter.getId(), values[0]);
					} else {
						outputParameters.put(bodyParameter.getId(), values);
					}
				}					
			}
			
			//add complex output parameters  
			try{
				// Complex flattening needs the Documents stored just above, so it must follow the
				// per-style extraction.
				extractXmlComplexParameterValues(outputParameters, operationContext);
			}catch(Exception e){
				throw new RTXException("Unable to extract complex parameters values from XML body", e);
			}
			
			//add soap headers
			HttpServletRequest request = (HttpServletRequest)operationContext.get("HTTP_SERVLET_REQUEST");
			// The XPath searches the whole document for any element named Header and takes its
			// matching child. Without a namespace the plain name step matches only an unqualified
			// header element.
			for (SoapHeader header: soapHeaders){
				String xpath = "//*[local-name() = 'Header' ]/";
				QName headerQName = header.getQName();
				if (!StringUtils.isBlank(headerQName.getNamespaceURI())){
					xpath= new StringBuilder()
					.append(xpath)
					.append("*[local-name() = '")
					.append(headerQName.getName())
					.append("' and namespace-uri() = '")
					.append(headerQName.getNamespaceURI())
					.append("']").toString();					
				}else{
					xpath = xpath  + headerQName.getName();
				}
				// A header element found in the envelope is stored as an Element. Otherwise the
				// HTTP header of the same name is used, as a String.
				Element soapHeader = (Element)doc.selectSingleNode(xpath);
				if (soapHeader != null) {
					outputParameters.put(header.getId(), soapHeader);
				}else{
					String value = request.getHeader(header.getName());
					if (value!=null){
						outputParameters.put(header.getId(), value);
					}					
				}
			}
			//add request headers
			for (Header header : headers) {
				String value = StringUtils.defaultIfEmpty(request.getHeader(header.getName()), header.getDefaultValue());
				if (value != null) {
					outputParameters.put(header.getId(), value);
				}
			}
			
			result.setMap(outputParameters);
			
			result.setResultCode("success");
			
			
			result.setAttachmentBlobs((Object[])operationContext.get("wsInputAttachmentBlobs"));
			result.setAttachmentCids((Object[])operationContext.get("wsInputAttachmentCids"));			
			
			return result;
			
		} catch (RuntimeException e) {
			fail("Unable to execute service", e, result);
			return result;
		} 			
	}
	
	/**
	 * Fills outputParameters for each body parameter that has matching children of opElement.
	 * Parameters with no match get no entry, so the complex step later skips them.
	 */
	private void extractXmlParameterValues(Element opElement, Map<Object, Object> outputParameters, Map<Object, Object> operationContext){
		for (BodyParameter bodyParameter : bodyParameters) {					
			
			List<Element> children = getElements(opElement, bodyParameter.getQName());
			if (children.isEmpty()) {
				continue;
			}
			
			XsdBaseType baseType = bodyParameter.getXsdBaseType();
			// Without an XSD provider, each matching element is converted as a simple value. The
			// result is always stored as an Object array, even for a single match.
			if (bodyParameter.getXsdProvider() == null) {
								
				List<Object> values = new ArrayList<Object>();
				for (Element child : children) {
					String textValue = child.getText();
					if (StringUtils.isBlank(textValue)) {
						// Blank text becomes null for binary types and an empty string for all
						// others.
						values.add(Binaries.isBinaryType(baseType) ? null : "");						
					} else {						
						if (Binaries.isBinaryType(baseType)) {
							try {
								// Binary text is decoded into an in-memory BLOB named after the
								// parameter.
								values.add(new ByteArrayBLOBData(bodyParameter.getName(), Binaries.getBytes(textValue, baseType)));
							} catch (Exception e) {
								// A value that cannot be decoded or converted rejects the whole
								// request.
								throw new IllegalArgumentException("Unable to decode binary data of element " + bodyParameter.getName(), e);
							}
						} else {
							try {
								values.add(XsdBaseTypeConverters.toJavaValue(baseType, textValue));
							} catch (Exception e) {
								throw new IllegalArgumentException("Unable to convert value of element " + bodyParameter.getName() + " to type " + baseType, e);
							}
						}
					}
				}
				outputParameters.put(bodyParameter.getId(), values.toArray());
			} else {
				// XSD model
				if (children.size() > 1) {
					// With an XSD provider the element is kept as XML: several matches give an
					// array of copied Documents, one match gives a single Document. The complex
					// step then reads it.
					Object[] documents = new Object[children.size()];
					for (int i = 0; i < documents.length; i++) {
						documents[i] = DocumentHelper.createDocument(children.get(i).createCopy()); 
					}
					outputParameters.put(bodyParameter.getId(), documents);
				} else {
					outputParameters.put(bodyParameter.getId(), DocumentHelper.createDocument(children.get(0).createCopy()));
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private void extractXmlComplexParameterValues(Map<Object, Object> outputParameters, Map<Object, Object> operationContext) throws Exception {
		
		for (BodyParameter bodyParameter : bodyParameters) {
			IXsdProvider xsdProvider = bodyParameter.getXsdProvider();
			if (xsdProvider == null) {
				continue;
			}
			Object value = outputParameters.get(bodyParameter.getId());
			if (value == null) {
				continue;
			}
			try {
				XmlDocumentReader docReader = XsdService.createXmlDocumentReader(
						xsdProvider,
						bodyParameter.getQName(), 
						bodyParameter.getXsdMapping());
				
				// Array values are processed per element: each value is read through every node
				// and collected per key in array order. Elements that are not dom4j Branches are
				// skipped.
				if (value.getClass().isArray()) {
					Object[] values = BeanHelper.asObjectArray(value);
					if (ArrayUtils.isEmpty(values)) {
						continue;
					}
					MultiValueMap valuesByNodeId = new MultiValueMap();
					for (int j = 0; j < values.length; j++) {	
						if (values[j] instanceof Branch) {
							for (DocumentNode node : docReader.getNodes()) {
								Object nodeValue = docReader.getNodeValue((Branch)values[j], node);
								if (nodeValue instanceof IBinaryObject) {
									nodeValue = convertToBlobData(node.getLabel(), (IBinaryObject) nodeValue, j);
								}
								valuesByNodeId.put(bodyParameter.getId() + "_" + node.getId(), nodeValue);
							}
						}
					}
					// Each collected list becomes an array under its key, so with two documents,
					// "order_qty" holds the value read from each document, in order.
					for (Iterator<?> i = valuesByNodeId.keySet().iterator(); i.hasNext();) {
						String key = (String)i.next();
						outputParameters.put(
								key,
								valuesByNodeId.getCollection(key).toArray());
					}
				} else {
					if (value instanceof Branch) {
						for (DocumentNode node : docReader.getNodes()) {
							Object nodeValue = docReader.getNodeValue((Branch)value, node);
							if (nodeValue instanceof IBinaryObject) {
								// Index -1 marks a single value, so the error message carries no
								// position.
								nodeValue = convertToBlobData(node.getLabel(), (IBinaryObject) nodeValue, -1);
							}
							// For a single value, nodes with no value are left out of the map.
							if (nodeValue != null) {
								outputParameters.put(
										bodyParameter.getId() + "_" + node.getId(),
										nodeValue);
							}
						}
					}		
				}
				
			} catch (Exception e) {
				throw new RTXException("Unable to read XML fragment for parameter " + bodyParameter, e);
			}
			
		}
	}
	
	/**
	 * Reads JSON body values into outputParameters by parameter id, ready for
	 * extractJsonComplexParameterValues.
	 */
	private void extractJsonParameterValues(JsonNode jsonDocument, Map<Object, Object> outputParameters, Map<Object, Object> operationContext) throws Exception{

		// With zero or several body parameters, the root must be an object whose fields are named
		// by each parameter's local name; any other root fails the cast and is rethrown as
		// RTXException.
		if (bodyParameters.size()!=1){		

			for (BodyParameter xsdParameter : bodyParameters) {		
				try{					
					outputParameters.put(xsdParameter.getId(), 
							JsonDocumentUtils.getValue((ObjectNode)jsonDocument, xsdParameter.getQName().getName(), xsdParameter.getXsdBaseType()));
					
				}catch(Exception e){
					throw new RTXException("Unable to read value for parameter " + xsdParameter, e);
				}				
			}			
		}else{
			
			// A single body parameter may take the whole body. An array root yields all its
			// values. An object root is either read by field name or, for anyType, kept as the
			// whole node. Any other root kind adds no entry.
			BodyParameter xsdParameter = bodyParameters.get(0);
			try{
				if (jsonDocument instanceof ArrayNode){
					outputParameters.put(xsdParameter.getId(),				
							JsonDocumentUtils.getValues((ArrayNode)jsonDocument, xsdParameter.getXsdBaseType()));
				}else if (jsonDocument instanceof ObjectNode){					
					if (XsdBaseType.ANYTYPE != xsdParameter.getXsdBaseType()){
						outputParameters.put(xsdParameter.getId(), 
								JsonDocumentUtils.getValue((ObjectNode)jsonDocument, xsdParameter.getQName().getName(), xsdParameter.getXsdBaseType()));
					}else{
						outputParameters.put(xsdParameter.getId(), jsonDocument);
					}
				}				
			}catch(Exception e){
				throw new RTXException("Unable to read value for parameter " + xsdParameter, e);
			}	
		}		
	}
	
	@SuppressWarnings("unchecked")
	private void extractJsonComplexParameterValues(Map<Object, Object> outputParameters, Map<Object, Object> operationContext) throws Exception{
	
		for (BodyParameter bodyParameter : bodyParameters) {
			
			IXsdProvider xsdProvider = bodyParameter.getXsdProvider();
			if (bodyParameter.getXsdProvider() == null) {
				continue;
			}
			Object value = outputParameters.get(bodyParameter.getId());
			if (value == null) {
				continue;
			}
			
			XmlSchemaObject xmlSchemaObj = xsdProvider
					.getXmlSchemaObjectProvider()
					.getXmlSchemaObject(bodyParameter.getXsdMapping());
	
			XmlSchemaType xmlSchemaType = XsdHelper.getSchemaType(xmlSchemaObj, xsdProvider.getXmlSchemas());
			// A simple schema type has no nodes to walk. For an element, the value is copied once
			// under "<id>_<elementName>" and the parameter is skipped.
			if(xmlSchemaType instanceof XmlSchemaSimpleType){
				if(xmlSchemaObj instanceof XmlSchemaElement && value!=null) {
					outputParameters.put(bodyParameter.getId() + "_" + XsdHelper.getName(xmlSchemaObj), value);
				}
				continue;
			}
			
			try {
				JsonDocumentReader docReader = XsdService.createJsonDocumentReader(
						xsdProvider,
						bodyParameter.getQName(), 
						bodyParameter.getXsdMapping());
				
				if (value.getClass().isArray()) {
					// Each array element is cast to a JsonNode and read through every schema node.
					// Values are collected per key so that each key ends up holding one array.
					Object[] values = (Object[])value;
					MultiValueMap valuesByNodeId = new MultiValueMap();
					for (int i = 0; i < values.length; i++) {
						JsonNode jsonNode = (JsonNode)values[i];
						for (DocumentNode node : docReader.getNodes()) {
							Object nodeValue = docReader.getNodeValue(jsonNode, node);
							if (nodeValue instanceof IBinaryObject) {
								nodeValue = convertToBlobData(node.getLabel(), (IBinaryObject)nodeValue, i);
							}
							valuesByNodeId.put(bodyParameter.getId() + "_" + node.getId(), nodeValue);
						}
					}
					for (Iterator<?> i = valuesByNodeId.keySet().iterator(); i.hasNext();) {
						String key = (String)i.next();
						outputParameters.put(key, valuesByNodeId.getCollection(key).toArray());
					}
				} else {
					// A single value is flattened only when it is a JSON object; nodes with no
					// value are left out.
					if (value instanceof ObjectNode) {
						for (DocumentNode node : docReader.getNodes()) {
							Object nodeValue = docReader.getNodeValue(((JsonNode)value), node);
							if (nodeValue instanceof IBinaryObject) {
								nodeValue = convertToBlobData(node.getLabel(), (IBinaryObject)nodeValue, -1);
							}
							if (nodeValue != null) {
								outputParameters.put(
										bodyParameter.getId() + "_" + node.getId(),
										nodeValue);
							}
						}
					}		
				}
				
			} catch (Exception e) {
				throw new RTXException("Unable to read JSON fragment for parameter " + bodyParameter, e);
			}
			
		}			
	}
	
	/**
	 * Reads the binary object fully into memory as a named BLOB. index gives the array position
	 * for error messages, and -1 means a single value.
	 */
	private RTXBLOBData convertToBlobData(String name, IBinaryObject binaryObject, int index) throws RTXException {

		InputStream input = null;

		try {

			input = binaryObject.getInputStream();
			return new ByteArrayBLOBData(name, IOUtils.toByteArray(input));

		} catch (Exception e) {
			String position = index > -1 ? " (index " + index + ")" : "";
			throw new RTXException("Unable to decode binary data of element " + name + position, e);
		} finally {
			// Runs on success and failure alike, so the stream is closed either way.
			IOUtils.closeQuietly(input);
		}
	}		
	
	/**
	 * Matches only direct children of parent, not deeper descendants. A blank namespace matches by
	 * local name in any namespace; otherwise both local name and namespace must match.
	 */
	private List<Element> getElements(Element parent, QName qName) {
		if (StringUtils.isBlank(qName.getNamespaceURI())) {
			return parent.selectNodes(new StringBuilder()
					.append("*[local-name()='")
					.append(qName.getName())
					.append("']").toString());
		}
		return parent.selectNodes(new StringBuilder()
					.append("*[local-name()='")
					.append(qName.getName())
					.append("' and namespace-uri()='")
					.append(qName.getNamespaceURI())
					.append("']").toString());
	}	
	
	/**
	 * Logs the message and marks the bean as "error". The stored message is prefixed with this
	 * service's id, for example "[svc1] Unable to execute service". t may be null.
	 */
	private void fail(String msg, Throwable t, SolictUnitBean resultBean) {
		logError(msg, t);
		resultBean.setErrorMessage(new StringBuilder()
				.append('[').append(getId()).append("] ")
				.append(msg).toString());
		resultBean.setException(t);
		resultBean.setResultCode("error");
	}
	
	/**
	 * Returns the unmodifiable list built in the constructor.
	 */
	public List<SoapHeader> getSoapHeaders() {
		return soapHeaders;
	}
	
	/**
	 * Returns the unmodifiable list built in the constructor; it is empty when the descriptor has
	 * no FormDataParameters.
	 */
	public List<FormDataParameter> getFormDataParameters(){
		return formDataParameters;
	}
}
