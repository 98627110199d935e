/*
 * Builds a SOAP request document for a request/response unit, prepares an HTTP dispatcher for it
 * and turns the reply into entries on the result bean. The constructor reads several settings from
 * the descriptor: the input mode, optional XSLT transformers, the names of the transformer
 * parameters and the configured SOAP headers. initOperation then chooses between a WSDL operation
 * looked up through WSService and a method described by hand with its own parameters.
 * computeRequestMessage returns the request document, which createMessageDispatcher casts back and
 * wraps with endpoint and HTTP authentication settings. processResponse parses the reply,
 * separates faults from successful bodies and applies the output transformer; operation-context
 * keys are the unit id, a dot and a name, such as "u1.amount".
 */
package com.cyderex.units.ws.rtx;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.HttpClientConfiguration;
import com.cyderex.rtx.core.HttpClientService;
import com.cyderex.rtx.ws.MessageDispatcher;
import com.cyderex.rtx.ws.SoapMessageDispatcher;
import com.cyderex.rtx.ws.WSService;
import com.cyderex.rtx.xml.XMLTransformer;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.struts.AuthorizationHelper;
import com.cyderex.struts.chain.ChainHelper;
import com.cyderex.units.ws.rtx.beans.RequestResponseUnitBean;
import com.cyderex.ws.soap.SoapDocumentBuilder;
import com.cyderex.ws.soap.SoapDocumentReader;
import com.cyderex.ws.soap.SoapVersion;
import com.cyderex.ws.wsdl.WsdlOperation;
import com.cyderex.ws.wsdl.WsdlParameter;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * A SOAP request response unit.
 * 
 */
public class SoapRequestResponseUnitService extends AbstractRequestResponseUnitService {

	/**
	 * Constant for unit service input type.
	 */
	private static final String NONE = "none";

	/**
	 * Constant for unit service input/output type.
	 */
	private static final String DOCUMENT = "document";

	/**
	 * Unit service input type.
	 */
	private final String inputType;

	/**
	 * Unit service input transformer.
	 */
	private final XMLTransformer inputTrx;

	/**
	 * Unit service full envelope output switch.
	 */
	private final boolean fullEnvelopeOutput;

	/**
	 * Unit service output transformer.
	 */
	private final XMLTransformer outputTrx;

	/**
	 * Array of unit service input parameter names.
	 */
	private final String[] inputParameters;

	/**
	 * Array of unit service output parameter names.
	 */
	private final String[] outputParameters;

	/**
	 * Message SOAP version.
	 */
	private SoapVersion soapVersion;

	/**
	 * Message SOAP action URI.
	 */
	private String soapActionURI;

	/**
	 * Method name.
	 */
	private String methodName;

	/**
	 * Method name URI.
	 */
	private String methodNSURI;

	/**
	 * Array of parameter names.
	 */
	private String[] parameters;

	/**
	 * Parameter Name URIs.
	 */
	private Map<String, String> parameterURIs;

	/**
	 * Default parameter values.
	 */
	private Map<String, String> defaultValues;

	/**
	 * Web service operation.
	 */
	private WsdlOperation operation;

	/** 
	 * List of SOAPHeaders to be added to request message
	 */
	protected final List<SoapHeader> soapHeaders = new ArrayList<SoapHeader>();

