/*
 * Calls a REST endpoint as a unit and maps the reply into the unit's result bean. Two modes exist:
 * in descriptor mode the method, content types and query, form-data and body parameters come from
 * the unit descriptor; in WADL mode a WadlMethod looked up by provider and operation name supplies
 * them, and a non-null method field selects this mode everywhere. initOperation fixes that state,
 * computeRequestMessage builds a JSON or XML string or a BLOB, and createMessageDispatcher casts
 * its requestMessage to String or RTXBLOBData by the same content type. processResponse then
 * parses the reply and fills the result bean.
 */
package com.cyderex.units.ws.rtx;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.ValueNode;
import org.apache.ws.commons.schema.XmlSchemaObject;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.blob.ByteArrayBLOBData;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.HttpClientConfiguration;
import com.cyderex.rtx.core.HttpClientService;
import com.cyderex.rtx.ws.BodyParameter;
import com.cyderex.rtx.ws.FormDataParameter;
import com.cyderex.rtx.ws.MessageDispatcher;
import com.cyderex.rtx.ws.QueryStringParameter;
import com.cyderex.rtx.ws.RestMessageDispatcher;
import com.cyderex.rtx.ws.WSService;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.rtx.xsd.IXsdProvider;
import com.cyderex.rtx.xsd.XsdService;
import com.cyderex.struts.chain.ChainHelper;
import com.cyderex.units.ws.rtx.beans.RequestResponseUnitBean;
import com.cyderex.ws.ContentType;
import com.cyderex.ws.rest.Method;
import com.cyderex.ws.wadl.ParameterStyle;
import com.cyderex.ws.wadl.WadlMethod;
import com.cyderex.ws.wadl.WadlParameter;
import com.cyderex.ws.wadl.WadlRepresentation;
import com.cyderex.xsd.Binaries;
import com.cyderex.xsd.Utils;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdBaseTypeConverters;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.documents.DocumentNode;
import com.cyderex.xsd.json.JsonDocumentBuilder;
import com.cyderex.xsd.json.JsonDocumentReader;
import com.cyderex.xsd.json.JsonDocumentUtils;
import com.cyderex.xsd.objects.IBinaryObject;
import com.cyderex.xsd.xml.XmlDocumentBuilder;
import com.cyderex.xsd.xml.XmlDocumentReader;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Holds the mode and parameter definitions set up once by initOperation; the request and response
 * methods only read these fields and pass per-call data through the operation context and result
 * bean.
 */
