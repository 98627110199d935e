/*
 * Builds the error response of a web-service operation and leaves it in the operation context
 * under "wsOutputDocument" for the caller to send. execute publishes the configured content type,
 * then takes the REST path or the SOAP path based on the service mode found in the context. The
 * REST path makes an XML document or a JSON object depending on the content type, and the SOAP
 * path makes a SOAP envelope holding a fault. In each case a document that is already in the
 * context under this unit's id is reused as it is; otherwise one is built from the fault message,
 * the fault exception and the body parameters, which fillDetails turns into detail content. Each
 * path also sets "httpStatusCode" and reports success.
 */
package com.cyderex.units.ws.rtx;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BasicOperationUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.ws.BodyParameter;
import com.cyderex.rtx.ws.FormDataParameter;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.rtx.xsd.XsdService;
import com.cyderex.ws.ContentType;
import com.cyderex.ws.ServiceMode;
import com.cyderex.ws.rest.RestDocumentBuilder;
import com.cyderex.ws.soap.SoapDocumentBuilder;
import com.cyderex.ws.soap.SoapVersion;
import com.cyderex.xsd.documents.DocumentNode;
import com.cyderex.xsd.json.JsonDocumentBuilder;
import com.cyderex.xsd.xml.XmlDocumentBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.QName;

public class ErrorResponseUnitService extends AbstractWebServiceUnitService {

    /**
     * Read once at construction from the descriptor's StatusCode child; used as the HTTP status
     * only when the context gives no non-blank per-call status.
     */
    protected final String statusCode;
    /**
     * In REST mode, XML selects the dom4j branch and every other value selects the JSON branch; it
     * is published for SOAP calls too.
     */
    protected final ContentType contentType;

