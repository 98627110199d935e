/*
 * Builds the body of a web-service response from values left in the operation context and passes
 * it on through fixed context keys. The constructor reads the response element name, namespace,
 * status code and content type from the descriptor. execute publishes the content type and
 * attachments, copies headers onto the servlet response, then hands off to executeXML for XML and
 * to executeJSON for anything else. Both walk the body parameters, taking a direct value under the
 * parameter id or per-node values under "<id>.<nodeId>" fed to an XSD-driven builder, then store
 * "wsOutputDocument" and "httpStatusCode". convertToBinary wraps blob values for binary XSD types.
 */
package com.cyderex.units.ws.rtx;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BasicOperationUnitBean;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.ws.BodyParameter;
import com.cyderex.rtx.ws.FormDataParameter;
import com.cyderex.rtx.ws.Header;
import com.cyderex.rtx.ws.WebServicesModel;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.rtx.xsd.XsdService;
import com.cyderex.units.xsd.objects.XsdBinaryObject;
import com.cyderex.ws.ContentType;
import com.cyderex.ws.ServiceMode;
import com.cyderex.ws.soap.SoapBindingStyle;
import com.cyderex.xsd.Binaries;
import com.cyderex.xsd.Utils;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.documents.DocumentNode;
import com.cyderex.xsd.json.JsonDocumentBuilder;
import com.cyderex.xsd.json.JsonDocumentUtils;
import com.cyderex.xsd.objects.IBinaryObject;
import com.cyderex.xsd.xml.XmlDocumentBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.QName;

public class ResponseUnitService extends AbstractWebServiceUnitService {

	/**
	 * Root element name for XML output; when it already contains a colon, no "m:" prefix is added
	 * in front of it.
	 */
	protected final String responseName;

	protected final String responseNamespaceUri;

	protected final ContentType contentType;

	/**
	 * Descriptor status code, used only when the context holds no "<id>.statusCode" value for this
	 * unit.
	 */
	protected final String statusCode;