	/**
	 * Constructor.
	 * 
	 * @param id
	 *            the unit service id.
	 * @param mgr
	 *            the parent RTX manager.
	 * @param descr
	 *            the unit service descriptor.
	 * @throws RTXException
	 *             in case of configuration errors.
	 */
	public SoapRequestResponseUnitService(String id, RTXManager mgr,
			Element descr) throws RTXException {
		// Input/@type is mandatory here, but its value is only matched against "none" and
		// "document" when a request is computed, so an unknown type fails then rather than at
		// construction.
		super(id, mgr, descr);
		inputType = descr.valueOf("Input/@type");
		if (StringUtils.isBlank(inputType)) {
			throw new RTXException("The required input type has not been set.");
		}
		// inputTrx stays null when the attribute is blank, and document input is then sent
		// untransformed.
		String inputXslTrx = descr.valueOf("Input/@transformer");
		inputTrx = StringUtils.isNotBlank(inputXslTrx) ? new XMLTransformer(
				inputXslTrx, mgr) : null;

		// These names choose which operation-context entries reach the input transformer, where
		// they are keyed by the bare name without the unit id prefix.
		List<?> parameterList = descr
				.selectNodes("InputTransformParameters/Parameter");
		inputParameters = new String[parameterList.size()];
		for (int i = 0; i < parameterList.size(); ++i) {
			Element param = (Element) parameterList.get(i);
			inputParameters[i] = param.valueOf("@name");
		}
		// Only the exact string "true" enables full-envelope output; "TRUE" or a missing attribute
		// keeps just the body content or the fault element.
		fullEnvelopeOutput = "true".equals(descr
				.valueOf("Output/@fullEnvelope"));
		String outputXslTrx = descr.valueOf("Output/@transformer");
		outputTrx = StringUtils.isNotBlank(outputXslTrx) ? new XMLTransformer(
				outputXslTrx, mgr) : null;
		// These names are read from context keys of the form "<id>.output.<name>" when the output
		// transformer runs.
		parameterList = descr
				.selectNodes("OutputTransformParameters/Parameter");
		outputParameters = new String[parameterList.size()];
		for (int i = 0; i < parameterList.size(); ++i) {
			Element param = (Element) parameterList.get(i);
			outputParameters[i] = param.valueOf("@name");
		}

		//Reading SOAPHeaders
		SAXReader reader = new SAXReader();
		// Each SoapHeader element yields one entry, in descriptor order. A templateFile attribute
		// takes precedence over inline text, and inline text is parsed into a Document once here.
		// When neither is given the stored value is null, so the header relies wholly on the
		// operation context at request time.
		for (Iterator<?> iterator = descr
				.selectNodes("SoapHeaders/SoapHeader").iterator(); iterator
				.hasNext();) {
			Element sh = (Element) iterator.next();
			Object headerValue = null;
			if (!StringUtils.isBlank(sh.attributeValue("templateFile"))) {
				headerValue = new XMLTransformer(sh.attributeValue("templateFile"),
						mgr);
			} else {
				String value = sh.getText();
				if (!StringUtils.isBlank(value)) {
					try {
						headerValue = reader.read(IOUtils.toInputStream(value))
						.getDocument();
					} catch (Exception e) {
						// A malformed inline header aborts construction, and the message names the
						// header id.
						throw new RTXException("Unable to parse document for SOAP header '" + sh.valueOf("@id") + "'", e);
					}
				}
			}
			//removing spaces in name
			String name = StringUtils
					.remove(sh.valueOf("@name"), " ");
			this.soapHeaders.add(new SoapHeader(sh.valueOf("@id"), name, headerValue));
		}
	}

	/**
	 * The SOAP header bean.
	 *
	 */
	private static final class SoapHeader {
		/**
		 * SOAP Header id.
		 */
		protected final String id;
		
		/**
		 * SOAP Header name.
		 */
		protected final String name;

		/**
		 * SOAP Header value.
		 */
		protected final Object value;

		/**
		 * Constructor.
		 * 
		 * @param id
		 *            The header id.
		 * @param name
		 *            The header name.
		 * @param value
		 *            The header value either a string representing the XML
		 *            value or a dom4j Document or an
		 *            <code>XMLTransformer</code>.
		 */
		public SoapHeader(String id, String name, Object value) {
			// value holds whatever the constructor passed: an XMLTransformer, a parsed Document,
			// or null when the descriptor gave neither a template nor text.
			this.id = id;
			this.name = name;
			this.value = value;
		}

		
		/**
		 * Used in log lines and error messages; a header named "Token" with id "h1" prints as
		 * "Token[id:h1]".
		 */
		@Override
		public String toString() {
			return name + "[id:" + id + "]";
		}
	}