    public ErrorResponseUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
        super(id, mgr, descr);
        this.statusCode = DescriptorHelper.getChildValue(descr, "StatusCode", true, this);
        this.contentType = ContentType.of(DescriptorHelper.getChildValue(descr, "ContentType", true, this));
    }

    @Override
    public Object execute(Map operationContext, Map sessionContext) throws RTXException {
        // Set before branching, so both the REST and SOAP responses carry the configured content
        // type.
        operationContext.put("wsResponseContentType", contentType);
        // Any mode that does not resolve to REST falls through to SOAP.
        if (ServiceMode.REST == ServiceMode.of(operationContext.get("com.cyderex.rtx.WR_SERVICE_MODE"))) {
            return executeREST(operationContext, sessionContext);
        }
        return executeSOAP(operationContext, sessionContext);
    }

    private Object executeREST(Map<Object, Object> operationContext, Map<Object, Object> sessionContext)
            throws RTXException {
        BasicOperationUnitBean result = new BasicOperationUnitBean();

        // Message and exception are looked up under keys prefixed by this unit's id, e.g.
        // "u1.faultMessage" for id "u1".
        final String msg = (String) operationContext.get(getId() + ".faultMessage");
        final Object exception = operationContext.get(getId() + ".faultException");
        // addErrorCause only gets the value when it is an Exception; a Throwable that is not an
        // Exception, or any other object, gives null here, but the raw object still reaches the
        // detail below.
        final Exception exc = (exception instanceof Exception)? (Exception)exception : null;
        if (ContentType.XML == contentType) {
            // This branch reuses a prebuilt document under the ".soapEnvelope" key; when one is
            // found, no fault is built and the body parameters are ignored.
            Document doc = (Document) operationContext.get(getId() + ".soapEnvelope");
            if (doc == null) {
                doc = DocumentFactory.getInstance().createDocument();
                Element error = RestDocumentBuilder.addError(doc);
                RestDocumentBuilder.addErrorCause(error, msg, exc);
                // With no body parameters, the detail holds the exception, or the message when
                // there is no exception; otherwise an empty detail is created and then filled from
                // the parameters.
                if (bodyParameters.isEmpty()) {
                    RestDocumentBuilder.addErrorDetail(error, exception != null ? exception : msg);
                } else {
                    fillDetails(RestDocumentBuilder.addErrorDetail(error, null), operationContext);
                }
            }
            // The document is only serialised when trace logging is on.
            if (getLog().isTraceEnabled()) {
                logTrace(new StringBuilder().append("Fault document: ")
                        .append(SystemUtils.LINE_SEPARATOR)
                        .append(XMLUtils.toString(doc))
                        .toString());
            }
            operationContext.put("wsOutputDocument", doc);
        } else {
            // JSON branch: a prebuilt node under ".jsonDocument" is used as it is, otherwise an
            // error object is built the same way as the XML one.
            JsonNode jsonNode = (JsonNode) operationContext.get(getId() + ".jsonDocument");
            if (jsonNode == null) {
                ObjectNode jsonDoc = RestDocumentBuilder.createJsonError();
                RestDocumentBuilder.addErrorCause(jsonDoc, msg, exc);
                if (bodyParameters.isEmpty()) {
                	RestDocumentBuilder.addErrorDetail(jsonDoc, exception != null ? exception : msg);
                } else {
                    fillDetails(RestDocumentBuilder.addErrorDetail(jsonDoc, null), operationContext);
                }
                jsonNode = jsonDoc;
            }
            operationContext.put("wsOutputDocument", jsonNode);
        }
        // A non-blank per-call status stored under "<id>.statusCode" overrides the descriptor
        // value; the stored value is cast to String, so it must be one.
        if (!StringUtils.isBlank((String) operationContext.get(getId() + ".statusCode"))) {
            operationContext.put("httpStatusCode", operationContext.get(getId() + ".statusCode"));
        } else {
            operationContext.put("httpStatusCode", statusCode);
        }

        // "success" means the unit produced the fault document, not that the operation succeeded.
        result.setResultCode("success");
        return result;
    }

    private Object executeSOAP(Map<Object, Object> operationContext, Map<Object, Object> sessionContext)
            throws RTXException {
        // SOAP_11 is passed as the fallback version when the context value does not give one.
        SoapVersion soapVersion = SoapVersion.of(operationContext.get("com.cyderex.rtx.SOAP_VERSION"), SoapVersion.SOAP_11);

        BasicOperationUnitBean result = new BasicOperationUnitBean();
        // As in REST XML, a prebuilt envelope under ".soapEnvelope" skips building entirely.
        Document doc = (Document) operationContext.get(getId() + ".soapEnvelope");
        if (doc == null) {
            doc = DocumentFactory.getInstance().createDocument();
            Element soapEnv = SoapDocumentBuilder.addSOAPEnvelope(doc, soapVersion);
            Element soapBody = SoapDocumentBuilder.addSOAPBody(soapEnv);
            String msg = (String) operationContext.get(getId() + ".faultMessage");
            Object exception = operationContext.get(getId() + ".faultException");
            // The fault carries the message; its detail follows the same choice between raw
            // exception or message and body parameters as in REST.
            Element soapFault = SoapDocumentBuilder.addSOAPFault(soapBody, msg);
            if (bodyParameters.isEmpty()) {
                SoapDocumentBuilder.addSOAPFaultDetail(soapFault, exception != null ? exception : msg);
            } else {
                fillDetails(SoapDocumentBuilder.addSOAPFaultDetail(soapFault, null), operationContext);
            }
        }
        if (getLog().isTraceEnabled()) {
            logTrace(new StringBuilder().append("Fault document: ")
                    .append(SystemUtils.LINE_SEPARATOR)
                    .append(XMLUtils.toString(doc))
                    .toString());
        }
        if (!StringUtils.isBlank((String) operationContext.get(getId() + ".statusCode"))) {
            operationContext.put("httpStatusCode", operationContext.get(getId() + ".statusCode"));
        } else {
            operationContext.put("httpStatusCode", statusCode);
        }
        operationContext.put("wsOutputDocument", doc);
        result.setResultCode("success");
        return result;
    }

    /**
     * Appends one XML fragment for each body parameter, in declared order, using the context value
     * stored under the parameter id. A parameter with a null value and no XSD provider adds
     * nothing.
     */
    private void fillDetails(Element detail, Map<Object, Object> operationContext) throws RTXException {
        for (BodyParameter bodyParameter : bodyParameters) {
            QName qName = bodyParameter.getQName();
            Object parValue = operationContext.get(bodyParameter.getId());
            if (parValue != null) {
                if (parValue instanceof Throwable) {
                    // A Throwable becomes a single element holding its full stack trace as text.
                    detail.addElement(qName).addText(ExceptionUtils.getFullStackTrace((Throwable) parValue));
                } else if (parValue instanceof Document) {
                    if (((Document) parValue).getRootElement() != null) {
                    // The root is copied because a dom4j node can belong to only one parent; the
                    // appended element keeps its own name, not the parameter's QName, and a
                    // document with no root is skipped.
                    detail.add(((Document) parValue).getRootElement().createCopy());
                }
                } else {
                    // Each value becomes its own sibling element with the same QName; for example
                    // ["a", null] gives two elements with texts "a" and "".
                    String[] values = BeanHelper.asStringArray(parValue);
                    for (int j = 0; j < values.length; ++j) {
                        detail.addElement(qName).setText(StringUtils.defaultIfEmpty(values[j], ""));
                    }
                }
            } else if (bodyParameter.getXsdProvider() != null) {
                try {
                    XmlDocumentBuilder docBuilder = XsdService.createXmlDocumentBuilder(bodyParameter.getXsdProvider(),
                            bodyParameter.getQName(), bodyParameter.getXsdMapping());
                    for (DocumentNode node : docBuilder.getNodes()) {
                        // Node values come from keys such as "p1.n2" for parameter id "p1" and
                        // node id "n2".
                        String ctxParamId = bodyParameter.getId() + '.' + node.getId();
                        // containsKey is used, so a key present with a null value is still
                        // applied; nodes without a key are left unset.
                        if (operationContext.containsKey(ctxParamId)) {
                            // Nodes that may repeat receive an array, and the others receive a
                            // single object.
                            if (node.isMaxCardMany()) {
                                docBuilder.setNodeValue(node, BeanHelper.asObjectArray(operationContext.get(ctxParamId)));
                            } else {
                                docBuilder.setNodeValue(node, BeanHelper.asObject(operationContext.get(ctxParamId)));
                            }
                        }
                    }
                    // The built root is copied and renamed to the parameter's QName before it is
                    // appended.
                    Element parValueElement = docBuilder.build().getRootElement().createCopy();
                    parValueElement.setQName(qName);
                    detail.add(parValueElement);
                } catch (Exception e) {
                    throw new RTXException(
                            "Unable to compute XML fragment for parameter " + bodyParameter, e);
                }
            }
        }
    }

    /**
     * JSON counterpart of the XML fillDetails: each parameter becomes a field named by the QName's
     * local name only, so two parameters with the same local name end with the later value
     * replacing the earlier one.
     */
    private void fillDetails(ObjectNode detail, Map<Object, Object> operationContext) throws RTXException {
        for (BodyParameter bodyParameter : bodyParameters) {
            QName qName = bodyParameter.getQName();
            Object parValue = operationContext.get(bodyParameter.getId());
            if (parValue != null) {
                if (parValue instanceof Throwable) {
                    detail.put(qName.getName(), ExceptionUtils.getFullStackTrace((Throwable) parValue));
                } else if (parValue instanceof JsonNode) {
                    // The JsonNode instance itself is attached, not a copy.
                    detail.set(qName.getName(), (JsonNode)parValue);
                } else {
                    // Plain values always become an array, even a single one; for example "x"
                    // gives ["x"] and null entries become "".
                    ArrayNode arrayNode = JsonNodeFactory.instance.arrayNode();
                    String[] values = BeanHelper.asStringArray(parValue);
                    for (int j = 0; j < values.length; ++j) {
                        arrayNode.add(StringUtils.defaultIfEmpty(values[j], ""));
                    }
                    detail.set(qName.getName(), arrayNode);
                }
            } else if (bodyParameter.getXsdProvider() != null) {
                try {
                    JsonDocumentBuilder docBuilder = XsdService.createJsonDocumentBuilder(bodyParameter.getXsdProvider(),
                            bodyParameter.getQName(), bodyParameter.getXsdMapping(), false, 1L);
                    for (DocumentNode node : docBuilder.getNodes()) {
                        String ctxParamId = bodyParameter.getId() + '.' + node.getId();
                        if (operationContext.containsKey(ctxParamId)) {
                            if (node.isMaxCardMany()) {
                                docBuilder.setNodeValue(node, BeanHelper.asObjectArray(operationContext.get(ctxParamId)));
                            } else {
                                docBuilder.setNodeValue(node, BeanHelper.asObject(operationContext.get(ctxParamId)));
                            }
                        }
                    }
                    // The XSD-built JSON node is stored under the local name, and failures are
                    // wrapped in RTXException.
                    detail.set(qName.getName(), docBuilder.build());
                } catch (Exception e) {
                    throw new RTXException(
                            "Unable to compute JSON fragment for parameter " + bodyParameter, e);
                }
            }
        }
    }

    @Override
    public List<FormDataParameter> getFormDataParameters() {
        return Collections.emptyList();
    }
}