public class RestFulRequestResponseUnitService extends
		AbstractRequestResponseUnitService {

	/**
	 * HTTP verb for both modes; only POST and PUT produce a request body or attachment BLOBs.
	 */
	private Method requestMethod;
	/**
	 * Set only in descriptor mode; in WADL mode it stays null and getRequestContentType derives
	 * the type from the WadlMethod.
	 */
	private ContentType requestContentType;
	/**
	 * Set only in descriptor mode; getAcceptContentType derives the accepted type when it is null.
	 */
	private ContentType responseContentType;
	/**
	 * Assigned only in descriptor mode and only iterated when method is null, so in WADL mode it
	 * stays unset.
	 */
	protected List<QueryStringParameter> queryStringParameters;
	/**
	 * Starts as an empty list so the request builders can loop over it when the descriptor
	 * declares no body parameters, for example for GET.
	 */
	protected List<BodyParameter> requestBodyParameters = new ArrayList<BodyParameter>();
	/**
	 * Filled only for multipart POST/PUT requests; each entry is read from the context by id and
	 * sent under its name.
	 */
	protected List<FormDataParameter> formDataParameters;
	/**
	 * Starts empty; replaced only when the response type is JSON or XML, so the extract methods do
	 * nothing for other types.
	 */
	protected List<BodyParameter> responseBodyParameters = new ArrayList<BodyParameter>();
	/**
	 * Non-null only in WADL mode; most methods branch on this field to choose between descriptor
	 * and WADL handling.
	 */
	private WadlMethod method;

	/**
	 * Creates the empty form-data list that initOperation fills for multipart requests.
	 */
	public RestFulRequestResponseUnitService(String id, RTXManager mgr,
			Element descr) throws RTXException {
		super(id, mgr, descr);
		formDataParameters = new ArrayList<FormDataParameter>();
	}

	/**
	 * Chooses the mode: descriptor mode when the provider or the operation name is blank, WADL
	 * mode when both are given.
	 */
	protected void initOperation(Element descr) throws RTXException {
		String webServiceProvider = DescriptorHelper.getChildValue(descr, "WebServiceProvider", false, this);
		String webServiceOperation = DescriptorHelper.getChildValue(descr, "WebServiceOperation", false, this);
		
		// Descriptor mode reads the request and response content types, the method and the
		// query-string parameters from child elements of the descriptor.
		if (StringUtils.isBlank(webServiceProvider) || StringUtils.isBlank(webServiceOperation)) {
			requestContentType = ContentType.of(DescriptorHelper.getChildValue(descr, "RequestContentType", true, this));
			requestMethod = Method.valueOf(DescriptorHelper.getChildValue(descr, "RequestMethod", true, this));
			responseContentType = ContentType.of(DescriptorHelper.getChildValue(descr, "ResponseContentType", true, this));
			Element queryStringParams = DescriptorHelper.getChild(descr, "QueryStringParameters", true, this);
			List<QueryStringParameter> tempQueryStringParameters = new ArrayList<QueryStringParameter>();
			for (Iterator<?> iterator = queryStringParams.elementIterator(); iterator.hasNext();) {
				tempQueryStringParameters.add(QueryStringParameter.createNew((Element) iterator.next(), this));
			}
			// Wrapped unmodifiable so the per-call code cannot change the shared definitions
			// between invocations.
			queryStringParameters = Collections.unmodifiableList(tempQueryStringParameters);
			
			// Only verbs with a body read body definitions; multipart requests use form-data
			// parameters and every other content type uses request body parameters.
			if (Method.POST == requestMethod || Method.PUT == requestMethod) {
				if (ContentType.MULTIPART_FORM_DATA == requestContentType) {
					Element formDataParams = DescriptorHelper.getChild(descr, "FormDataParameters", true, this);
					for (Iterator<Element> iterator = formDataParams.elementIterator(); iterator.hasNext();) {
						formDataParameters.add(FormDataParameter.createNew(iterator.next(), this));
					}
				} else {
					Element reqBodyParams = DescriptorHelper.getChild(descr, "RequestBodyParameters", true, this);
					List<BodyParameter> tempParameters = new ArrayList<BodyParameter>();
					for (Iterator<?> iterator = reqBodyParams.elementIterator(); iterator.hasNext(); ) {
						tempParameters.add(BodyParameter.createNew((Element) iterator.next(),  this));
					}
					requestBodyParameters = Collections.unmodifiableList(tempParameters);
				}
			}
			
			// Response parameters are only parsed for JSON or XML replies; for other types the
			// list stays empty and no values are extracted.
			if (ContentType.JSON == responseContentType || ContentType.XML == responseContentType) {
				Element responseBodyParams = DescriptorHelper.getChild(descr, "ResponseBodyParameters", true, this);
				List<BodyParameter> tempParameters = new ArrayList<BodyParameter>();
				for (Iterator<?> iterator = responseBodyParams.elementIterator(); iterator.hasNext();) {
					BodyParameter parameter = BodyParameter.createNew((Element) iterator.next(), this);
					tempParameters.add(parameter);
				}
				responseBodyParameters = Collections.unmodifiableList(tempParameters);
			}
		} else {
			// WADL mode keeps only the looked-up method and its verb; the content types stay null
			// and are derived per call.
			WSService wsService = WSService.get(getManager());
			method = (WadlMethod) wsService.getWebServiceOperation(webServiceProvider, webServiceOperation);
			// An unknown provider/operation pair fails at setup rather than on the first call.
			if (method == null) {
				throw new RTXException("Invalid resource method '" + webServiceOperation + "'");
			}
			requestMethod = method.getMethod();
		}
	}
	
	/**
	 * Picks the builder from the effective request content type; any type that is not JSON, XML or
	 * a binary stream (for example NO_CONTENT) yields null.
	 */
	protected Object computeRequestMessage(Map operationContext,
			Map sessionContext, RequestResponseUnitBean resultBean)
			throws RTXException {
		ContentType contentType = getRequestContentType(operationContext);
		if (contentType.isJson()) {
			return computeJsonRequestMessage(operationContext, sessionContext, resultBean);
		} else if (contentType.isXml()) {
			return computeXmlRequestMessage(operationContext, sessionContext, resultBean);
		} else if(contentType.isBinaryStream()) {
			return computeBinaryRequestMessage(operationContext, sessionContext, resultBean);
		}
		return null;
	}

	/**
	 * The BLOB is taken from the context entry "<unitId>.blob" and converted by BLOBHelper into
	 * the RTXBLOBData that createMessageDispatcher sends as the body.
	 */
	private Object computeBinaryRequestMessage(Map operationContext, Map sessionContext, RequestResponseUnitBean resultBean) throws RTXException {
		return BLOBHelper.getRTXBLOBData(operationContext.get(getId() + ".blob"), getManager());
	}

	/**
	 * Builds a JSON object with one field per body parameter in descriptor mode, or fills the WADL
	 * JSON representation in WADL mode; it returns an empty string for verbs other than POST/PUT
	 * or when no JSON representation exists.
	 */
	private Object computeJsonRequestMessage(Map operationContext,
			Map sessionContext, RequestResponseUnitBean resultBean)
			throws RTXException {
		if (method == null) {
			if (Method.POST == requestMethod || Method.PUT == requestMethod) {
				try {
					ObjectNode inputDoc = JsonNodeFactory.instance.objectNode();
					for (BodyParameter bodyParameter : requestBodyParameters) {
						// A context value under the parameter id wins; otherwise the parameter's
						// configured value is used.
						Object parValue = operationContext.get(bodyParameter.getId());
						parValue = (parValue == null ? bodyParameter.getValue() : parValue);
						if (parValue != null) {
							QName qName = bodyParameter.getQName();
							XsdBaseType xsdBaseType = bodyParameter.getXsdBaseType();
							// A ready JsonNode is inserted under the parameter's local name
							// without any conversion.
							if (parValue instanceof JsonNode) {
								inputDoc.set(qName.getName(), (JsonNode) parValue);
							} else {
								if (bodyParameter.getXsdProvider() == null) {
									// Binary-typed values are first turned into binary objects so
									// JsonDocumentUtils can encode them.
									Object[] values = BeanHelper.asObjectArray(parValue);
									if (Binaries.isBinaryType(xsdBaseType)) {
										values = (Object[]) convertToBinaryObject(values);
									}
									// Any count other than one is sent as a JSON array and a
									// single value as a plain field.
									if (values.length != 1) {
										// Example: values ["a","b"] give {"p":["a","b"]}, ["a"]
										// gives {"p":"a"}, and an empty array gives {"p":[]}
										// because a length of 0 also differs from 1.
										ArrayNode array = JsonNodeFactory.instance.arrayNode();
										for (int j = 0; j < values.length; j++) {
											JsonDocumentUtils.setValue(array, "", xsdBaseType, values[j]);
										}
										inputDoc.set(qName.getName(), array);
										continue;
									} else {
										JsonDocumentUtils.setValue(inputDoc, qName.getName(), xsdBaseType, values[0]);
									}
								}
							}
						} else {
							// With no direct value, a schema-backed parameter is assembled from
							// per-node context entries keyed "<paramId>.<nodeId>".
							if (bodyParameter.getXsdProvider() != null) {
								// A max cardinality of 0 or 1 produces a single object; any other
								// value takes the array branch below.
								if (bodyParameter.getMaxCard() == 0 || bodyParameter.getMaxCard() == 1) {
									final JsonDocumentBuilder docBuilder = XsdService.createJsonDocumentBuilder(bodyParameter.getXsdProvider(), bodyParameter.getQName(),
											bodyParameter.getXsdMapping(), false, bodyParameter.getMinCard());

									for (DocumentNode node : docBuilder.getNodes()) {
										final String ctxParamId = bodyParameter.getId() + '.' + node.getId();
										if (operationContext.containsKey(ctxParamId)) {
											Object value = operationContext.get(ctxParamId);
											if (Binaries.isBinaryType(node.getType())) {
												value = convertToBinaryObject(value);
											}
											// Single-valued nodes outside arrays get one value;
											// repeated nodes or nodes under an array get the whole
											// array.
											if (!node.isMaxCardMany() && !JsonDocumentUtils.isSonOfArray(node)) {
												docBuilder.setNodeValue(node,
														BeanHelper.asObject(value));
											} else {
												docBuilder.setNodeValue(node,
														BeanHelper.asObjectArray(value));
											}
										}
									}
									inputDoc.set(bodyParameter.getName(), docBuilder.build());
								} else {
									// Builds one array element per pass; pass i gives each
									// single-valued node its i-th value and each repeated node its
									// full array.
									boolean endReached = false;
									boolean atLeastOneProvided = true;
									int i = 0;
									// Stops after the pass in which any context node reaches its
									// last value, or when no node had values. Example: two nodes
									// with 3 values each run passes 0, 1 and 2 and give three
									// elements, since 2 >= 3 - 1 ends the loop.
									while (!endReached && atLeastOneProvided) {
										atLeastOneProvided = false;
										// The array is read back from the document each pass so
										// the elements built earlier are kept and the new one is
										// appended.
										ArrayNode outputArray = (ArrayNode) inputDoc.get(bodyParameter.getQName().getName());
										outputArray = (outputArray == null ? 
												JsonNodeFactory.instance.arrayNode() : outputArray);
										final JsonDocumentBuilder docBuilder = XsdService.createJsonDocumentBuilder(bodyParameter.getXsdProvider(), 
												bodyParameter.getQName(), 
												bodyParameter.getXsdMapping(), true, bodyParameter.getMinCard());
										for (DocumentNode node : docBuilder.getNodes()) {
											final String ctxParamId = bodyParameter.getId()
													+ '.' + node.getId();
											if (operationContext
													.containsKey(ctxParamId)) {
												Object value = operationContext.get(ctxParamId);
												if (Binaries.isBinaryType(node.getType())) {
													value = convertToBinaryObject(value);
												}
												if (!node.isMaxCardMany() && !JsonDocumentUtils.isSonOfArray(node)) {
													Object[] values = BeanHelper.asObjectArray(value);
													if (values.length > i) {
														docBuilder.setNodeValue(
																node, values[i]);
													}
												} else {
													docBuilder.setNodeValue(
															node, BeanHelper.asObjectArray(value));
												}
												if (BeanHelper.asObjectArray(value).length != 0) {
													atLeastOneProvided = true;
												}
												if (i >= BeanHelper.asObjectArray(value).length - 1) {
													endReached = true;
												}
											}
										}
										// Even when nothing is in the context, the first pass
										// still runs and adds its built node if the builder
										// returns one.
										JsonNode builtNode = docBuilder.build();
										if (builtNode != null) {
											outputArray.add(builtNode);
										}
										inputDoc.set(bodyParameter.getQName().getName(), outputArray);
										i++;
									}
								}
							} else {
								// A required simple parameter without a value is written as an
								// explicit JSON null so the field is still present.
								if (bodyParameter.getMinCard() == 1) {
									final NullNode nullNode = JsonNodeFactory.instance.nullNode();
									inputDoc.set(bodyParameter.getName(), nullNode);
								}
							}
						}
					}

					// A single ANYTYPE parameter sends its own object or array as the whole body.
					// Example: p = {"x":1} sends {"x":1} instead of {"p":{"x":1}}; if p is missing
					// or a scalar, the wrapping object is sent.
					if (requestBodyParameters.size() == 1
							&& XsdBaseType.ANYTYPE == requestBodyParameters.get(0).getXsdBaseType()) {
						JsonNode childNode = inputDoc.get(requestBodyParameters.get(0).getQName().getName());
						if (childNode == null || childNode instanceof ValueNode) {
							return inputDoc.toString();
						} else {
							return childNode.toString();
						}
					} else {
						return inputDoc.toString();
					}
				} catch (Throwable e) {
					throw new RTXException("Unable to create the request JSON document", e);
				}
			}
		} else {
			if (Method.POST == requestMethod || Method.PUT == requestMethod) {
				// In WADL mode the representation's element and the service schemas drive the
				// builder, and node values come from "<unitId>.<nodeId>" context entries.
				WadlRepresentation jsonRepresentation = method.getRequest().getRepresentationByContentType(ContentType.JSON);
				if (jsonRepresentation != null) {
					JsonDocumentBuilder docBuilder = new JsonDocumentBuilder(jsonRepresentation.getElement(), method.getService()
							.getDescription().getSchemas(), false, jsonRepresentation.getElement().getMinOccurs());
					for (Iterator it = docBuilder.getNodes().iterator(); it.hasNext();) {
						DocumentNode currentNode = (DocumentNode) it.next();
						Object value = operationContext.get(getId() + "." + currentNode.getId());
						// Nodes with no context value are left for the builder to handle.
						if (value != null) {
							docBuilder.setNodeValue(currentNode, value);
						}
					}
					
					JsonNode document = null;
					try {
						document = docBuilder.build();
					} catch(Exception e) {
						throw new RTXException("Unable to compute the request message", e);
					}
					return document.toString();
				}
			}
		}
		return "";
	}
	
	/**
	 * Builds an XML document whose root is named after the unit and holds one child per body
	 * parameter in descriptor mode, or fills the WADL XML representation in WADL mode; it returns
	 * an empty string for verbs other than POST/PUT or when no XML representation exists.
	 */
	private Object computeXmlRequestMessage(Map operationContext,
			Map sessionContext, RequestResponseUnitBean resultBean)
			throws RTXException {
		if (method == null) {
			if (Method.POST == requestMethod || Method.PUT == requestMethod) {
				Branch root = XMLUtils.newDocument();
				root = root.addElement(getName());
				for (BodyParameter bodyParameter : requestBodyParameters) {
					QName qName = bodyParameter.getQName();
					Object parValue = operationContext.get(bodyParameter.getId());
					XsdBaseType xsdBaseType = bodyParameter.getXsdBaseType();
					if (parValue != null) {
						// A Document is reduced to its root element so both forms go through the
						// same copy-and-rename path.
						if (parValue instanceof Document) {
							parValue = ((Document) parValue).getRootElement();
						}
						if (parValue instanceof Element) {
							// The element is copied before its QName is changed so the caller's
							// element is left as it was.
							Element parValueElement = ((Element) parValue).createCopy();
							parValueElement.setQName(qName);
							root.add(parValueElement);
						} else {
							Object[] values = BeanHelper.asObjectArray(parValue);
							// Binary values are encoded as text with the parameter's XSD type; a
							// failure names the parameter and its index.
							if (Binaries.isBinaryType(xsdBaseType)) {
								values = (Object[]) convertToBinaryObject(values);
								for (int i = 0; i < values.length; i++) {
									try {
										values[i] = Binaries.toString((IBinaryObject) values[i], xsdBaseType);
									} catch (Exception e) {
										throw new RTXException("Unable to encode binary data for parameter " 
												+ bodyParameter + " (index " + i + ")", e);
									}
								}
							}
							// Each value becomes its own sibling element with the parameter's
							// QName; non-element values become text through ObjectUtils.toString,
							// which turns null into an empty string.
							for (int j = 0; j < values.length; j++) {
								if (values[j] instanceof Document) {
									values[j] = ((Document) values[j]).getRootElement();
								}
								if (values[j] instanceof Element) {
									Element parValueElement = ((Element) values[j]).createCopy();
									parValueElement.setQName(qName);
									root.add(parValueElement);											
								} else {
									root.addElement(qName)
										.setText(ObjectUtils.toString(values[j]));
								}
							}
						}
					} else {
						if (bodyParameter.getXsdProvider() != null) {
							if (bodyParameter.getMaxCard() == 0 || bodyParameter.getMaxCard() == 1) {
								try {
									final XmlDocumentBuilder docBuilder = XsdService.createXmlDocumentBuilder(
											bodyParameter.getXsdProvider(), bodyParameter.getQName(), bodyParameter.getXsdMapping());
									for (DocumentNode node : docBuilder.getNodes()) {
										final String ctxParamId = bodyParameter.getId() + '.' + node.getId();
										if (operationContext.containsKey(ctxParamId)) {
											Object value = operationContext.get(ctxParamId);
											if (Binaries.isBinaryType(node.getType())) {
												value = convertToBinaryObject(value);
											}
											// Same single-versus-array rule as the JSON builder,
											// with a parent-indexed node in place of a node under
											// a JSON array.
											if (!node.isMaxCardMany() && !node.getInfo().isParentIndexed()) {
												docBuilder.setNodeValue(node,
														BeanHelper.asObject(value));
											} else {
												docBuilder.setNodeValue(node,
														BeanHelper.asObjectArray(value));
											}
										}
									}
									// The built root is copied and renamed to the parameter QName
									// before it is attached under the unit root.
									Element parValueElement = docBuilder.build().getRootElement().createCopy();
									parValueElement.setQName(qName);
									root.add(parValueElement);
								} catch (Exception e) {
									throw new RTXException("Unable to compute XML fragment for parameter " + bodyParameter, e);
								}
							} else {
								try {
									boolean endReached = false;
									boolean atLeastOneProvided = true;
									int i = 0;
									// Same pass logic as the JSON array loop: pass i takes the
									// i-th value of each single-valued node, and the loop ends
									// when any node runs out or none had values.
									while (!endReached && atLeastOneProvided) {
										atLeastOneProvided = false;
										final XmlDocumentBuilder docBuilder = XsdService.createXmlDocumentBuilder(
												bodyParameter.getXsdProvider(), bodyParameter.getQName(), 
												bodyParameter.getXsdMapping());
										for (DocumentNode node : docBuilder.getNodes()) {
											final String ctxParamId = bodyParameter.getId() + '.' + node.getId();
											if (operationContext.containsKey(ctxParamId)) {
												Object value = operationContext.get(ctxParamId);
												if (Binaries.isBinaryType(node.getType())) {
													value = convertToBinaryObject(value);
												}
												if (!node.isMaxCardMany() && !node.getInfo().isParentIndexed()) {
													Object[] values = BeanHelper.asObjectArray(value);
													if (values.length > i) {
														docBuilder.setNodeValue(node,
															values[i]);
													}
												} else {
													docBuilder.setNodeValue(node,
															BeanHelper.asObjectArray(value));
												}
												if (BeanHelper.asObjectArray(value).length != 0) {
													atLeastOneProvided = true;
												}
												if (i >= BeanHelper.asObjectArray(value).length - 1) {
													endReached = true;
												}
											}
										}
										// Each pass appends one repeated element named with the
										// parameter QName.
										root.add(Utils.createCopy(docBuilder.build().getRootElement(), qName));
										i++;
									}
								} catch (Exception e) {
									throw new RTXException("Unable to compute XML fragment for parameter " + bodyParameter, e);
								}
							}
						}
					}
				}
				// The whole document that the root belongs to is serialized, not only the root
				// branch.
				return XMLUtils.toString(root.getDocument());
			}
		} else {
			if (Method.POST == requestMethod || Method.PUT == requestMethod) {
				WadlRepresentation xmlRepresentation = method.getRequest().getRepresentationByContentType(ContentType.XML);
				if (xmlRepresentation != null) {
					XmlDocumentBuilder docBuilder = new XmlDocumentBuilder(xmlRepresentation.getElement(), method.getService()
							.getDescription().getSchemas());
					for (Iterator it = docBuilder.getNodes().iterator(); it.hasNext();) {
						DocumentNode currentNode = (DocumentNode) it.next();
						Object value = operationContext.get(getId() + "." + currentNode.getId());
						if (value != null) {
							docBuilder.setNodeValue(currentNode, value);
						}
					}
					
					Document document = null;
					try {
						document = docBuilder.build();
					} catch(Exception e) {
						throw new RTXException("Unable to compute the request message", e);
					}
					return XMLUtils.toString(document);
				}
			}
		}
		return "";
	}
	
	/**
	 * Stores the raw reply under "text" (and under "responseBody" in WADL mode), parses JSON or
	 * XML into parameter values, copies WADL header parameters and response BLOBs, and only then
	 * marks the result as success.
	 */
	protected void processResponse(
			MessageDispatcher messageDispatcher,
			Map operationContext, Map sessionContext,
			RequestResponseUnitBean resultBean) throws RTXException {
		Object responseMessage = messageDispatcher.getResponseMessage();
		ContentType contentType = messageDispatcher.getResponseContentType();

		resultBean.put("text", responseMessage);
		if (method != null) {
			resultBean.put("responseBody", responseMessage);
		}
		
		// A null reply clears both parsed views and skips all body parsing.
		if (responseMessage == null) {
			resultBean.put("json", null);
			resultBean.put("xml", null);
		} else if (contentType.isJson()) {
			try {
				JsonNode jsonDoc = null;
				// A dispatcher may already return a parsed node; otherwise the text is parsed
				// here.
				if (responseMessage instanceof JsonNode) {
					jsonDoc = (JsonNode) responseMessage;
				} else {
					jsonDoc = JsonDocumentUtils.parse(BeanHelper.asString(responseMessage));
				}
				if (method == null) {
					// The simple pass must run first: the complex pass reads the values it stored
					// under each parameter id.
					extractJsonParameterValues(jsonDoc, resultBean, operationContext);
					extractJsonComplexParameterValues(resultBean, operationContext);
					resultBean.put("json", jsonDoc);
				} else {
					WadlRepresentation representation = method.getResponse().getRepresentationByContentType(ContentType.JSON);
					JsonDocumentReader reader = new JsonDocumentReader(representation.getElement(), method.getService().getDescription().getSchemas());
					// In WADL mode every node value read from the response representation goes
					// straight into the result map.
					resultBean.getMap().putAll(reader.getNodeValues(jsonDoc));
				}
			} catch (Exception e) {
				throw new RTXException("Unable to process the web-service JSON response", e);
			}
		} else if (contentType.isXml()) {
			try {
				Document xmlDoc = null;
				if (responseMessage instanceof Document) {
					xmlDoc = (Document) responseMessage;
				} else {
					xmlDoc = XMLUtils.parse(BeanHelper.asString(responseMessage));
				}
				if (method != null) {
					WadlRepresentation representation = method.getResponse().getRepresentationByContentType(ContentType.XML);
					XmlDocumentReader reader = new XmlDocumentReader(representation.getElement(), method.getService().getDescription().getSchemas());
					// WADL XML values are stored per node id through setParameterValue rather than
					// by putAll as in the JSON branch.
					for (Map.Entry<DocumentNode, Object> entry : reader.getNodeValues(xmlDoc).entrySet()) {
						resultBean.setParameterValue(entry.getKey().getId(), entry.getValue());
					}
				} else {
					extractXmlParameterValues(xmlDoc.getRootElement(), resultBean, operationContext);
					extractXmlComplexParameterValues(resultBean, operationContext);
					resultBean.put("xml", xmlDoc);
				}
			} catch (Exception e) {
				throw new RTXException("Unable to process the web-service XML response", e);
			}
		}
		if (method != null) {
			// WADL mode needs a RestMessageDispatcher for its response headers; only declared
			// HEADER parameters present in the reply are copied.
			Map responseHeaders = ((RestMessageDispatcher) messageDispatcher)
					.getResponseHeaders();
			for (Iterator it = method.getResponse().getParameters().iterator(); it
					.hasNext();) {
				WadlParameter param = (WadlParameter) it.next();
				if (param.getStyle() == ParameterStyle.HEADER
						&& responseHeaders.containsKey(param.getName())) {
					resultBean.setParameterValue(param.getId(), responseHeaders
							.get(param.getName()));
				}
			}
		}
		List responseBlobs = messageDispatcher.getResponseBlobs();
		// BLOBs are published only when there is at least one; WADL mode also exposes the first
		// one as "responseBlob".
		if (!responseBlobs.isEmpty()) {
			resultBean.put("blobs", messageDispatcher.getResponseBlobs().toArray());
			if (method != null) {
				resultBean.setParameterValue("responseBlob",
						messageDispatcher.getResponseBlobs().get(0));
			}
		}
		resultBean.setResultCode("success");
	}
	
	/**
	 * Reads each response body parameter from the JSON reply and stores the value under both its
	 * id and its name.
	 */
	private void extractJsonParameterValues(JsonNode jsonDocument, 
			Map<Object, Object> outputMap, Map<Object, Object> operationContext) throws Exception {
		// With zero or several parameters each one is looked up as a field of the document; the
		// single-parameter case below treats the whole document as that parameter.
		if (responseBodyParameters.size() != 1) {
			for (BodyParameter xsdParameter : responseBodyParameters) {
				JsonNode jsonNode = jsonDocument.get(xsdParameter.getQName().getName());
				try {
					Object value = null;
					// An array field yields all its converted values; otherwise a scalar is read
					// from the object, and a non-object document leaves the value null.
					if (jsonNode instanceof ArrayNode) {
						value = JsonDocumentUtils.getValues(((ArrayNode) jsonNode), xsdParameter.getXsdBaseType());
					} else if (jsonDocument instanceof ObjectNode) {
						value = JsonDocumentUtils.getValue(((ObjectNode) jsonDocument), xsdParameter.getQName().getName(), 
								xsdParameter.getXsdBaseType());
					}
					outputMap.put(xsdParameter.getId(), value);
					outputMap.put(xsdParameter.getName(), value);
				} catch (Exception e) {
					throw new RTXException(new StringBuilder("Unable to read value for parameter ").append(xsdParameter).toString(), e);
				}
			}
			return;
		}
		// Example: with one schema-backed parameter and reply {"a":1}, the whole object becomes
		// the parameter's value; a top-level array reply yields its converted values.
		BodyParameter xsdParameter = responseBodyParameters.get(0);
		try {
			if (jsonDocument instanceof ArrayNode) {
				Object value = JsonDocumentUtils.getValues(((ArrayNode) jsonDocument), xsdParameter.getXsdBaseType());
				outputMap.put(xsdParameter.getId(), value);
				outputMap.put(xsdParameter.getName(), value);
			} else if (jsonDocument instanceof ObjectNode) {
				Object value = null;
				if (xsdParameter.getXsdProvider() == null) {
					value = JsonDocumentUtils.getValue(((ObjectNode) jsonDocument), xsdParameter.getQName().getName(), 
							xsdParameter.getXsdBaseType());
				} else {
					value = jsonDocument;
				}
				outputMap.put(xsdParameter.getId(), value);
				outputMap.put(xsdParameter.getName(), value);
			}
		} catch (Exception e) {
			throw new RTXException(new StringBuilder("Unable to read value for parameter ").append(xsdParameter).toString(), e);
		}
	}

	/**
	 * Expands schema-backed response parameters into per-node values keyed by node id, using the
	 * value the simple pass stored under the parameter id.
	 */
	private void extractJsonComplexParameterValues(final Map<Object, Object> outputMap, final Map<Object, Object> operationContext) throws Exception {
		for (BodyParameter bodyParameter : responseBodyParameters) {
			final IXsdProvider xsdProvider = bodyParameter.getXsdProvider();
			if (bodyParameter.getXsdProvider() == null) {
				continue;
			}
			final Object value = outputMap.get(bodyParameter.getId());
			if (value == null) {
				continue;
			}
			// Parameters whose schema type resolves to a simple type were already fully read by
			// the simple pass, so they are skipped.
			final XmlSchemaObject xmlSchemaObj = xsdProvider.getXmlSchemaObjectProvider()
					.getXmlSchemaObject(bodyParameter
							.getXsdMapping());
			final XmlSchemaType xmlSchemaType = XsdHelper.getSchemaType(
					xmlSchemaObj, xsdProvider.getXmlSchemas());
			if (xmlSchemaType instanceof XmlSchemaSimpleType) {
				continue;
			}
			try {
				JsonDocumentReader docReader = XsdService.createJsonDocumentReader(
						xsdProvider, bodyParameter.getQName(),
						bodyParameter.getXsdMapping());
				// For an array value each element must be a JsonNode; values from all elements are
				// collected per node id in element order.
				if (value.getClass().isArray()) {
					Object[] values = (Object[]) value;
					MultiValueMap valuesByNodeId = new MultiValueMap();
					for (int i = 0; i < values.length; i++) {
						JsonNode jsonNode = (JsonNode) values[i];
						for (DocumentNode node : docReader.getNodes()) {
							Object nodeValue = docReader.getNodeValue(jsonNode, node);
							if (nodeValue instanceof IBinaryObject) {
								// Binary node values become in-memory BLOB data named after the
								// node label, with the element index given for error messages.
								nodeValue = convertToBlobData(node.getLabel(), (IBinaryObject) nodeValue, i);
							}
							valuesByNodeId.put(node.getId(), nodeValue);
						}
					}
					// Each node id ends up with an array holding one entry per element that
					// produced a value.
					for (final Iterator<?> i = valuesByNodeId.keySet().iterator(); i.hasNext(); ) {
						final String key = (String) i.next();
						outputMap.put(key, valuesByNodeId.getCollection(key).toArray());
					}
				} else if (value instanceof ObjectNode) {
					for (DocumentNode node : docReader.getNodes()) {
						Object nodeValue = docReader.getNodeValue((JsonNode) value, node);
						if (nodeValue instanceof IBinaryObject) {
							nodeValue = convertToBlobData(node.getLabel(), (IBinaryObject) nodeValue, -1);
						}
						// For a single object only non-null node values are stored, so absent
						// nodes leave any earlier entry unchanged.
						if (nodeValue != null) {
							outputMap.put(node.getId(), nodeValue);
						}
					}
				}
			} catch (Exception e) {
				throw new RTXException("Unable to read JSON fragment for parameter " 
						+ bodyParameter, e);
			}
		}
	}

	/**
	 * The XML counterpart of the JSON complex pass; it expands the Documents stored by
	 * extractXmlParameterValues into per-node values keyed by node id.
	 */
	private void extractXmlComplexParameterValues(final Map outputParameters,
			final Map operationContext) throws RTXException {
		for (BodyParameter bodyParameter : responseBodyParameters) {
			final IXsdProvider xsdProvider = bodyParameter.getXsdProvider();
			if (xsdProvider == null) {
				continue;
			}
			final Object value = outputParameters.get(bodyParameter.getId());
			if (value == null) {
				continue;
			}
			try {
				final XmlDocumentReader docReader = XsdService.createXmlDocumentReader(xsdProvider,
						bodyParameter.getQName(), bodyParameter.getXsdMapping());
				if (value.getClass().isArray()) {
					final Object[] values = BeanHelper.asObjectArray(value);
					// An empty array adds no node entries for this parameter.
					if (ArrayUtils.isEmpty(values)) {
						continue;
					}
					MultiValueMap valuesByNodeId = new MultiValueMap();
					for (int j = 0; j < values.length; j++) {
						// Array entries that are not Branch instances (Document or Element) are
						// skipped and add no values.
						if (values[j] instanceof Branch) {
							for (DocumentNode node : docReader.getNodes()) {
								Object nodeValue = docReader.getNodeValue((Branch) values[j], node);
								if (nodeValue instanceof IBinaryObject) {
									nodeValue = convertToBlobData(node.getLabel(), (IBinaryObject) nodeValue, j);
								}
								valuesByNodeId.put(node.getId(), nodeValue);
							}
						}
					}
					for (final Iterator<?> i = valuesByNodeId.keySet().iterator(); i.hasNext(); ) {
						final String key = (String) i.next();
						outputParameters.put(key, valuesByNodeId.getCollection(key).toArray());
					}
				} else if (value instanceof Branch) {
					for (DocumentNode node : docReader.getNodes()) {
						Object nodeValue = docReader.getNodeValue((Branch) value, node);
						if (nodeValue instanceof IBinaryObject) {
							nodeValue = convertToBlobData(node.getLabel(), (IBinaryObject) nodeValue, -1);
						}
						if (nodeValue != null) {
							outputParameters.put(node.getId(), nodeValue);
						}
					}
				}
			} catch (Exception e) {
				throw new RTXException("Unable to read XML fragment for parameter " 
						+ bodyParameter, e);
			}
		}		
	}
	
	/**
	 * Reads each response parameter from the direct children of the root whose QName matches; a
	 * parameter with no matching children is left unset.
	 */
	private void extractXmlParameterValues(Element rootElement,
			Map outputParameters, Map operationContext) throws RTXException {
		for (BodyParameter xsdParameter : responseBodyParameters) {
			List<Element> children = getElements(rootElement, 
					xsdParameter.getQName());
			if (children.isEmpty()) {
				continue;
			}
			XsdBaseType baseType = xsdParameter.getXsdBaseType();
			// Simple parameters give one array entry per matching child, so positions match the
			// children even when some fail.
			if (xsdParameter.getXsdProvider() == null) {
				List<Object> values = new ArrayList<Object>();
				for (Element child : children) {
					String textValue = child.getText();
					// Blank text yields null for binary types and an empty string for the others.
					if (StringUtils.isBlank(textValue)) {
						values.add(Binaries.isBinaryType(baseType) ? null
								: "");
						continue;
					}
					if (Binaries.isBinaryType(baseType)) {
						try {
							values
									.add(new ByteArrayBLOBData(xsdParameter
											.getName(), Binaries.getBytes(textValue,
											baseType)));
						} catch (Exception e) {
							// Decode and conversion failures are only logged. A null entry keeps
							// the element's position in the array.
							logError("Unable to decode binary data of element "
									+ xsdParameter.getName(), e);
							values.add(null);
						}
						continue;
					}
					try {
						values.add(XsdBaseTypeConverters.toJavaValue(baseType, textValue));
					} catch (Exception e) {
						logError("Unable to convert value of element "
								+ xsdParameter.getName() + " to type "
								+ baseType, e);
						values.add(null);
					}
				}
				// Two separate arrays are stored under the id and under the name, so later changes
				// to one do not show in the other.
				outputParameters.put(xsdParameter.getId(), values.toArray());
				outputParameters.put(xsdParameter.getName(), values.toArray());
			} else {
				// Complex parameters keep each matching child as its own Document: an array when
				// several match, a single Document when one matches.
				if (children.size() > 1) {
					final Object[] documents = new Object[children.size()];
					for (int i = 0; i < documents.length; i++) {
						documents[i] = DocumentHelper.createDocument(children.get(i).createCopy());
					}
					outputParameters.put(xsdParameter.getId(), documents); 
					outputParameters.put(xsdParameter.getName(), documents);
				} else {
					final Document doc = DocumentHelper.createDocument(children.get(0).createCopy());
					outputParameters.put(xsdParameter.getId(), doc); 
					outputParameters.put(xsdParameter.getName(), doc);
				}	
			}
		}
	}
	
	/**
	 * Assembles the endpoint, HTTP client settings, authentication, query parameters, attachments
	 * and body into a RestMessageDispatcher.
	 */
	protected MessageDispatcher createMessageDispatcher(Object requestMessage,
			Map operationContext, Map sessionContext)
			throws RTXException {
		String inputDocument = null;
		Map<String, String> requestHeaders = new HashMap<String, String>();
		Map<String, Object> requestParameters = new HashMap<String, Object>();
		Object[] attachmentBlobs = null;
		HttpClientService clientService = HttpClientService.get(this);
		// Descriptor mode resolves the endpoint and its query string; WADL mode fills template,
		// query and header parameters from the WADL method.
		String endpoint = method == null ? computeEndpointUrl(operationContext,
				requestParameters) : computeEndpointUrlFromWadlMethod(operationContext,
				requestHeaders, requestParameters);
		HttpClientConfiguration.Builder builder = HttpClientConfiguration.Builder.newInstance()
				.setTimeout(timeout).setSoTimeout(soTimeout)
				.setHttps(endpoint.startsWith("https:"));
		// Credentials in the context under "<unitId>.httpUsername" and "<unitId>.httpPassword"
		// override the configured ones; null or empty context values fall back to the configured
		// fields.
		if ("Basic".equals(httpAuthentication)) {
			String _username = BeanHelper.asString(operationContext
					.get(getId() + ".httpUsername"));
			String _password = BeanHelper.asString(operationContext
					.get(getId() + ".httpPassword"));
			builder.setBasicHttpAuthentication(
					StringUtils.defaultIfEmpty(_username, httpUsername),
					StringUtils.defaultIfEmpty(_password, httpPassword));
		} else if ("NTLM".equals(httpAuthentication)) {
			String _username = BeanHelper.asString(operationContext
					.get(getId() + ".httpUsername"));
			String _password = BeanHelper.asString(operationContext
					.get(getId() + ".httpPassword"));
			// NTLM also needs a host and a domain, with the same context-then-configured fallback.
			String _host = BeanHelper.asString(operationContext.get(getId()
					+ ".httpHost"));
			String _domain = BeanHelper.asString(operationContext.get(getId()
					+ ".httpDomain"));
			builder.setNTLMHttpAuthentication(
					StringUtils.defaultIfEmpty(_username, httpUsername),
					StringUtils.defaultIfEmpty(_password, httpPassword),
					StringUtils.defaultIfEmpty(_host, httpHost),
					StringUtils.defaultIfEmpty(_domain, httpDomain));
		}
		if (method == null) {
			for (QueryStringParameter queryParameter : queryStringParameters) {
				Object paramValue = operationContext.get(queryParameter
						.getId());
				// A missing context value falls back to the parameter's default; the value is sent
				// as a string and overwrites any same-named pair taken from the endpoint URL's
				// query string.
				if (paramValue == null) {
					paramValue = queryParameter.getDefaultValue();
				}
				requestParameters.put(queryParameter.getName(), BeanHelper
						.asString(paramValue));
				logDebug("Input Parameter: " + queryParameter.getName()
						+ " = " + paramValue);
			}
		}
		if (Method.POST == requestMethod || Method.PUT == requestMethod) {
			// Attachments are read only for POST/PUT, from the context entry
			// "<unitId>.attachmentBlobs".
			attachmentBlobs = BeanHelper.asObjectArray(operationContext
					.get(getId() + "." + "attachmentBlobs"));
		}
		
		// The endpoint is checked by ChainHelper before any client configuration is built or any
		// request is sent.
		ChainHelper.checkURL(endpoint, getManager());

		try {
			// A malformed URL is only logged, so the client is built without a host setting.
			builder.setHost(new URL(endpoint).getHost());			
		} catch(Exception e) {
			logError("Unrecognized host for end-point URL '" + endpoint + "'", e);
		}
		HttpClientConfiguration clientConfig = builder.build();
		RestMessageDispatcher dispatcher = null;
		// In WADL mode no request content type is configured, so getRequestContentType derives
		// it, including OCTET_STREAM for an octet-stream representation. In descriptor mode the
		// field is always set.
		ContentType contentType = getRequestContentType(operationContext);
		// Multipart is tested on the configured field, so it applies only in descriptor mode; form
		// values are looked up by id and sent under their names.
		if (ContentType.MULTIPART_FORM_DATA == requestContentType) {
			final Map<String, Object> formDataParams = new HashMap<String, Object>();
			for (FormDataParameter formDataParam : formDataParameters) {
				formDataParams.put(formDataParam.getName(), 
						operationContext.get(formDataParam.getId()));
			}
			dispatcher = new RestMessageDispatcher(endpoint, requestMethod, requestParameters, 
					formDataParams, clientService, requestContentType, clientConfig, null,
					attachmentBlobs, getManager());
		} else if (contentType != null && contentType.isBinaryStream()) {
			dispatcher = new RestMessageDispatcher(endpoint, requestMethod, requestParameters, 
					clientService, contentType,
					clientConfig, (RTXBLOBData) requestMessage, attachmentBlobs, 
					getManager());
		} else {
			// Every other type expects a String body, which is null when computeRequestMessage
			// returned null.
			inputDocument = (String) requestMessage;
			dispatcher = new RestMessageDispatcher(endpoint, requestMethod, requestParameters, 
					clientService, contentType,
					clientConfig, inputDocument, attachmentBlobs, getManager());
		}
		dispatcher.setAcceptedContentType(getAcceptContentType(operationContext));
		// Header values collected in WADL mode are applied after construction; in descriptor mode
		// this map is empty.
		for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
			dispatcher.setHttpHeader(entry.getKey(), entry.getValue());
		}
		return dispatcher;
	}

	/**
	 * Starts from the WADL method URL and applies each request parameter by style, reading values
	 * from "<unitId>.<paramName>".
	 */
	private String computeEndpointUrlFromWadlMethod(
			Map operationContext, Map<String, String> requestHeaders,
			Map<String, Object> requestParameters) {
		String endpoint = method.getUrl();
		for (Iterator it = method.getRequest().getParameters().iterator(); it
				.hasNext();) {
			WadlParameter param = (WadlParameter) it.next();
			if (param.getStyle() == ParameterStyle.TEMPLATE) {
				// Every "{name}" placeholder is replaced with the string form of the context
				// value.
				endpoint = StringUtils.replace(endpoint, "{"
						+ param.getName() + "}", BeanHelper.asString(operationContext.get(getId() + "." + param.getName())));
			} else if (param.getStyle() == ParameterStyle.QUERY) {
				Object paramValue = operationContext.get(getId() + "." + param.getName());
				// Query parameters are added only when a context value exists and keep the raw
				// object, not a string.
				if (paramValue != null) {
					requestParameters.put(param.getName(), operationContext.get(getId() + "." + param.getName()));	
				}
			} else if (param.getStyle() == ParameterStyle.HEADER) {
				requestHeaders.put(param.getName(), BeanHelper
						.asString(operationContext.get(getId() + "."
								+ param.getName())));
			}
		}
		return endpoint;
	}

	/**
	 * Takes the endpoint from "<unitId>.endpointURL", falling back to the configured endpointURL,
	 * and fails when both are blank.
	 */
	private String computeEndpointUrl(final Map operationContext, final Map<String, Object> requestParameters) throws RTXException {
		String paramName = getId() + "." + "endpointURL";
		String url = StringUtils.defaultIfEmpty(BeanHelper
				.asString(operationContext
						.get(paramName)), endpointURL);
		if (StringUtils.isBlank(url)) {
			throw new RTXException(
					"Could not find the required endpoint URL input parameter ("
					+ paramName + ") in the operation context");
		}
		final String queryString = StringUtils.substringAfterLast(url, "?");
		if (!StringUtils.isEmpty(queryString)) {
			String[] keyValues = queryString.split("&");
			for (int i = 0; i < keyValues.length; i++) {
				String[] pair = keyValues[i].split("=", 2);
				requestParameters.put(pair[0], pair.length > 1 ? pair[1] : "");
			}
		}
		url = StringUtils.substringBeforeLast(url, "?");
		// A root path "/" is returned unchanged; otherwise the path is rebuilt fragment by
		// fragment.
		String path = URIUtil.getPath(url);
		if (!path.equals("/")) {
			// StringUtils.split drops empty tokens, so doubled or trailing slashes are not kept in
			// the rebuilt path.
			String[] fragments = StringUtils.split(path, "/");
			StringBuffer builder = new StringBuffer();
			for (int i = 0; i < fragments.length; i++) {
				builder.append("/");
				String fragment = fragments[i];
				// path fragments like {name} are replaced with the matching context value
				if (StringUtils.contains(fragment, '{')
						&& StringUtils.contains(fragment, '}')) {
					try {
						// The first and last characters are stripped to get the name. Example:
						// "{id}" with context "<unitId>.id" = "42" yields "/items/42".
						builder.append(BeanHelper.asString(operationContext.get(getId()
								+ "." + StringUtils.substring(fragment, 1, fragment.length() - 1))));
					} catch (Throwable e) {
						throw new RTXException("Unable to build the endpoint URL", e);
					}
				} else {
					builder.append(fragment);
				}
			}
			// The rebuilt path replaces the original path text within the URL.
			return StringUtils.replace(url, path, builder.toString());
		}
		return url;
	}
	
	/**
	 * Reads the whole stream into a byte-array BLOB; an index of -1 means the value did not come
	 * from an array and is left out of the error text.
	 */
	private RTXBLOBData convertToBlobData(String name, IBinaryObject binaryObject, int index) throws RTXException {
		InputStream input = null;
		try {
			input = binaryObject.getInputStream();
			return new ByteArrayBLOBData(name, IOUtils.toByteArray(input));
		} catch (Exception e) {
			String position = (index > -1 ? (" (index " + index + ")") : "");
			throw new RTXException("Unable to decode binary data of element " + name + position, e);
		} finally {
			// The stream is closed whether the read succeeds or fails.
			IOUtils.closeQuietly(input);
		}
	}
	
	/**
	 * Selects only direct children by local name, adding a namespace test when the QName has a
	 * namespace URI.
	 */
	private List<Element> getElements(Element parent, QName qName) {
		if (StringUtils.isBlank(qName.getNamespaceURI())) {
			return parent.selectNodes("*[local-name()='" + qName.getName()
					+ "']");
		} else {
			return parent.selectNodes("*[local-name()='" + qName.getName()
					+ "' and namespace-uri()='" + qName.getNamespaceURI() + "']");
		}
	}
	
	/**
	 * In WADL mode the type is derived: OCTET_STREAM if the method declares an octet-stream
	 * representation, NO_CONTENT for methods without a request body, JSON if the method declares
	 * a JSON representation, and XML otherwise.
	 */
	private ContentType getRequestContentType(Map operationContext) {
		if (requestContentType == null && method != null) {
			if (method.getRequest().getRepresentationByContentType(
					ContentType.OCTET_STREAM) != null) {
				return ContentType.OCTET_STREAM;
			}
			if (!method.getMethod().allowRequestBody()) {
				return ContentType.NO_CONTENT;
			}
			if (method.getRequest().getRepresentationByContentType(
					ContentType.JSON) != null) {
				return ContentType.JSON;
			}
			return ContentType.XML;
		}
		return requestContentType;
	}

	/**
	 * In WADL mode JSON is accepted when the response declares a JSON representation and XML
	 * otherwise; in descriptor mode the configured response type is returned.
	 */
	private ContentType getAcceptContentType(Map operationContext) {
		if (responseContentType == null && method != null) {
			if (method.getResponse().getRepresentationByContentType(
					ContentType.JSON) != null) {
				return ContentType.JSON;
			}
			return ContentType.XML;
		}
		return responseContentType;
	}
}