	// inherited javadoc
	@Override
	protected void initOperation(Element descr) throws RTXException {
		String webServiceProvider = DescriptorHelper.getChildValue(descr,
				"WebServiceProvider", false, this);
		String webServiceOperation = DescriptorHelper.getChildValue(descr,
				"WebServiceOperation", false, this);
		// The WSDL route needs both WebServiceProvider and WebServiceOperation to be non-blank. If
		// either is blank, the version, action URI, method and parameters come from the descriptor
		// and operation stays null, and later methods test that null to pick their path.
		if (StringUtils.isBlank(webServiceProvider)
				|| StringUtils.isBlank(webServiceOperation)) {
			soapVersion = SoapVersion.getByVersion(descr
					.valueOf("SoapVersion"));
			soapActionURI = descr.valueOf("SoapActionURI");
			methodName = descr.valueOf("Method/@name");
			methodNSURI = descr.valueOf("Method/@nsURI");
			List<?> parameterList = descr
					.selectNodes("WebServiceParameters/Parameter");
			// The array keeps descriptor order, which fixes the element order in the body. Two
			// parameters with the same name appear twice in the array but share one map entry, and
			// the later one wins.
			parameters = new String[parameterList.size()];
			parameterURIs = new HashMap<String, String>();
			defaultValues = new HashMap<String, String>();
			for (int i = 0; i < parameterList.size(); ++i) {
				Element param = (Element) parameterList.get(i);
				parameters[i] = param.valueOf("@name");
				String namespace = param.valueOf("@nsURI");
				// Namespaces and defaults are stored only when non-blank, so a lookup for any
				// other parameter returns null.
				if (StringUtils.isNotBlank(namespace)) {
					parameterURIs.put(param.valueOf("@name"), namespace);
				}
				String defaultValue = param.valueOf("@value");
				if (StringUtils.isNotBlank(defaultValue)) {
					defaultValues.put(param.valueOf("@name"), defaultValue);
				}
			}
			// The maps are wrapped read-only, so they cannot change after initialisation.
			parameterURIs = Collections.unmodifiableMap(parameterURIs);
			defaultValues = Collections.unmodifiableMap(defaultValues);
		} else {
			WSService wsService = WSService.get(getManager());
			operation = wsService.getWebServiceOperation(webServiceProvider,
					webServiceOperation);
			// An unknown provider/operation pair fails configuration; it does not fall back to the
			// descriptor-based method.
			if (operation == null) {
				throw new RTXException("Invalid web service operation '" + webServiceOperation + "'");
			}
		}
	}