	public ResponseUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);
		Element response = DescriptorHelper.getChild(descr, "Response", true, this);
		this.responseName = DescriptorHelper.getAttribute(response, "name", true, this);
		this.responseNamespaceUri = DescriptorHelper.getAttribute(response, "nsUri", true, this);

		// A blank response name ends construction with an RTXException, so the root-element code
		// below can rely on a non-blank name.
		if (StringUtils.isBlank(responseName)) {
			throw new RTXException("The ResponseUnit name has not been set.");
		}

		this.statusCode = DescriptorHelper.getChildValue(descr, "StatusCode", true, this);
		// execute compares this only with ContentType.XML, so every other value takes the JSON
		// path.
		this.contentType = ContentType.of(DescriptorHelper.getChildValue(descr, "ContentType", true, this));

	}

	@Override
	public Object execute(Map operationContext, Map sessionContext) throws RTXException {
		// The content type and the arrays read from "<id>.attachmentBlobs" and
		// "<id>.attachmentCids" are re-published under fixed ws* keys before either body branch
		// runs.
		operationContext.put("wsResponseContentType", contentType);
		Object[] blobs = BeanHelper
				.asObjectArray(operationContext.get(getId() + ".attachmentBlobs"));
		Object[] cids = BeanHelper
				.asObjectArray(operationContext.get(getId() + ".attachmentCids"));
		operationContext.put("wsOutputAttachmentBlobs", blobs);
		operationContext.put("wsOutputAttachmentCids", cids);
		HttpServletResponse response = (HttpServletResponse) operationContext
				.get("HTTP_SERVLET_RESPONSE");
		for (Header header : headers) {
			// A header takes its context value under the header id, or its default when that is
			// empty; if both are blank the header is not set at all.
			String value = StringUtils.defaultIfEmpty(
					BeanHelper.asString(operationContext.get(header.getId())),
					header.getDefaultValue());
			if (!StringUtils.isBlank(value)) {
				response.setHeader(header.getName(), value);
			}
		}
		return ContentType.XML == contentType ? executeXML(operationContext, sessionContext)
				: executeJSON(operationContext, sessionContext);
	}

	public Object executeXML(Map<Object, Object> operationContext,
			Map<Object, Object> sessionContext) throws RTXException {
		BasicOperationUnitBean bean = new BasicOperationUnitBean();
		// A ready Document under "<id>.soapEnvelope" is used as the whole output; this early
		// return skips body parameters and does not set httpStatusCode.
		Object soapEnvelopeObj = operationContext.get(getId() + ".soapEnvelope");
		if (soapEnvelopeObj instanceof Document) {
			operationContext.put("wsOutputDocument", (Document) soapEnvelopeObj);
			bean.setResultCode("success");
			return bean;
		} else {
			Document responseDoc = XMLUtils.newDocument();
			Element root = null;
			// In REST mode the root is responseName, namespaced by responseNamespaceUri when it is
			// non-blank; "GetResult" becomes "m:GetResult", while "ns:GetResult" is kept as given.
			if (ServiceMode.REST == ServiceMode
					.of(operationContext.get("com.cyderex.rtx.WR_SERVICE_MODE"))) {
				if (!StringUtils.isBlank(responseNamespaceUri)) {
					String prefix = (responseName.indexOf(':') == -1) ? "m:" : "";
					root = responseDoc.addElement(prefix + responseName, responseNamespaceUri);
				} else {
						root = responseDoc.addElement(responseName);
				}
			} else {
				WebServicesModel.OperationModel operationModel = (WebServicesModel.OperationModel) operationContext
						.get("com.cyderex.rtx.WS_OPERATION_MODEL");
				SoapBindingStyle bindingStyle = operationModel.port.soapBindingStyle;
				if (SoapBindingStyle.DOCUMENT_LITERAL == bindingStyle) {
					// Document-literal output uses a placeholder root, so each parameter element
					// is added as a child of it.
					root = responseDoc.addElement("DocumentLiteralFakeRoot");
				} else if (SoapBindingStyle.RPC_LITERAL == bindingStyle) {
					if (!StringUtils.isBlank(responseNamespaceUri)) {
						String prefix = (responseName.indexOf(':') == -1) ? "m:" : "";
						root = responseDoc.addElement(prefix + responseName,
								responseNamespaceUri);
					} else {
						// RPC-literal output with no namespace of its own falls back to the target
						// namespace of the web-services model.
						String tns = operationModel.port.webServicesModel
								.getTargetNamespaceURI();
						if (!StringUtils.isBlank(tns)) {
							String prefix = (responseName.indexOf(':') == -1) ? "m:" : "";
							root = responseDoc.addElement(prefix + responseName, tns);
						} else {
								root = responseDoc.addElement(responseName);
						}
		
					}
				}
			}
	
			// Each body parameter is handled in one of three ways: a direct context value, an
			// XSD-driven build from "<id>.<nodeId>" keys, or nothing when neither applies.
			for (BodyParameter bodyParameter : bodyParameters) {
				QName qName = bodyParameter.getQName();
				Object parValue = operationContext.get(bodyParameter.getId());
				XsdBaseType xsdBaseType = bodyParameter.getXsdBaseType();
					
				if (parValue != null) {
					if (parValue instanceof Document) {
						// A Document is reduced to its root element so it is copied in under the
						// parameter's QName like any element.
						parValue = ((Document) parValue).getRootElement();
					}
					if (parValue instanceof Element) {
						root.add(Utils.createCopy((Element) parValue, qName));
					} else {
						Object[] values = BeanHelper.asObjectArray(parValue);
						// Binary values are wrapped first and then encoded to text for the XSD
						// type; a failure names the parameter and the index of the value.
						if (Binaries.isBinaryType(xsdBaseType)) {
							values = (Object[]) convertToBinary(values);
							for (int i = 0; i < values.length; i++) {
								try {
									values[i] = Binaries.toString((IBinaryObject) values[i],
											xsdBaseType);
								} catch (Exception e) {
									throw new RTXException(
											"Unable to encode binary data for parameter " + bodyParameter + " (index " + i + ")", e);
								}
							}
						}	
						// Each value becomes its own element named by the QName, so ["a","b"]
						// yields two sibling elements; ObjectUtils.toString writes a null entry as
						// empty text.
						for (int j = 0; j < values.length; j++) {
							if (values[j] instanceof Document) {
								values[j] = ((Document) values[j]).getRootElement();
							}
							if (values[j] instanceof Element) {
								root.add(Utils.createCopy((Element) values[j], qName));
							} else {
								root.addElement(qName).setText(ObjectUtils.toString(values[j]));
							}
		
						}
					}
				} else if (bodyParameter.getXsdProvider() != null) {
					// A parameter with a max cardinality other than 0 or 1 emits one fragment per
					// index, with a fresh builder each pass.
					if (bodyParameter.getMaxCard() != 0 && bodyParameter.getMaxCard() != 1) {
						try {
	
							boolean endReached = false;
							boolean atLeastOneProvided = true;
							int index = 0;
	
							// The loop ends when any provided sub-value reaches its last index, or
							// when no provided sub-value is non-empty; the fragment is added
							// before this is checked, so at least one is always emitted. With
							// sub-arrays of length 3 and 2: pass 0 continues, pass 1 hits 1 >= 2-1
							// and stops, so two fragments are emitted.
							while (!endReached && atLeastOneProvided) {
								atLeastOneProvided = false;
	
								XmlDocumentBuilder docBuilder = XsdService.createXmlDocumentBuilder(
										bodyParameter.getXsdProvider(), bodyParameter.getQName(),
										bodyParameter.getXsdMapping());
	
								for (DocumentNode node : docBuilder.getNodes()) {
									String ctxParamId = bodyParameter.getId() + '.' + node.getId();
	
									if (operationContext.containsKey(ctxParamId)) {
										
										Object value = operationContext.get(ctxParamId);
										
										if (Binaries.isBinaryType(node.getType())) {
											value = convertToBinary(value);
										}
										
										// Many-valued or parent-indexed nodes take the whole array
										// on every pass; single nodes take only the element at the
										// current index, if it exists.
										if (node.isMaxCardMany() || node.getInfo().isParentIndexed()) {
											docBuilder.setNodeValue(node, BeanHelper.asObjectArray(value));
										} else {
											Object[] values = BeanHelper.asObjectArray(value);
											if (values.length > index) {
												docBuilder.setNodeValue(node, values[index]);
											}
										}
	
										if (BeanHelper.asObjectArray(value).length != 0) {
											atLeastOneProvided = true;
										}
	
										// An empty array gives 0 >= -1, so it ends the loop after
										// the current pass.
										if (index >= BeanHelper.asObjectArray(value).length - 1) {
											endReached = true;
		
										}
									}
								}
		
								root.add(Utils.createCopy(docBuilder.build()
										.getRootElement(), qName));
		
								index++;
							}
							
						} catch (Exception e) {
							throw new RTXException("Unable to compute XML fragment for parameter " + bodyParameter,
									e);
						}
					} else {
						// A single-occurrence parameter is built once, with single nodes set from
						// BeanHelper.asObject(value).
						try {
	
							XmlDocumentBuilder docBuilder = XsdService.createXmlDocumentBuilder(
									bodyParameter.getXsdProvider(), bodyParameter.getQName(),
									bodyParameter.getXsdMapping());
	
							for (DocumentNode node : docBuilder.getNodes()) {
								String ctxParamId = bodyParameter.getId() + '.' + node.getId();
	
								if (operationContext.containsKey(ctxParamId)) {
									
									Object value = operationContext.get(ctxParamId);
									
									if (Binaries.isBinaryType(node.getType())) {
										value = convertToBinary(value);
									}
									
									if (node.isMaxCardMany() || node.getInfo().isParentIndexed()) {
										docBuilder.setNodeValue(node, BeanHelper.asObjectArray(value));
									} else {
										docBuilder.setNodeValue(node, BeanHelper.asObject(value));
									}
	
								}
							}
	
							root.add(Utils.createCopy(docBuilder.build()
									.getRootElement(), qName));
	
						} catch (Exception e) {
							throw new RTXException("Unable to compute XML fragment for parameter " + bodyParameter,
									e);
						}
					}
				}
			}
			operationContext.put("wsOutputDocument", responseDoc);
			bean.setResultCode("success");
			
			// A context status code under "<id>.statusCode" overrides the descriptor value.
			if (operationContext.get(getId() + ".statusCode") != null) {
				operationContext.put("httpStatusCode", operationContext.get(getId() + ".statusCode"));	
			} else {
				operationContext.put("httpStatusCode", statusCode);
			}
			
			return bean;
		}
	}

	public Object executeJSON(Map<Object, Object> operationContext,
			Map<Object, Object> sessionContext) throws RTXException {

		BasicOperationUnitBean bean = new BasicOperationUnitBean();
		try {
			// A ready JSON document under "<id>.jsonDocument" replaces all parameter processing; a
			// JsonNode is used as is, anything else is parsed as text with Jackson.
			Object inputDoc = operationContext.get(getId() + ".jsonDocument");
			JsonNode jsonNode = null;
			if(inputDoc != null) {
				jsonNode = inputDoc instanceof JsonNode ?
						(JsonNode) inputDoc :
						new ObjectMapper().readTree(BeanHelper.asString(inputDoc));
			}
			if (jsonNode == null) {
				ObjectNode jsonDoc = JsonNodeFactory.instance.objectNode();
				for (BodyParameter bodyParameter : bodyParameters) {

					Object parValue = operationContext.get(bodyParameter.getId());
					
					if (parValue != null) {
						QName qName = bodyParameter.getQName();
						XsdBaseType xsdBaseType = bodyParameter.getXsdBaseType();
						// A JsonNode value is stored unchanged under the QName's local part.
						if (parValue instanceof JsonNode) {
							jsonDoc.set(qName.getName(), (JsonNode) parValue);
						} else {
							Object[] values = BeanHelper.asObjectArray(parValue);
							if (Binaries.isBinaryType(xsdBaseType)) {
								// values is already an array here, so convertToBinary returns an
								// Object[] and the cast holds.
								values = (Object[]) convertToBinary(values);
							}
							
								// Any count other than one produces a JSON array. A single-element
								// list is written as a scalar.
								if (values.length != 1) {
									ArrayNode array = JsonNodeFactory.instance.arrayNode();
									for (int j = 0; j < values.length; j++) {
										JsonDocumentUtils.setValue(array, "", xsdBaseType,
												values[j]);
									}
									jsonDoc.set(bodyParameter.getQName().getName(), array);
		
								} else {
									JsonDocumentUtils.setValue(jsonDoc, qName.getName(), xsdBaseType, values[0]);
								}	
	
						}
	
					} else if (bodyParameter.getXsdProvider() != null) {
						
						// The repeating case uses the same index loop and stop rules as the XML
						// path, including at least one pass.
						if (bodyParameter.getMaxCard() != 0 && bodyParameter.getMaxCard() != 1) {
	
							boolean endReached = false;
							boolean atLeastOneProvided = true;
							int index = 0;
	
							while (!endReached && atLeastOneProvided) {
								// The array under the parameter name is read back each pass, so
								// the fragments from all passes collect in one JSON array.
								ArrayNode outputArray = (ArrayNode) jsonDoc
										.get(bodyParameter.getQName().getName());
								outputArray = outputArray == null ? JsonNodeFactory.instance.arrayNode() : outputArray;
	
								JsonDocumentBuilder docBuilder = XsdService.createJsonDocumentBuilder(
										bodyParameter.getXsdProvider(), bodyParameter.getQName(),
										bodyParameter.getXsdMapping(), true, bodyParameter.getMinCard());
								for (DocumentNode node : docBuilder.getNodes()) {
									String ctxParamId = bodyParameter.getId() + '.' + node.getId();
									
									if (operationContext.containsKey(ctxParamId)) {
										
										Object value = operationContext.get(ctxParamId);
										
										if (Binaries.isBinaryType(node.getType())) {
											value = convertToBinary(value);
										}
										
										if (node.isMaxCardMany() || JsonDocumentUtils.isSonOfArray(node)) {
											docBuilder.setNodeValue(node,
													BeanHelper.asObjectArray(value));
										} else {
											Object[] values = BeanHelper.asObjectArray(value);
											if (values.length > index) {
												docBuilder.setNodeValue(node, values[index]);
											}
	
										}
	
										if (BeanHelper.asObjectArray(value).length != 0) {
											atLeastOneProvided = true;
										}
	
										if (index >= BeanHelper.asObjectArray(value).length - 1) {
											endReached = true;
	
										}
									}
								}
								JsonNode builtNode = docBuilder.build();
								// A null build adds nothing, but the array is still stored, so the
								// property exists even when it is empty.
								if (builtNode != null) {

									if (XsdBaseType.ANYTYPE == bodyParameter.getXsdBaseType()) {
										outputArray.add(builtNode);
									} else {
										// Except for ANYTYPE, only the member named after the
										// parameter is taken from the built node.
										outputArray
												.add(builtNode.get(bodyParameter.getQName().getName()));
									}
		
								}
								jsonDoc.set(bodyParameter.getQName().getName(), outputArray);
								index++;
							}
	
						} else {
	
							JsonDocumentBuilder docBuilder = XsdService.createJsonDocumentBuilder(
									bodyParameter.getXsdProvider(), bodyParameter.getQName(),
									bodyParameter.getXsdMapping(), false, bodyParameter.getMinCard());
							for (DocumentNode node : docBuilder.getNodes()) {
								String ctxParamId = bodyParameter.getId() + '.' + node.getId();
								if (operationContext.containsKey(ctxParamId)) {
									
									Object value = operationContext.get(ctxParamId);
									
									if (Binaries.isBinaryType(node.getType())) {
										value = convertToBinary(value);
									}
									
									if (node.isMaxCardMany() || JsonDocumentUtils.isSonOfArray(node)) {
										docBuilder.setNodeValue(node,
												BeanHelper.asObjectArray(value));
									} else {
										docBuilder.setNodeValue(node, BeanHelper.asObject(value));
									}
								}
							}
	
							JsonNode outputNode = docBuilder.build();
	
							if (XsdBaseType.ANYTYPE == bodyParameter.getXsdBaseType()) {
								jsonDoc.set(bodyParameter.getQName().getName(), outputNode);
							} else {
								jsonDoc.set(bodyParameter.getQName().getName(), outputNode
										.get(bodyParameter.getQName().getName()));
							}
						}
	
					} else if (bodyParameter.getMinCard() == 1) {
						jsonDoc.set(bodyParameter.getQName().getName(), JsonNodeFactory.instance
								.nullNode());
					}
				}
	
				jsonNode = jsonDoc;
				// A lone parameter whose base type is null or ANYTYPE is unwrapped, so {"p": X} is
				// output as X; the lookup here uses getName().
				if (bodyParameters.size() == 1) {
					BodyParameter xsdParameter = bodyParameters.get(0);
					if (xsdParameter.getXsdBaseType() == null
							|| xsdParameter.getXsdBaseType() == XsdBaseType.ANYTYPE) {
						jsonNode = jsonDoc.get(xsdParameter.getName());
					}
				}
				operationContext.put("wsOutputDocument", jsonNode);
			} else {
				
				operationContext.put("wsOutputDocument", jsonNode);
			}
			
		} catch (Throwable e) {
			throw new RTXException("Unable to serialize the output parameters", e);
		}

		bean.setResultCode("success");
		if (operationContext.get(getId() + ".statusCode") != null) {
			operationContext.put("httpStatusCode", operationContext.get(getId() + ".statusCode"));	
		} else {
			operationContext.put("httpStatusCode", statusCode);
		}
		return bean;
	}
	
	/**
	 * Null stays null; an array is converted element by element and keeps a null slot wherever
	 * BLOBHelper finds no blob; a single value is wrapped directly.
	 */
	private Object convertToBinary(Object value) throws RTXException {
		if (value == null) {
			return null;
		}
		if (value instanceof Object[]) {
			Object[] values = (Object[]) value;
			Object[] result = new Object[values.length];
			for (int i = 0; i < result.length; i++) {
				result[i] = BLOBHelper.getRTXBLOBData(values[i], getManager());
				result[i] = result[i] != null ? new XsdBinaryObject((RTXBLOBData) result[i])
						: null;
			}
			return result;
		} else {
			return new XsdBinaryObject(BLOBHelper.getRTXBLOBData(
					value, getManager()));
		}
	}

	/**
	 * Returns an empty list, so this unit has no form-data parameters.
	 */
	public List<FormDataParameter> getFormDataParameters() {
		return Collections.emptyList();
	}

}