	// inherited javadoc
	@Override
	protected Object computeRequestMessage(Map<Object, Object> operationContext,
			Map<Object, Object> sessionContext, RequestResponseUnitBean resultBean)
			throws RTXException {
		Document requestDocument = null;
		// With "none" the request is assembled from individual context parameters rather than
		// supplied as a whole document.
		if (NONE.equals(inputType)) {
			// Empty input type
			if (operation != null) {
				SoapDocumentBuilder builder = new SoapDocumentBuilder(operation);
				for (SoapHeader header : this.soapHeaders) {
					// A header that resolves to null is left out of the builder but is still
					// logged.
					Branch headerValue = computeHeaderValue(header, operationContext, sessionContext);
					if (headerValue != null) {
						builder.addHeader(headerValue);
					}
					this.logParameter("Header Parameter: ", header.toString(), headerValue);
				}

				//adding Input Parameters
				if (operation.getInputMessage() !=  null) {
					for (WsdlParameter parameter : operation.getInputMessage().getParameters()) {
						Object value = operationContext.get(getId() + "." + parameter.getId());
						logParameter("Input Parameter: ", parameter.getId(), value);
						if (parameter.isBinaryType()) {
							builder.setParameter(parameter.getId(), convertToBinaryObject(value));
						} else {
							builder.setParameter(parameter.getId(), value);
						}
					}
				}
				try {
					requestDocument = builder.build();
				} catch (Exception e) {
					throw new RTXException("Unable to build request document", e);
				}
			} else {
				// Without a WSDL operation, the envelope, optional Header, Body and method element
				// are built by hand using the SOAP version from the descriptor.
				requestDocument = XMLUtils.newDocument();
				Element soapEnv = SoapDocumentBuilder.addSOAPEnvelope(requestDocument, soapVersion);
				
				//adding SOAPHeaders
				if (!soapHeaders.isEmpty()) {
					// A Header element is created only when at least one header is configured. A
					// Document contributes a copy of its root element and an Element a copy of
					// itself, so the source trees are not moved; a null value adds nothing.
					Element soapHeader = SoapDocumentBuilder.addSOAPHeader(soapEnv);
					for (SoapHeader header : this.soapHeaders) {
						Branch headerValue = computeHeaderValue(header, operationContext, sessionContext);
						if (headerValue instanceof Document) {
							soapHeader.add(((Document) headerValue).getRootElement().createCopy());
						} else if (headerValue instanceof Element) {
							soapHeader.add(((Element) headerValue).createCopy());
						}
						logParameter("Header Parameter: ", header.toString(), headerValue);
					}
				}
				Element soapBody = SoapDocumentBuilder.addSOAPBody(soapEnv);
				Element soapBodyContent = null;
				if (StringUtils.isNotBlank(methodNSURI) ) {
					// With a namespace and no colon, the name gets an "m:" prefix, so "getQuote"
					// becomes "m:getQuote"; "ns:getQuote" keeps its own prefix.
					String prefix = methodName.indexOf(':') == -1 ? "m:" : "";
					soapBodyContent = soapBody.addElement(prefix + methodName, methodNSURI);
				} else {
					soapBodyContent = soapBody.addElement(methodName);
				}
				for (int i = 0; i < parameters.length; i++) {
					// The context value wins and the descriptor default is used only when it is
					// null. If both are absent, nothing is found to convert and no element is
					// written for that parameter.
					Object paramValue = operationContext.get(getId() + "." + parameters[i]);
					if(paramValue == null) {
						paramValue = defaultValues.get(parameters[i]);
					}
					logParameter("Input Parameter: ", parameters[i], paramValue);
					// Element and Document values are copied inside a wrapper element named after
					// the parameter. Anything else becomes strings, with one wrapper per non-null
					// string, so ["a","b"] for "item" yields two item elements.
					Element[] domElems = getAsElementArray(paramValue);
					if (domElems != null) {
						for (int j = 0; j < domElems.length; j++) {
							if (domElems[j] != null) {
								String nsURI = parameterURIs.get(parameters[i]);
								if (nsURI != null) {
									// Parameter wrappers follow the same "m:" prefix rule as the
									// method element whenever a namespace is configured for them.
									String prefix = parameters[i].indexOf(':') == -1 ? "m:" : "";
									soapBodyContent.addElement(prefix + parameters[i], nsURI)
											.add(domElems[j].createCopy());
								} else {
									soapBodyContent.addElement(parameters[i])
											.add(domElems[j].createCopy());
								}
							}
						}
					} else {
						String[] values = BeanHelper.asStringArray(paramValue);
						for (int j = 0; j < values.length; j++) {
							if (values[j] != null) {
								String nsURI = parameterURIs.get(parameters[i]);
								if (nsURI != null) {
									String prefix = parameters[i].indexOf(':') == -1 ? "m:" : "";
									soapBodyContent.addElement(prefix + parameters[i], nsURI)
											.setText(values[j]);
								} else {
									soapBodyContent.addElement(parameters[i]).setText(
											values[j]);
								}
							}
						}
					}
				}
				if (getLog().isTraceEnabled()) {
					logTrace("Input document: " + SystemUtils.LINE_SEPARATOR
							+ XMLUtils.toString(requestDocument));
				}
			}
		} else if (DOCUMENT.equals(inputType)) {
			// Document input type
			String paramName = getId() + ".inputDocument";
			// Document mode takes the whole request from "<id>.inputDocument". An absent entry
			// yields a new empty document, and any non-Document value is rejected.
			Object inputObj = operationContext.get(paramName);
			if (inputObj == null) {
				requestDocument = XMLUtils.newDocument();
			} else if (inputObj instanceof Document) {
				requestDocument = (Document) inputObj;
			} else {
				throw new RTXException("The required document input parameter ("
						+ paramName + ") has type " + inputObj.getClass()
						+ " instead of type org.dom4j.Document");
			}
			if (getLog().isTraceEnabled()) {
				logTrace("Input document: " + SystemUtils.LINE_SEPARATOR
						+ XMLUtils.toString(requestDocument));
			}
			// Only non-null context values are passed to the transformer, and its result replaces
			// the request document.
			if (inputTrx != null) {
				Map<Object, Object> trInputs = new HashMap<Object, Object>();
				for (int i = 0; i < inputParameters.length; i++) {
					Object value = operationContext.get(getId() + "."
							+ inputParameters[i]);
					if (value != null) {
						trInputs.put(inputParameters[i], value);
						if (getLog().isTraceEnabled()) {
							logTrace(inputParameters[i] + "="
									+ computeLogMessage(value, 300));
						}
					}
				}
				XMLTransformer.Result trx = inputTrx.transform(requestDocument,
						trInputs, this, operationContext, sessionContext);
				requestDocument = trx.getDocument();
				if (getLog().isTraceEnabled()) {
					logTrace("Transformed input document: "
							+ SystemUtils.LINE_SEPARATOR
							+ XMLUtils.toString(requestDocument));
				}
			}
		} else {
			throw new RTXException("Unupported input type '" + inputType + "'");
		}

		// Adding credentials if available
		if (signRequestMsg) {
			// With signing on, an Authorization element is added unless the SOAP header already
			// holds one with that local name in any namespace. A missing Header element is created
			// first.
			Element soapHeader = SoapDocumentReader.getSOAPHeader(requestDocument.getRootElement());
			if (soapHeader == null || soapHeader.selectSingleNode("*[local-name()='Authorization']") == null) {
				if (soapHeader == null) {
					soapHeader = SoapDocumentBuilder.addSOAPHeader(requestDocument.getRootElement());
				}
				// An explicit "<id>.authCode" takes precedence; username and password are combined
				// only when it is blank.
				String auth = BeanHelper.asString(operationContext
						.get(getId() + ".authCode"));
				if (StringUtils.isBlank(auth)) {
					String authUsername = BeanHelper.asString(operationContext.get(getId() + ".authUsername"));
					String authPassword = BeanHelper.asString(operationContext.get(getId() + ".authPassword"));
					auth = AuthorizationHelper.computeAuthorization(authUsername, authPassword);
				}
				soapHeader.addElement("Authorization").setText(auth);
			}
		}
		// The request is stored under requestXmlDocument and also returned;
		// createMessageDispatcher receives the returned object and casts it back to a Document.
		resultBean.put("requestXmlDocument", requestDocument);
		return requestDocument;
	}

	// inherited javadoc
	@Override
	protected MessageDispatcher createMessageDispatcher(Object requestMessage,
			Map<Object, Object> operationContext, Map<Object, Object> sessionContext) throws RTXException {

		// This cast holds because computeRequestMessage returns only a Document.
		Document soapDoc = (Document) requestMessage;
		MessageDispatcher dispatcher = null;
		HttpClientService clientService = HttpClientService.get(this);
		HttpClientConfiguration.Builder builder = HttpClientConfiguration.Builder.newInstance()
				.setTimeout(this.timeout)
				.setSoTimeout(this.soTimeout);
		// The auth scheme must match "Basic" or "NTLM" exactly; any other value sets no HTTP
		// authentication. Context values replace the configured credentials only when non-empty.
		if ("Basic".equals(this.httpAuthentication)) {
			String _username = BeanHelper.asString(operationContext.get(getId() + ".httpUsername"));
			String _password = BeanHelper.asString(operationContext.get(getId() + ".httpPassword"));
			builder.setBasicHttpAuthentication(StringUtils.defaultIfEmpty(_username, this.httpUsername),
					StringUtils.defaultIfEmpty(_password, this.httpPassword));
		} else if ("NTLM".equals(this.httpAuthentication)) {
			String _username = BeanHelper.asString(operationContext.get(getId() + ".httpUsername"));
			String _password = BeanHelper.asString(operationContext.get(getId() + ".httpPassword"));
			String _host = BeanHelper.asString(operationContext.get(getId() + ".httpHost"));
			String _domain = BeanHelper.asString(operationContext.get(getId() + ".httpDomain"));
			builder.setNTLMHttpAuthentication(StringUtils.defaultIfEmpty(_username, this.httpUsername),
					StringUtils.defaultIfEmpty(_password, this.httpPassword), 
					StringUtils.defaultIfEmpty(_host, this.httpHost),
					StringUtils.defaultIfEmpty(_domain, this.httpDomain));
		}
		// The WSDL route takes its URL, secure flag and SOAP action from the operation. A host
		// that cannot be parsed is only logged, and the dispatcher is still created.
		if (operation != null) { // WS Provider
			if (getLog().isInfoEnabled()) {
				logInfo("Invoking web service: " + operation.getId());
			}
			builder.setHttps(operation.isSecure());
			ChainHelper.checkURL(operation.getUrl(), getManager());
			try {
				builder.setHost(new URL(operation.getUrl()).getHost());
			} catch (Exception e) {
				logError("Unrecognized host for end-point URL '" + operation.getUrl() + "'", e);
			}
			dispatcher = new SoapMessageDispatcher(operation.getUrl(),
					operation.getSoapActionUri(), 
					soapDoc,
					clientService,
					builder.build()
					);
		} else {
			String paramName = getId() + ".endpointURL";
			// A non-empty "<id>.endpointURL" in the context overrides the configured endpointURL;
			// if both are blank, the call fails.
			String endpoint = StringUtils.defaultIfEmpty(BeanHelper.asString(operationContext.get(paramName)), this.endpointURL);
			if (StringUtils.isBlank(endpoint)) {
				throw new RTXException(
						"Could not find the required endpoint URL input parameter ("
								+ paramName
								+ ") in the operation context");
			}
			if (getLog().isInfoEnabled()) {
				logInfo("Invoking web service " + endpoint + "/" + methodName);
			}
			// HTTPS is chosen by a case-sensitive "https:" prefix on the endpoint.
			builder.setHttps(endpoint.startsWith("https:"));
			try {
				builder.setHost(new URL(endpoint).getHost());
			} catch (Exception e) {
				logError("Unrecognized host for end-point URL '" + endpoint + "'", e);
			}
			ChainHelper.checkURL(endpoint, getManager());
			dispatcher = new SoapMessageDispatcher(endpoint, soapActionURI, soapDoc, clientService, builder.build());
		}
		return dispatcher;
	}

	// inherited javadoc
	@Override
	protected void processResponse(MessageDispatcher messageDispatcher,
			Map<Object, Object> operationContext, Map<Object, Object> sessionContext, RequestResponseUnitBean resultBean)
			throws RTXException {
		// With no response, responseXmlDocument is set to null and the result code and xmlDocument
		// are left untouched.
		if (messageDispatcher.getResponseMessage() == null) {
			resultBean.put("responseXmlDocument", null);
			return;
		}
		Document responseDocument = null;
		try {
			responseDocument = XMLUtils.parse(BeanHelper.asString(
					messageDispatcher.getResponseMessage()));
		} catch (DocumentException e) {
			// An unparseable body is ignored, adding nothing to the bean, when the dispatcher
			// reports an unexpected response code; otherwise the method fails.
			if (messageDispatcher.unexpectedResponseCode()) {
				return;
			}
			throw new RTXException("An error occurs parsing the response message", e);
		}
		resultBean.put("responseXmlDocument", responseDocument);
		Document outputDocument = responseDocument;

		// SOAP Fault
		Element faultElement = SoapDocumentReader.getSOAPFault(responseDocument.getRootElement());
		// faultcode, faultstring and detail are matched by local name, so any namespace prefix is
		// accepted. faultDetail is null when there is no detail element, and the result code
		// becomes "error".
		if (faultElement != null) {
			if (getManager().getModelService().isLogSOAPFault()) {
				String responseDocStr = XMLUtils.toString(responseDocument);
				logError("The Web service returned a fault response" + SystemUtils.LINE_SEPARATOR
						+ "Response message: " + SystemUtils.LINE_SEPARATOR + responseDocStr, null);
			}
			String faultCode = faultElement.valueOf("*[local-name()='faultcode']");
			String faultString = faultElement.valueOf("*[local-name()='faultstring']");
			Element detail = (Element) faultElement.selectSingleNode("*[local-name()='detail']");
			resultBean.put("faultCode", faultCode);
			resultBean.put("faultString", faultString);
			resultBean.put("faultDetail", detail);
			resultBean.setResultCode("error");

			//adjusting output document
			if (!fullEnvelopeOutput) {
				// The fault copy goes into a new document, so the responseXmlDocument already put
				// in the bean keeps its envelope.
				outputDocument = XMLUtils.newDocument();
				outputDocument.setRootElement(faultElement.createCopy());
			}
			// xmlDocument is set here and set again at the end of the method, after any output
			// transform.
			resultBean.put("xmlDocument", outputDocument);
		} else {
			// SOAP success response
			if (operation != null) {
				// Each output parameter the WSDL reader extracts is set on the bean, and binary
				// ones go through convertToBlobData. Any failure, including in that conversion, is
				// wrapped in a single RTXException.
				try {
					SoapDocumentReader reader = new SoapDocumentReader(operation, responseDocument);
					for (Map.Entry<WsdlParameter, Object> entry : reader.getParameterValues().entrySet()) {
						WsdlParameter parameter = entry.getKey();
						logParameter("Output Parameter: ", parameter.getId(), entry.getValue());
						if (parameter.isBinaryType()) {
							resultBean.setParameterValue(parameter.getId(), convertToBlobData(entry.getValue()));
						} else {
							resultBean.setParameterValue(parameter.getId(), entry.getValue());
						}
					}
				} catch (Exception e) {
					throw new RTXException("Unable to read response document", e);
				}
			}

			//adjusting output document
			if (!fullEnvelopeOutput) {
				// An empty body leaves outputDocument as a document without a root element, and
				// that is what the transformer and the bean receive.
				Element bodyFirstChild = SoapDocumentReader.getSOAPBodyFirstChild(responseDocument.getRootElement());
				outputDocument = XMLUtils.newDocument();
				if (bodyFirstChild != null) {
					outputDocument.setRootElement(bodyFirstChild.createCopy());
				}
			}
			resultBean.setResultCode("success");
		}

		// The output transformer runs on both fault and success documents; its inputs come from
		// "<id>.output.<name>" context keys, and null values are skipped.
		if (outputTrx != null) {
			Map<Object, Object> trInputs = new HashMap<Object, Object>();
			for (int i = 0; i < outputParameters.length; i++) {
				Object value = operationContext.get(getId() + ".output."
						+ outputParameters[i]);
				if (value != null) {
					trInputs.put(outputParameters[i], value);
				}
			}
			XMLTransformer.Result trResult = outputTrx.transform(outputDocument,
					trInputs, this, operationContext, sessionContext);
			outputDocument = trResult.getDocument();
			if (getLog().isTraceEnabled()) {
				logTrace("Transformed response message: "
						+ SystemUtils.LINE_SEPARATOR
						+ XMLUtils.toString(outputDocument));
			}
			// Output parameters
			Map<?, ?> params = trResult.getOutputParameters();
			// Each output parameter list is converted to strings. A single value is stored as a
			// plain String, so ["42"] becomes "42", while ["a","b"] stays a two-element array.
			for (Iterator<?> i = params.keySet().iterator(); i.hasNext();) {
				String name = (String) i.next();
				List<?> value = (List<?>) params.get(name);
				String[] values = BeanHelper.asStringArray(value.toArray());
				Object asString = values;
				if (values.length == 1) {
					asString = values[0];
				}
				resultBean.setParameterValue(name, asString);
				if (getLog().isTraceEnabled()) {
					logTrace(name + "=" + computeLogMessage(asString, 300));
				}
			}
		}
		resultBean.put("xmlDocument", outputDocument);
	}

	private Branch computeHeaderValue(SoapHeader soapHeader, Map<Object, Object> operationContext,
			Map<Object, Object> sessionContext)
			throws RTXException {
		// The context value keyed by the header id alone, with no unit prefix, takes precedence
		// over the configured value. A transformer is run on an empty document, and a Document or
		// Element is returned as is.
		Object headerValue = operationContext.get(soapHeader.id);
		if (headerValue == null) {
			headerValue = soapHeader.value;
		}
		if (headerValue instanceof XMLTransformer) {
			XMLTransformer transformer = (XMLTransformer) headerValue;
			XMLTransformer.Result trResult = transformer.transform(
					XMLUtils.newDocument(), null, this, operationContext, sessionContext);
			return trResult.getDocument();
		} else if (headerValue instanceof Branch) {
			return (Branch) headerValue;
		} else {
			// A null value becomes "" here and so yields no header; a trimmed value starting with
			// "<" is parsed as XML.
			String strValue = ObjectUtils.toString(headerValue).trim();
			if (StringUtils.isBlank(strValue)) {
				return null;
			} else if (strValue.startsWith("<")) {
				try {
					// header values may come from request data: no external entities
					SAXReader headerReader = new SAXReader();
					headerReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					headerReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					return headerReader.read(IOUtils.toInputStream(strValue)).getRootElement();
				} catch (Exception e) {
					throw new RTXException("Invalid header '" + soapHeader + "' value:" + strValue, e);
				}
			} else {
				// Plain text is wrapped in an element named after the header, so "abc" for "Token"
				// becomes Token with text abc.
				Element sh = DocumentFactory.getInstance().createDocument().addElement(soapHeader.name);
				sh.setText(strValue);
				return sh;
			}
		}
	}

	/**
	 * Returns Element, Document roots or arrays of them; null tells the caller to treat the value
	 * as strings instead.
	 */
	private Element [] getAsElementArray(Object value) {
		if (value instanceof Element) {
			return new Element[] { (Element) value } ;
		} else if (value instanceof Document) {
			return new Element[] { ((Document) value).getRootElement() };
		} else if (value instanceof Object[]) {
			Object[] objects = (Object[]) value;
			List<Object> elems = new ArrayList<Object>();
			for (int i = 0; i < objects.length; i++) { 
				if (objects[i] instanceof Element) {
					elems.add(objects[i]);
				} else if (objects[i] instanceof Document) {
					elems.add(((Document) objects[i]).getRootElement());
				} else if (objects[i] != null) {
					// An array mixing elements with other non-null objects returns null, so the
					// whole value falls back to string conversion; null entries are simply
					// skipped.
					return null;
				}
			}
			return elems.toArray(new Element[0]);
		} else {
			return null;
		}
	}
	
}
