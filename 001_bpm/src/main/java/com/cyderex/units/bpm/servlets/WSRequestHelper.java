/*
 * Routes BPM web-service calls arriving over HTTP to a WSDL, REST or SOAP handler, chosen by the
 * request's path info, and returns a dom4j response document. handleRequest pushes the BPM service
 * key onto the thread-local service stack and pops it in a finally block. REST paths name a
 * built-in operation, a signal, or a "process/event" pair. On the SOAP root port, the local name
 * of the first body element picks the operation; on a process port it names an event. REST and
 * SOAP handlers turn failures into error or fault documents instead of throwing. The server-mode
 * SOAP operations open and close their own Hibernate session.
 */
package com.cyderex.units.bpm.servlets;

import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.application.RTXDataModel;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.db.QueryHelper;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.rtx.ws.WSService;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.struts.AuthorizationHelper;
import com.cyderex.struts.Requests;
import com.cyderex.struts.exceptions.WRSecurityException;
import com.cyderex.units.bpm.IProcessController;
import com.cyderex.units.bpm.Logger;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.BPManager;
import com.cyderex.units.bpm.core.Contexts;
import com.cyderex.units.bpm.core.ProcessBean;
import com.cyderex.units.bpm.core.ProcessMessage;
import com.cyderex.units.bpm.core.ProcessSignal;
import com.cyderex.units.bpm.core.ProcessTransition;
import com.cyderex.units.bpm.core.handlers.ExecutionContext;
import com.cyderex.units.bpm.core.handlers.ParametersHandler;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.Parameter;
import com.cyderex.units.bpm.model.Signal;
import com.cyderex.units.bpm.model.WSModel;
import com.cyderex.ws.soap.SoapDocumentBuilder;
import com.cyderex.ws.soap.SoapDocumentReader;
import com.cyderex.ws.soap.SoapVersion;
import com.cyderex.xsd.DateTime;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * General web service request dispatcher.
 */
public class WSRequestHelper {

  private static final long serialVersionUID = 1L;

  /**
   * Shared by every handler; the SOAP handler checks isDebugEnabled before it serializes the whole
   * request document for the log.
   */
  private static final Logger logger = new Logger(LogFactory
      .getLog(BPMServlet.class));

  /**
   * Matched as a bare prefix of the path info once the leading slash is gone, so no separator has
   * to follow it, unlike the SOAP check.
   */
  private static final String REST_PATH = "REST";

  private static final String SOAP_PATH = "SOAP";

  /**
   * Compared after the last dot-suffix is stripped, so both "/wsdl" and "/wsdl.xml" are WSDL
   * requests.
   */
  private static final String WSDL_PATH = "wsdl";

  /**
   * The operation names are compared case-sensitively with either the REST path or the SOAP
   * element's local name; createResult also uses them to name the response element, e.g.
   * "CancelProcessInstanceResponse".
   */
  private static final String CANCEL_PROCESS_OPERATION = "CancelProcessInstance";

  private static final String ABORT_PROCESS_OPERATION = "AbortProcessInstance";

  private static final String AUTHENTICATE_USER_OPERATION = "AuthenticateUser";

  private static final String START_PROCESS_OPERATION = "StartProcess";

  private static final String GET_START_EVENTS_OPERATION = "GetStartEvents";

  private static final String GET_PROCESS_INSTANCE_OPERATION = "GetProcessInstance";

  private static final String GET_ACTIVITY_INSTANCE_OPERATION = "GetActivityInstance";

  private static final String GET_ACTIVITY_INSTANCES_OPERATION = "GetActivityInstances";

  private static final String RESUME_ACTIVITY_INSTANCE_OPERATION = "ResumeActivityInstance";

  private static final String COMPLETE_ACTIVITY_INSTANCE_OPERATION = "CompleteActivityInstance";

  /**
   * Selects only direct children of the operation element, by local name with any namespace, and
   * accepts three spellings of the OID element.
   */
  private static final String PROCESS_INSTANCE_OID_XPATH = "*[local-name() = 'processInstanceOid' or local-name() = 'ProcessInstanceOid' or local-name() = 'ProcessInstanceOID']";

  /**
   * @param request The HTTP servlet request.
   * 
   * @return <code>true</code> if the specified request is a web service request,
   *         {@code false} otherwise.
   */
  public static boolean isWebServiceRequest(HttpServletRequest request) {
    // The three checks run in the same order as in handleRequest, so this returns true exactly
    // when handleRequest would not reject the path as invalid.
    if (isWSDLRequest(request)) {
      return true;
    }
    if (isRESTRequest(request)) {
      return true;
    }
    if (isSOAPRequest(request)) {
      return true;
    }
    return false;
  }

  /**
   * Invoked to handle one specific web service request.
   * 
   * @param request The HTTP servlet request.
   * @param rtx The RTX manager.
   * @return The resulting web service document.
   * @throws RTXException If any error occurs.
   */
  public static Document handleRequest(HttpServletRequest request,
      RTXManager rtx) throws RTXException {
    // Pushed before any lookup so that code reached from the handlers runs under the BPM service;
    // the finally block pops it whether the request succeeds or fails, which keeps the stack
    // balanced.
    ThreadLocalContext.pushService(BPManager.RTX_KEY);
    try {
      BPManager bpManager = (BPManager) rtx.getService("_bpm");
      Element result = null;
      // The order matters: the exact WSDL match comes first, then the REST prefix, then SOAP, so a
      // path that passes more than one check goes to the first handler that matches.
      if (isWSDLRequest(request)) {
        result = handleWSDLRequest(request, bpManager);
      } else if (isRESTRequest(request)) {
        result = handleRESTRequest(request, bpManager);
      } else if (isSOAPRequest(request)) {
        result = handleSOAPRequest(request, bpManager);
      } else {
        throw new RTXException(new StringBuffer("Invalid request path '")
            .append(request.getPathInfo()).append("'").toString());
      }
      // The handlers return an element, and the caller receives its whole owning document; for
      // SOAP responses that document is the full envelope.
      return result.getDocument();
    } catch (Exception e) {
      // Every failure, including the invalid-path RTXException thrown above, reaches the caller
      // wrapped under one generic message, with the real reason as the cause.
      throw new RTXException("Unable to handle web service request", e);
    } finally {
      ThreadLocalContext.popService();
    }
  }

  /**
   * @param request The HTTP servlet request.
   * @return <code>true</code> if the specified request is a web service WSDL
   *         request, false otherwise.
   */
  private static boolean isWSDLRequest(HttpServletRequest request) {
    // Example: "/wsdl.xml" becomes "wsdl.xml", then "wsdl", which matches; "/a/wsdl" becomes
    // "a/wsdl" and does not match.
    String path = StringUtils.removeStart(request.getPathInfo(), "/");
    path = StringUtils.substringBeforeLast(path, ".");
    return path.equals(WSDL_PATH);
  }

  /**
   * @param request The HTTP servlet request.
   * @return <code>true</code> if the specified request is a web service REST
   *         request, false otherwise.
   */
  private static boolean isRESTRequest(HttpServletRequest request) {
    String path = StringUtils.removeStart(request.getPathInfo(), "/");
    // Example: "/REST/Order/Submit" becomes "REST/Order/Submit", which starts with the prefix.
    return path.startsWith(REST_PATH);
  }

  /**
   * @param request The HTTP servlet request.
   * @return <code>true</code> if the specified request is a web service SOAP
   *         request, false otherwise.
   */
  private static boolean isSOAPRequest(HttpServletRequest request) {
    String path = StringUtils.removeStart(request.getPathInfo(), "/");
    // Accepts only the root port "SOAP" or a process port "SOAP/<name>"; a path such as "SOAPX" is
    // rejected.
    if (path.startsWith("SOAP/") || path.equals("SOAP")) {
      return true;
    }
    return false;
  }

  /**
   * Handles the provided WSDL request.
   * 
   * @param request The HTTP servlet request.
   * @param bpManager The BP manager.
   * 
   * @throws DocumentException If a problem occurs while creating the WSDL
   *           response.
   * @throws Exception If a problem occurs while creating the WSDL response.
   * 
   * @return The WSDL response.
   */
  private static Element handleWSDLRequest(HttpServletRequest request,
      BPManager bpManager) throws DocumentException, Exception {
    logger.debug("Computing BP-WSDL");
    // A new generator is built for every WSDL request, and the WSDL is computed from the BP
    // manager's current model each time.
    WSDLGenerator wsdlGenerator = new WSDLGenerator(bpManager);
    return wsdlGenerator.generate(request);
  }

  /**
   * Handles one WebService REST request.
   * 
   * @param request The HTTP servlet request.
   * @param bpManager The BP manager.
   * 
   * @return The REST response.
   */
  private static Element handleRESTRequest(HttpServletRequest request,
      BPManager bpManager) {
    // The three strips reduce "/REST/Order/Submit" to "Order/Submit", and
    // "/REST/CancelProcessInstance" to the bare operation name.
    String path = StringUtils.removeStart(request.getPathInfo(), "/");
    path = StringUtils.removeStart(path, REST_PATH);
    path = StringUtils.removeStart(path, "/");
    try {
      logger.debug(new StringBuffer("Received REST request '").append(path)
          .append("'").toString());
      // Access rights are checked before the path is validated, so a disabled or unauthorized REST
      // service is reported even for an empty operation.
      checkRESTAccessRights(request, bpManager);

      if (StringUtils.isBlank(path)) {
        throw new RTXException("Invalid request");
      }

      // Built-in operations are tested before signal names, so a signal that shares a name with
      // one of them is never reached over REST.
      if (ABORT_PROCESS_OPERATION.equals(path)) {
        return doAbortProcessInstance(request, null, bpManager);
      }

      if (CANCEL_PROCESS_OPERATION.equals(path)) {
        return doCancelProcessInstance(request, null, bpManager);
      }

      if (bpManager.getWSModel().getSignal(path) != null) {
        return doSignal(request, null, bpManager);
      }

      // A slash at index 0 or no slash at all fails the test. Example: "Order" is rejected, while
      // "Order/Submit" passes and is read as process "Order", event "Submit".
      if (path.indexOf("/") <= 0) {
        throw new RTXException(new StringBuffer("Invalid operation '")
            .append(path).append("'").toString());
      }

      // doEvent parses the path info again to split out the process and event names.
      return doEvent(request, null, bpManager);
    } catch (Exception e) {
      // The error is returned as a normal response element with the operation path, so
      // handleRequest's catch never sees REST failures.
      return handleRESTException(path, e);
    }
  }

  /**
   * Handles one WebService SOAP request.
   * 
   * @param request The HTTP servlet request.
   * @param bpManager The BP manager.
   * 
   * @throws Exception If a problem occurs while handling the SOAP request.
   * 
   * @return The SOAP response.
   */
  private static Element handleSOAPRequest(HttpServletRequest request,
      BPManager bpManager) throws Exception {
    try {
      // After the strips, path is empty on the root port and holds the process name on a process
      // port, e.g. "/SOAP/Order" gives "Order".
      String path = StringUtils.removeStart(request.getPathInfo(), "/");
      path = StringUtils.removeStart(path, SOAP_PATH);
      path = StringUtils.removeStart(path, "/");

      logger.debug(new StringBuffer("Received SOAP request on '").append(
          StringUtils.defaultIfEmpty(path, "Root")).append("' port").toString());

      // Set before the body is parsed and left on the request, so later code handling this request
      // can tell it is in SOAP mode.
      request.setAttribute("com.cyderex.struts.SOAP_MODE", Boolean.TRUE);
      // Reads and parses the request body; the reader can be consumed only once, so this is the
      // single place the body is read.
      Element soapOpElement = getSOAPOperationElement(request, bpManager
          .getManager());

      if (logger.isDebugEnabled()) {
        logger.debug(XMLUtils.toString(soapOpElement.getDocument()));
      }

      if (soapOpElement == null) {
        throw new RTXException("Missing SOAP operation element");
      }
      // The envelope root is taken from the operation element's document so the access check can
      // find the SOAP Header next to the Body.
      Element soapEnvelope = soapOpElement.getDocument().getRootElement();
      // Runs after parsing, so a malformed envelope fails before the rights check, and the
      // operation runs only after the check passes.
      checkSOAPAccessRights(soapEnvelope, request, bpManager);

      // On the root port the operation element's local name selects the handler, e.g.
      // <bpm:StartProcess> goes to doStartProcess.
      if (StringUtils.isBlank(path)) {
        String opName = soapOpElement.getQName().getName();
        if (ABORT_PROCESS_OPERATION.equals(opName)) {
          return doAbortProcessInstance(request, soapOpElement, bpManager);
        }

        if (CANCEL_PROCESS_OPERATION.equals(opName)) {
          return doCancelProcessInstance(request, soapOpElement, bpManager);
        }

        if (AUTHENTICATE_USER_OPERATION.equals(opName)) {
          return doAuthenticateUser(request, soapOpElement, bpManager);
        }

        if (START_PROCESS_OPERATION.equals(opName)) {
          return doStartProcess(request, soapOpElement, bpManager);
        }

        if (GET_START_EVENTS_OPERATION.equals(opName)) {
          return doGetStartEvents(request, soapOpElement, bpManager);
        }

        if (GET_PROCESS_INSTANCE_OPERATION.equals(opName)) {
          return doGetProcessInstance(request, soapOpElement, bpManager);
        }

        if (GET_ACTIVITY_INSTANCE_OPERATION.equals(opName)) {
          return doGetActivityInstance(request, soapOpElement, bpManager);
        }

        if (GET_ACTIVITY_INSTANCES_OPERATION.equals(opName)) {
          return doGetActivityInstances(request, soapOpElement, bpManager);
        }

        if (RESUME_ACTIVITY_INSTANCE_OPERATION.equals(opName)) {
          return doResumeActivityInstance(request, soapOpElement, bpManager);
        }

        if (COMPLETE_ACTIVITY_INSTANCE_OPERATION.equals(opName)) {
          return doCompleteActivityInstance(request, soapOpElement, bpManager);
        }

        // Signal names are tried only after every built-in operation name, so a built-in operation
        // wins over a signal of the same name.
        if (bpManager.getWSModel().getSignal(opName) != null) {
          return doSignal(request, soapOpElement, bpManager);
        }

        throw new RTXException(new StringBuffer("Invalid operation '").append(
            opName).append("'").toString());
      }

      // On a process port every operation element is treated as an event of that process, and the
      // element's local name is the event name.
      return doEvent(request, soapOpElement, bpManager);
    } catch (Exception e) {
      // The exception becomes a SOAP Fault envelope that is returned as a normal result instead of
      // being rethrown.
      return handleSOAPException(e, true, bpManager.getManager());
    }
  }

  /**
   * Extracts the operation element from the SOAP request.
   * 
   * @param request The HTTP servlet request.
   * @param rtx The RTX manager.
   * 
   * @return The operation element.
   * 
   * @throws Exception If a problem occurs.
   * @throws RTXException If a problem occurs.
   */
  @SuppressWarnings("unchecked")
  private static Element getSOAPOperationElement(HttpServletRequest request,
      RTXManager rtx) throws Exception {
    // A new reader is created for each request, with external general and parameter entities
    // switched off before parsing.
    SAXReader reader = new SAXReader();
    // external entities are never resolved for incoming requests
    reader.setFeature("http://xml.org/sax/features/external-general-entities",
        false);
    reader.setFeature(
        "http://xml.org/sax/features/external-parameter-entities", false);
    // normalize merges adjacent text nodes, so getText on parameter elements returns one
    // contiguous string.
    Document doc = reader.read(request.getReader());
    doc.normalize();
    Element root = doc.getRootElement();
    if (root == null) {
      throw new RTXException("The input document is empty");
    }
    // This checks only the local name; the namespace check that follows ties the envelope to the
    // configured default SOAP version, and an envelope in any other version is rejected.
    if (!root.getName().equals("Envelope")) {
      throw new RTXException(new StringBuffer(
          "Expected root element 'Envelope' but found '").append(root.getName())
          .append("'").toString());
    }
    WSService wsService = WSService.get(rtx);
    SoapVersion soapVersion = wsService.getWebServicesModel()
        .getDefaultSoapVersion();
    if (!soapVersion.namespaceUri.equals(root.getNamespaceURI())) {
      throw new RTXException(new StringBuffer("Expected '").append(
          soapVersion.namespaceUri).append(
          "' as namespace URI for the root element but found '").append(
          root.getNamespaceURI()).append("'").toString());
    }
    // Returns null when the envelope has no Body in the expected namespace; the error message
    // names the expected element and namespace.
    Element body = SoapDocumentReader.getSOAPBody(root);
    if (body == null) {
      throw new RTXException(new StringBuffer("Expected element '").append(
          soapVersion.bodyQName.getName()).append(
          "' with namespace URI '").append(soapVersion.namespaceUri).append("'")
          .toString());
    }
    if (body.elements().isEmpty()) {
      throw new RTXException("Empty SOAP body");
    }
    // Only the first child of the Body is used as the operation; any further children are ignored.
    Element element = (Element) body.elements().get(0);
    // A blank namespace is accepted. Any other namespace must equal the BPM namespace, which is
    // also the one createResult uses for responses. The ServletException thrown here is caught
    // like the RTXExceptions in handleSOAPRequest.
    if (!StringUtils.isBlank(element.getNamespaceURI())
        && !"http://www.webml.org/webservices/bpm".equals(element.getNamespaceURI())) {
      throw new ServletException(new StringBuffer(
          "Expected 'http://www.webml.org/webservices/bpm' as method namespace URI for the operation element but found '")
          .append(element.getNamespaceURI()).append("'").toString());
    }
    return element;
  }

  /**
   * Invoked to abort an existing process instance specified by the PIOID
   * request parameter.
   * 
   * @param request The HTTP servlet request.
   * @param soapOpElement The operation element, if SOAP, {@code null}
   *          otherwise.
   * @param bpManager The BP manager.
   * 
   * @throws Exception If a problem occurs while aborting the process instance.
   * 
   * @return The response element.
   */
  private static Element doAbortProcessInstance(HttpServletRequest request,
      Element soapOpElement, BPManager bpManager) throws Exception {
    // A null operation element means the call came over REST, and the inputs are then read from
    // request parameters.
    boolean isSOAP = (soapOpElement != null);
    Set processInstanceOids = null;
    String reason = null;

    if (isSOAP) {
      processInstanceOids = getProcessInstanceOids(soapOpElement);
      // valueOf returns an empty string when no reason element exists, and defaultIfEmpty turns
      // that into null.
      reason = StringUtils.defaultIfEmpty(soapOpElement
          .valueOf("*[local-name() = 'reason' or local-name() = 'Reason']"),
          null);
    } else {
      processInstanceOids = getProcessInstanceOids(request);
      // "reason" is used unless it is null or empty; only then does "Reason" apply.
      reason = StringUtils.defaultIfEmpty(request.getParameter("reason"),
          request.getParameter("Reason"));
    }

    // Neither getProcessInstanceOids overload returns null, so in practice this rejects an empty
    // set, with a message worded for the transport in use.
    if (processInstanceOids == null || processInstanceOids.isEmpty()) {
      if (isSOAP) {
        throw new RTXException("Missing required ProcessInstanceOID node");
      }
      throw new RTXException(
          "Missing required processInstanceOID request parameter");
    }

    logger.debug(new StringBuffer(isSOAP ? "SOAP" : "REST").append(
        ": abort process instance(s) '").append(processInstanceOids).append(
        "'").toString());

    // One local context and the current thread's session context are shared by every abort in the
    // loop.
    Map localContext = Contexts.newLocalContext();
    Map serviceSessionContext = ThreadLocalContext.getSessionContext();
    for (Iterator iterator = processInstanceOids.iterator(); iterator
        .hasNext();) {
      String processInstanceOid = (String) iterator.next();
      // A fresh controller is created for each OID. An exception stops the loop, so instances
      // earlier in the set stay aborted while the caller receives only an error.
      bpManager.createProcessController(bpManager).abortProcessInstance(
          processInstanceOid, reason, null, localContext,
          serviceSessionContext);
    }
    Element result = createResult(ABORT_PROCESS_OPERATION, isSOAP, bpManager
        .getManager());
    // The response lists each requested OID in HashSet iteration order, not in request order.
    for (Iterator iterator = processInstanceOids.iterator(); iterator
        .hasNext();) {
      String processInstanceOid = (String) iterator.next();
      result.addElement("ProcessInstanceOID").setText(processInstanceOid);
    }
    return result;
  }

  /**
   * Invoked to cancel an existing process instance specified by the PIOID
   * request parameter.
   * 
   * @param request The HTTP servlet request.
   * @param soapOpElement The operation element, if SOAP, {@code null}
   *          otherwise.
   * @param bpManager The BP manager.
   * 
   * @throws Exception If a problem occurs while cancelling the process
   *           instance.
   * 
   * @return The response element.
   */
  private static Element doCancelProcessInstance(HttpServletRequest request,
      Element soapOpElement, BPManager bpManager) throws Exception {
    // Mirrors doAbortProcessInstance, except that cancel takes no reason.
    boolean isSOAP = (soapOpElement != null);
    Set processInstanceOids = null;

    if (isSOAP) {
      processInstanceOids = getProcessInstanceOids(soapOpElement);
    } else {
      processInstanceOids = getProcessInstanceOids(request);
    }

    if (processInstanceOids == null || processInstanceOids.isEmpty()) {
      if (isSOAP) {
        throw new RTXException("Missing required ProcessInstanceOID node");
      }
      throw new RTXException(
          "Missing required processInstanceOID request parameter");
    }

    logger.debug(new StringBuffer(isSOAP ? "SOAP" : "REST").append(
        ": cancel process instance(s) '").append(processInstanceOids).append(
        "'").toString());

    Map localContext = Contexts.newLocalContext();
    Map serviceSessionContext = ThreadLocalContext.getSessionContext();
    for (Iterator iterator = processInstanceOids.iterator(); iterator
        .hasNext();) {
      String processInstanceOid = (String) iterator.next();
      // As with abort, a failure part-way through leaves earlier instances cancelled and the
      // response reports only the error.
      bpManager.createProcessController(bpManager).cancelProcessInstance(
          processInstanceOid, localContext, serviceSessionContext);
    }
    Element result = createResult(CANCEL_PROCESS_OPERATION, isSOAP, bpManager
        .getManager());
    for (Iterator iterator = processInstanceOids.iterator(); iterator
        .hasNext();) {
      String processInstanceOid = (String) iterator.next();
      result.addElement("ProcessInstanceOID").setText(processInstanceOid);
    }
    return result;
  }

  /**
   * Invoked to send a signal from one REST or SOAP request.
   * 
   * @param request The HTTP servlet request.
   * @param soapOpElement The SOAP operation element (or {@code null} for REST
   *          requests).
   * @param bpManager The BP manager.
   * 
   * @throws Exception If a problem occurs while send the signal.
   * 
   * @return The response element.
   */
  private static Element doSignal(HttpServletRequest request,
      Element soapOpElement, BPManager bpManager) throws Exception {
    boolean isSOAP = (soapOpElement != null);
    WSModel wsModel = bpManager.getWSModel();
    String signalName = null;
    Signal signal = null;
    if (isSOAP) {
      // On SOAP, the signal name is the operation element's local name, which handleSOAPRequest
      // has already matched to a signal.
      signalName = soapOpElement.getQName().getName();
      signal = wsModel.getSignal(signalName);
    } else {
      // The strips, including a trailing slash, turn "/REST/OrderPaid/" into "OrderPaid" before
      // the lookup.
      signalName = StringUtils.removeStart(request.getPathInfo(), "/");
      signalName = StringUtils.removeStart(signalName, REST_PATH);
      signalName = StringUtils.removeStart(signalName, "/");
      signalName = StringUtils.removeStart(StringUtils.removeEnd(signalName,
          "/"), "/");

      signal = wsModel.getSignal(signalName);
    }
    // Reachable mainly on the REST path, where the name is trimmed here differently from the
    // lookup in handleRESTRequest.
    if (signal == null) {
      throw new RTXException(new StringBuffer("Invalid signal '").append(
          signalName).append("'").toString());
    }
    logger.debug(new StringBuffer(isSOAP ? "SOAP" : "REST").append(
        ": signal '").append(signal).append("'").toString());

    ProcessSignal processSignal = ProcessSignal.createNew(signal);
    for (Iterator iterator = signal.getParameters().iterator(); iterator
        .hasNext();) {
      Signal.SignalParameter signalParameter = (Signal.SignalParameter) iterator
          .next();
      // The normalized name is the name the caller sends: an element local name on SOAP, a query
      // or form parameter on REST.
      String paramName = wsModel.getNormalizedName(signalParameter);

      String paramValue = null;
      if (isSOAP) {
        Element paramElement = (Element) soapOpElement
            .selectSingleNode("*[local-name() = '" + paramName + "']");
        if (paramElement != null) {
          paramValue = paramElement.getText();
        }
      } else {
        paramValue = request.getParameter(paramName);
      }
      // Blank values are skipped, so that parameter is never set on the signal rather than set to
      // an empty string.
      if (!StringUtils.isBlank(paramValue)) {
        processSignal.setParameter(signalParameter, paramValue);
      }
    }

    // The controller may return null or a bean without OIDs; both cases give a response with only
    // the Signal element.
    ProcessBean processBean = bpManager.createProcessController(bpManager)
        .handleProcessSignal(processSignal, Contexts.newLocalContext(),
            ThreadLocalContext.getSessionContext());
    // The response element is named after the signal, e.g. "OrderPaid" gives "OrderPaidResponse"
    // once ClassHelper.toValidClassName has processed the name.
    Element result = createResult(signalName, isSOAP, bpManager.getManager());
    result.addElement("Signal").setText(signal.getName());
    if (processBean != null && processBean.processInstanceOids != null) {
      for (Iterator iterator = processBean.processInstanceOids.iterator(); iterator
          .hasNext();) {
        result.addElement("ProcessInstanceOID").setText(
            ObjectUtils.toString(iterator.next()));
      }
    }
    return result;
  }

  /**
   * Invoked to trigger a process event from one REST or SOAP request.
   * 
   * @param request The HTTP servlet request.
   * @param soapOpElement The SOAP operation element (or {@code null} for REST
   *          requests).
   * @param bpManager The BP manager.
   * 
   * @throws Exception If a problem occurs while triggering the event.
   * 
   * @return The response element.
   */
  private static Element doEvent(HttpServletRequest request,
      Element soapOpElement, BPManager bpManager) throws Exception {
    boolean isSOAP = (soapOpElement != null);
    String processName = null;
    String eventName = null;
    String version = null;
    Set processInstanceOids = null;
    if (isSOAP) {
      // On SOAP the process comes from the port path, e.g. "/SOAP/Order" gives "Order", and the
      // event is the operation element's local name.
      processName = StringUtils.removeStart(request.getPathInfo(), "/");
      processName = StringUtils.removeStart(processName, SOAP_PATH);
      processName = StringUtils.removeStart(processName, "/");
      eventName = soapOpElement.getQName().getName();
      // valueOf yields an empty string when no version element exists, which counts as "no
      // version" below.
      version = soapOpElement
          .valueOf("*[local-name() = 'version' or local-name() = 'Version']");
      processInstanceOids = getProcessInstanceOids(soapOpElement);
    } else {
      processName = StringUtils.removeStart(request.getPathInfo(), "/");
      processName = StringUtils.removeStart(processName, REST_PATH);
      processName = StringUtils.removeStart(processName, "/");
      // Only the first slash splits the path: "Order/Submit/x" gives process "Order" and event
      // "Submit/x". With no slash, eventName stays null.
      if (processName.indexOf("/") > 0) {
        eventName = StringUtils.substringAfter(processName, "/");
        processName = StringUtils.substringBefore(processName, "/");
      }
      version = request.getParameter("version");
      processInstanceOids = getProcessInstanceOids(request);
    }

    // An explicit version must be one of the model's versions; a blank version skips this check
    // and later widens the search to every version.
    if (!StringUtils.isBlank(version)
        && !bpManager.getBPModel().getVersions().contains(version)) {
      throw new RTXException(new StringBuffer("Invalid process version '")
          .append(version).append("'").toString());
    }

    WSModel wsModel = bpManager.getWSModel();
    Set events = new HashSet();
    // Resolves the event by process, event name and version; a null result leads to an error
    // message that says which part was wrong.
    Activity event = wsModel.getActivity(processName, eventName, version);

    if (event == null) {
      // A blank process name, e.g. a REST path such as "/x", cannot be resolved and gets a generic
      // message.
      if (StringUtils.isBlank(processName)) {
        throw new RTXException("Invalid request (unrecognized process)");
      }

      com.cyderex.units.bpm.model.Process process = wsModel.getProcess(
          processName, version);
      // version is reused from here on as a message suffix, e.g. "2" becomes " (version:2)", or an
      // empty string when no version was given.
      version = (StringUtils.isBlank(version) ? "" : (new StringBuffer(
          " (version:").append(version).append(")").toString()));
      if (process == null) {
        throw new RTXException(new StringBuffer("Invalid process '").append(
            processName).append("'").append(version).toString());
      }
      throw new RTXException(new StringBuffer("Invalid event '").append(
          eventName).append("' for process '").append(process.getName()).append(
          "'").append(version).toString());
    }

    events.add(event);

    // Without a version, the same event is collected from every model version. The HashSet drops
    // repeats of the same Activity, so each distinct version's event fires once and gets its own
    // Event element.
    if (StringUtils.isBlank(version)) {
      for (Iterator iterator = bpManager.getBPModel().getVersions().iterator(); iterator
          .hasNext();) {
        String _version = (String) iterator.next();
        Activity event2 = wsModel.getActivity(processName, eventName, _version);
        if (event2 != null) {
          events.add(event2);
        }
      }
    }

    // The response is named after the first resolved event; each triggered event is then listed as
    // a child Event element, in HashSet order.
    Element result = createResult(event.getName(), isSOAP, bpManager
        .getManager());
    for (Iterator iterator = events.iterator(); iterator.hasNext();) {
      Activity e = (Activity) iterator.next();
      Element eventElement = result.addElement("Event");
      eventElement.addElement("Name").setText(e.getName());
      eventElement.addElement("UUID").setText(e.getUUID());

      // The same request inputs and OID set are applied to each collected event in turn.
      ProcessBean processBean = doEvent(e, processInstanceOids, request,
          soapOpElement, bpManager);
      if (processBean != null && processBean.processInstanceOids != null) {
        for (Iterator i = processBean.processInstanceOids.iterator(); i
            .hasNext();) {
          eventElement.addElement("ProcessInstanceOID").setText(
              ObjectUtils.toString(i.next()));
        }
      }
    }
    return result;
  }

  /**
   * Collects the event's process parameters from the request and then acts on the event's type: a
   * start event starts a new instance, a start or catch message is dispatched as a message to the
   * given instances, and any other type does nothing and returns null.
   */
  private static ProcessBean doEvent(Activity event, Set processInstanceOids,
      HttpServletRequest request, Element soapOpElement, BPManager bpManager)
      throws Exception {
    boolean isSOAP = (soapOpElement != null);
    WSModel wsModel = bpManager.getWSModel();
    Map parameters = new HashMap();

    // Values are read for the parameters declared on the event's process, not on the event itself.
    for (Iterator iterator = event.getProcess().getParameters().iterator(); iterator
        .hasNext();) {
      Parameter parameter = (Parameter) iterator.next();
      String paramName = wsModel.getNormalizedName(parameter);

      String paramValue = null;
      if (isSOAP) {
        Element paramElement = (Element) soapOpElement
            .selectSingleNode("*[local-name() = '" + paramName + "']");
        if (paramElement != null) {
          paramValue = paramElement.getText();
        }
      } else {
        paramValue = request.getParameter(paramName);
      }

      if (!StringUtils.isBlank(paramValue)) {
        // Keyed by the model parameter name, while the value was read under the normalized wire
        // name.
        parameters.put(parameter.getName(), paramValue);
      }
    }

    ProcessBean processBean = null;
    if ("startevent".equals(event.getType())) {
      logger.debug(new StringBuffer(isSOAP ? "SOAP" : "REST").append(
          ": start new process instance from start event '").append(event)
          .append("'").toString());
      processBean = bpManager.createProcessController(bpManager)
          .startProcess(event, parameters, Contexts.newLocalContext(),
              ThreadLocalContext.getSessionContext());
    } else if ("startmessage".equals(event.getType())
        || "catchmessage".equals(event.getType())) {
      ProcessMessage processMessage = ProcessMessage.createNew(event);
      // Each requested OID is registered as a recipient of the message; an empty OID set registers
      // none.
      for (Iterator iterator = processInstanceOids.iterator(); iterator
          .hasNext();) {
        processMessage.registerRecipientProcessInstanceOid((String) iterator
            .next());
      }
      for (Iterator i = parameters.entrySet().iterator(); i.hasNext();) {
        Map.Entry entry = (Map.Entry) i.next();
        processMessage.setParameter((String) entry.getKey(), entry.getValue());
      }
      logger.debug(new StringBuffer(isSOAP ? "SOAP" : "REST")
          .append(": dispatch process message '").append(processMessage).append(
              "'").toString());
      processBean = bpManager.createProcessController(bpManager)
          .handleProcessMessage(processMessage, Contexts.newLocalContext(),
              ThreadLocalContext.getSessionContext());
    }

    // Null for event types other than the three handled above, so the caller adds no
    // ProcessInstanceOID elements for them.
    return processBean;
  }

  /**
   * Extracts the process instance OID values from the SOAP request.
   * 
   * @param soapOpElement The operation element.
   * 
   * @return A set containing the process instance OID values.
   */
  @SuppressWarnings("unchecked")
  private static Set getProcessInstanceOids(Element soapOpElement) {
    // Blank texts are ignored, and the Set merges repeated OIDs, so
    // "<ProcessInstanceOID>7</ProcessInstanceOID>" twice yields {"7"}.
    Set processInstanceOids = new HashSet();
    for (Iterator iterator = soapOpElement.selectNodes(
        PROCESS_INSTANCE_OID_XPATH).iterator(); iterator.hasNext();) {
      String processInstanceOid = ((Element) iterator.next()).getText();
      if (!StringUtils.isBlank(processInstanceOid)) {
        processInstanceOids.add(processInstanceOid);
      }
    }
    return processInstanceOids;
  }

  /**
   * The REST variant reads "processInstanceOid" and falls back to "processInstanceOID" only when
   * the first gives no tokens. Each '|' and '_' acts as a separator, so "12|15_18" yields
   * {"12","15","18"}. A missing parameter gives an empty set.
   */
  private static Set getProcessInstanceOids(HttpServletRequest request) {
    Set processInstanceOids = new HashSet();
    String[] oidTokens = StringUtils.split(request
        .getParameter("processInstanceOid"), "|_");
    if (ArrayUtils.isEmpty(oidTokens)) {
      oidTokens = StringUtils.split(request.getParameter("processInstanceOID"),
          "|_");
    }
    if (!ArrayUtils.isEmpty(oidTokens)) {
      for (int i = 0; i < oidTokens.length; i += 1) {
        if (!StringUtils.isBlank(oidTokens[i])) {
          processInstanceOids.add(oidTokens[i]);
        }
      }
    }
    return processInstanceOids;
  }

  /**
   * Builds the success skeleton that every handler appends to. SOAP gets Envelope/Body with a
   * "bpm:"-prefixed element in the BPM namespace; REST gets a bare root element. Either way the
   * name is the operation plus "Response", and the method returns that element, not the document.
   */
  private static Element createResult(String operation, boolean isSOAP,
      RTXManager rtx) throws RTXException {
    DocumentFactory docFactory = DocumentFactory.getInstance();
    Document doc = docFactory.createDocument();

    if (isSOAP) {
      WSService wsService = WSService.get(rtx);
      SoapVersion soapVersion = wsService.getWebServicesModel()
          .getDefaultSoapVersion();
      Element soapEnv = SoapDocumentBuilder.addSOAPEnvelope(doc, soapVersion);
      Element soapBody = SoapDocumentBuilder.addSOAPBody(soapEnv);
      Element opResp = soapBody
          .addElement(new StringBuffer("bpm:").append(
              ClassHelper.toValidClassName(operation)).append("Response")
              .toString(), "http://www.webml.org/webservices/bpm");
      // ResultCode is set to "success" up front; error responses are built separately by the two
      // exception handlers.
      opResp.addElement("ResultCode").setText("success");
      return opResp;
    }

    Element root = doc.addElement(new StringBuffer(ClassHelper
        .toValidClassName(operation)).append("Response").toString());
    root.addElement("ResultCode").setText("success");

    return root;
  }

  /**
   * Creates a SOAP response for an exception.
   * 
   * @param e The exception.
   * @param isSOAP <code>true</code> if SOAP mode is enabled.
   * @param rtx The RTX manager.
   * 
   * @return The SOAP response document.
   * 
   * @throws RTXException If the SOAP response can not be created.
   */
  private static Element handleSOAPException(Exception e, boolean isSOAP,
      RTXManager rtx) throws RTXException {
    // Uses the same default SOAP version as request parsing, so the fault envelope matches what
    // the caller sent. The exception message becomes the fault string, and the exception itself is
    // passed to addSOAPFault.
    WSService wsService = WSService.get(rtx);
    SoapVersion soapVersion = wsService.getWebServicesModel()
        .getDefaultSoapVersion();
    Document doc = DocumentFactory.getInstance().createDocument();
    Element soapEnv = SoapDocumentBuilder.addSOAPEnvelope(doc, soapVersion);
    Element soapBody = SoapDocumentBuilder.addSOAPBody(soapEnv);
    SoapDocumentBuilder.addSOAPFault(soapBody, e.getMessage(), e);
    return doc.getRootElement();
  }

  /**
   * Creates a REST response for an exception.
   * 
   * @param operation The name of the operation that was executed.
   * @param e The exception.
   * 
   * @return The REST response element.
   */
  private static Element handleRESTException(String operation, Exception e) {
    // The REST error document carries ResultCode "error", the operation path (empty if null), the
    // message (or the exception class name when the message is empty) and the full stack trace.
    Element error = DocumentFactory.getInstance().createDocument().addElement(
        "Error");
    error.addElement("ResultCode").setText("error");
    error.addElement("Operation").setText(StringUtils.defaultString(operation));
    error.addElement("ErrorMessage").setText(
        StringUtils.defaultIfEmpty(e.getMessage(), e.getClass().getName()));
    error.addElement("Exception").setText(ExceptionUtils.getFullStackTrace(e));

    return error;
  }

  /**
   * Checks if the SOAP request can be executed.
   * 
   * @param soapEnvelope The SOAP envelope.
   * @param request The HTTP servlet request.
   * @param bpManager The BP manager.
   * @throws RTXException If the request can not be executed.
   * @throws WRSecurityException If authentication fails.
   */
  private static void checkSOAPAccessRights(Element soapEnvelope,
      HttpServletRequest request, BPManager bpManager) throws RTXException,
      WRSecurityException {
    WSModel wsModel = bpManager.getWSModel();
    // Each of the three switches comes from the WS model: whether SOAP is enabled, whether the
    // request must be secure per Requests.isSecure, and whether an Authorization header is
    // required.
    if (!wsModel.enableSOAP) {
      throw new RTXException("Service not available");
    }
    if (wsModel.secureSOAP && !Requests.isSecure(request)) {
      throw new RTXException(
          "Unable to access the secure operation with an unsecure HTTP request");
    }
    if (wsModel.protectSOAP) {
      // The Authorization element is looked up under the envelope's Header by local names only;
      // when it is missing, null is passed to the authorization check.
      Element authorizationHeader = (Element) soapEnvelope
          .selectSingleNode("*[local-name() = 'Header']/"
              + "*[local-name() = 'Authorization']");
      String authorization = authorizationHeader != null ? authorizationHeader
          .getText() : null;
      AuthorizationHelper.checkAuthorization(authorization, request);
    }
  }

  /**
   * Checks if the REST request can be executed.
   * 
   * @param request The HTTP servlet request.
   * @param bpManager The BP manager.
   * @throws RTXException If the request can not be executed.
   * @throws WRSecurityException If authentication fails.
   */
  private static void checkRESTAccessRights(HttpServletRequest request,
      BPManager bpManager) throws RTXException, WRSecurityException {
    WSModel wsModel = bpManager.getWSModel();
    // Same three switches as the SOAP check, but when protection is on the authorization is taken
    // from the HTTP request itself.
    if (!wsModel.enableREST) {
      throw new RTXException("Service not available");
    }
    if (wsModel.secureREST && !Requests.isSecure(request)) {
      throw new RTXException(
          "Unable to access the secure operation with an unsecure HTTP request");
    }
    if (wsModel.protectREST) {
      AuthorizationHelper.checkAuthorization(request);
    }
  }

  /**
   * Completes an activity instance and optionally returns information on the
   * next activity instance.
   * 
   * @param request The HTTP servlet request.
   * @param soapOpElement The SOAP operation element.
   * @param bpManager The BP manager.
   * @return The operation response.
   * @throws RTXException If a problem occurs while completing the activity
   *           instance.
   */
  @SuppressWarnings("unchecked")
  private static Element doCompleteActivityInstance(HttpServletRequest request,
      Element soapOpElement, BPManager bpManager) throws RTXException {

    // The server-mode operations below all start with this gate; the exception thrown here is
    // turned into a SOAP Fault by handleSOAPRequest.
    if (!bpManager.isServerMode()) {
      throw new UnsupportedOperationException(
          "Complete activity instance end-point not enabled");
    }

    String userOid = soapOpElement.valueOf("UserOID");
    if (StringUtils.isBlank(userOid)) {
      throw new IllegalArgumentException("Missing UserOID request element");
    }

    String groupOid = soapOpElement.valueOf("GroupOID");
    if (StringUtils.isBlank(groupOid)) {
      throw new IllegalArgumentException("Missing GroupOID request element");
    }

    String activityInstanceOid = soapOpElement.valueOf("ActivityInstanceOID");
    if (StringUtils.isBlank(activityInstanceOid)) {
      throw new IllegalArgumentException(
          "Missing ActivityInstanceOID request element");
    }

    Session hbSession = null;
    try {
      Map parameters = new HashMap();
      // Each OutputParameters/Parameter child supplies a Name/Value pair as strings; when a name
      // repeats, the last pair wins.
      for (Iterator iterator = soapOpElement
          .selectNodes("OutputParameters/Parameter").iterator(); iterator
          .hasNext();) {
        Element outputParameter = (Element) iterator.next();
        parameters.put(outputParameter.valueOf("Name"), outputParameter
            .valueOf("Value"));
      }

      Map localContext = Contexts.newLocalContext();
      // getSessionContext also installs the new context as the thread's session context, so the
      // transition runs as this user and group.
      Map sessionContext = getSessionContext(userOid, groupOid);
      IProcessController controller = bpManager.createProcessController(bpManager);
      ProcessTransition transition = ProcessTransition
          .createNormalFlowTransition(activityInstanceOid, null, parameters);
      ProcessBean processBean = controller.handleProcessTransition(transition,
          localContext, sessionContext);

      Element result = createResult(COMPLETE_ACTIVITY_INSTANCE_OPERATION, true,
          bpManager.getManager());

      // A Hibernate session is opened only when the transition produced a next activity instance;
      // the response then describes that next instance.
      if (processBean.nextActivityInstanceOid != null) {
        Element activityInstanceElement = result.addElement("ActivityInstance");
        hbSession = bpManager.getHibernateService().getSessionFactory()
            .openSession();
        computeActivityInstanceDetails(userOid,
            processBean.nextActivityInstanceOid, hbSession,
            activityInstanceElement, bpManager);

      }

      return result;
    } catch (Exception e) {
      throw new RTXException("Unable to complete activity instance", e);
    } finally {
      // A failure on close is logged, not thrown, so it cannot replace the result or the exception
      // already on its way.
      if (hbSession != null) {
        try {
          hbSession.close();
        } catch (Throwable e) {
          logger.error("Could not close the Hibernate session", e);
        }
      }
    }
  }

  /**
   * Resumes an activity instance.
   * 
   * @param request The HTTP servlet request.
   * @param soapOpElement The SOAP operation element.
   * @param bpManager The BP manager.
   * @return The operation response.
   * @throws RTXException If a problem occurs while resuming the activity
   *           instance.
   */
  private static Element doResumeActivityInstance(HttpServletRequest request,
      Element soapOpElement, BPManager bpManager) throws RTXException {

    if (!bpManager.isServerMode()) {
      throw new UnsupportedOperationException(
          "Get activity instance end-point not enabled");
    }

    String userOid = soapOpElement.valueOf("UserOID");
    if (StringUtils.isBlank(userOid)) {
      throw new IllegalArgumentException("Missing UserOID request element");
    }

    String groupOid = soapOpElement.valueOf("GroupOID");
    if (StringUtils.isBlank(groupOid)) {
      throw new IllegalArgumentException("Missing GroupOID request element");
    }

    String activityInstanceOid = soapOpElement.valueOf("ActivityInstanceOID");
    if (StringUtils.isBlank(activityInstanceOid)) {
      throw new IllegalArgumentException(
          "Missing ActivityInstanceOID request element");
    }

    Session hbSession = null;
    try {
      Map localContext = Contexts.newLocalContext();
      Map sessionContext = getSessionContext(userOid, groupOid);
      IProcessController controller = bpManager.createProcessController(bpManager);
      // The resume transition carries an empty parameter map; the response then describes the same
      // activity instance after resuming.
      ProcessTransition transition = ProcessTransition
          .createResumeActivityTransition(activityInstanceOid,
              new HashMap());
      controller.handleProcessTransition(transition, localContext,
          sessionContext);

      Element result = createResult(RESUME_ACTIVITY_INSTANCE_OPERATION, true,
          bpManager.getManager());
      Element activityInstanceElement = result.addElement("ActivityInstance");
      hbSession = bpManager.getHibernateService().getSessionFactory()
          .openSession();
      computeActivityInstanceDetails(userOid, activityInstanceOid, hbSession,
          activityInstanceElement, bpManager);
      return result;
    } catch (Exception e) {
      throw new RTXException("Unable to resume activity instance", e);
    } finally {
      if (hbSession != null) {
        try {
          hbSession.close();
        } catch (Throwable e) {
          logger.error("Could not close the Hibernate session", e);
        }
      }
    }
  }

  /**
   * Retrieves the activity instances in status ready, active or aborted that
   * are associated with the authenticated user.
   * 
   * @param request The HTTP servlet request.
   * @param soapOpElement The SOAP operation element.
   * @param bpManager The BP manager.
   * @return The operation response.
   * @throws RTXException If a problem occurs while retrieving activity
   *           instances.
   */
  private static Element doGetActivityInstances(HttpServletRequest request,
      Element soapOpElement, BPManager bpManager) throws RTXException {

    if (!bpManager.isServerMode()) {
      throw new UnsupportedOperationException(
          "Get activity instances end-point not enabled");
    }

    String userOid = soapOpElement.valueOf("UserOID");
    if (StringUtils.isBlank(userOid)) {
      throw new IllegalArgumentException("Missing UserOID request element");
    }

    BPHelper helper = new BPHelper(bpManager);
    Element result = createResult(GET_ACTIVITY_INSTANCES_OPERATION, true,
        bpManager.getManager());
    Element activityInstancesElement = result.addElement("ActivityInstances");
    Session hbSession = null;
    try {
      hbSession = bpManager.getHibernateService().getSessionFactory()
          .openSession();

      // Results are limited to processes this manager handles, looked up within the request's own
      // session.
      Object[] processOids = bpManager.getManagedProcessOIDs(hbSession);
      Object[] groupOids = null;

      // Any GroupOID children act as an explicit group filter; without them the filter is every
      // group of the user.
      List filterGroupOids = soapOpElement.selectNodes("GroupOID");
      if (!filterGroupOids.isEmpty()) {
        groupOids = new Object[filterGroupOids.size()];
        for (int i = 0; i < groupOids.length; ++i) {
          groupOids[i] = ((Element) filterGroupOids.get(i)).getText();
        }
      } else {
        groupOids = getGroupOids(userOid, hbSession, helper);
      }

      // Only instances in these three statuses are queried, matching the operation's contract.
      String[] statuses = { "ready", "active", "aborted" };
      Query query = bpManager.getUserActivityInstancesQuery(hbSession,
          processOids, userOid, groupOids, statuses);
      // A null query means there is nothing to search, so the response keeps an empty
      // ActivityInstances element.
      if (query == null) {
        return result;
      }

      for (Iterator iterator = query.list().iterator(); iterator.hasNext();) {
        // The first column of each row is the activity instance OID, from which the instance, its
        // type, its process instance and its model are resolved.
        Object[] actInstance = BeanHelper.asObjectArray(iterator.next());

        Object activityInstance = helper.getActivityInstanceByOid(
            actInstance[0], hbSession);
        Object activityType = helper.getActivityType(activityInstance);
        Object processInstance = helper.getProcessInstance(activityInstance);
        Object processInstanceOid = helper.getProcessInstanceOid(processInstance);
        Activity activityModel = bpManager.getActivityTypeModel(activityType);

        Element activityInstanceElement = activityInstancesElement
            .addElement("ActivityInstance");
        activityInstanceElement.addElement("OID").setText(
            BeanHelper.asString(actInstance[0]));
        activityInstanceElement.addElement("Name").setText(
            StringUtils.defaultString(activityModel.getName()));
        activityInstanceElement.addElement("ProcessInstanceOID").setText(
            BeanHelper.asString(processInstanceOid));
        activityInstanceElement.addElement("ProcessName").setText(
            activityModel.getProcess().getName());
        activityInstanceElement.addElement("Description").setText(
            StringUtils.defaultString(activityModel.getDescription()));
        activityInstanceElement.addElement("Status").setText(
            StringUtils.defaultString(BeanHelper.asString(helper
                .getAttributeValue(activityInstance, "activityInstanceStatus"))));

        // Each timestamp is optional, and its element appears only when the value is non-null,
        // formatted by DateTime.formatDatetime.
        Timestamp readySince = (Timestamp) helper.getAttributeValue(
            activityInstance, "activityInstanceReadyTimestamp");
        if (readySince != null) {
          activityInstanceElement.addElement("ReadySince").setText(
              DateTime.formatDatetime(readySince));
        }
        Timestamp activeSince = (Timestamp) helper.getAttributeValue(
            activityInstance, "activityInstanceActiveTimestamp");
        if (activeSince != null) {
          activityInstanceElement.addElement("ActiveSince").setText(
              DateTime.formatDatetime(activeSince));
        }
        Timestamp completedAt = (Timestamp) helper.getAttributeValue(
            activityInstance, "activityInstanceCompletedTimestamp");
        if (completedAt != null) {
          activityInstanceElement.addElement("CompletedAt").setText(
              DateTime.formatDatetime(completedAt));
        }
        // GroupOID is written only when the instance is linked to a group.
        Object group = helper.getConnectedObject(activityInstance,
            "activityInstance2Group");
        if (group != null) {
          activityInstanceElement.addElement("GroupOID").setText(
              BeanHelper.asString(helper.getAttributeValue(group, "groupOID")));
        }
      }

      return result;
    } catch (Exception e) {
      throw new RTXException("Unable to retrieve activity instances", e);
    } finally {
      if (hbSession != null) {
        try {
          hbSession.close();
        } catch (Throwable e) {
          logger.error("Could not close the Hibernate session", e);
        }
      }
    }
  }

  /**
   * Retrieves information related to a certain process instance.
   * 
   * @param request The HTTP servlet request.
   * @param soapOpElement The SOAP operation element.
   * @param bpManager The BP manager.
   * @return The operation response.
   * @throws RTXException If a problem occurs while retrieving the process
   *           instance.
   */
  private static Element doGetProcessInstance(HttpServletRequest request,
      Element soapOpElement, BPManager bpManager) throws RTXException {

    if (!bpManager.isServerMode()) {
      throw new UnsupportedOperationException(
          "Get process instance end-point not enabled");
    }

    String userOid = soapOpElement.valueOf("UserOID");
    if (StringUtils.isBlank(userOid)) {
      throw new IllegalArgumentException("Missing UserOID request element");
    }

    String processInstanceOid = soapOpElement.valueOf("ProcessInstanceOID");
    if (StringUtils.isBlank(processInstanceOid)) {
      throw new IllegalArgumentException(
          "Missing ProcessInstanceOID request element");
    }

    Element result = createResult(GET_PROCESS_INSTANCE_OPERATION, true,
        bpManager.getManager());
    Element processInstanceElement = result.addElement("ProcessInstance");

    Session hbSession = null;
    try {
      hbSession = bpManager.getHibernateService().getSessionFactory()
          .openSession();
      // Opens a session only after the inputs are validated, so missing elements fail without
      // touching the database.
      computeProcessInstanceDetails(userOid, processInstanceOid, hbSession,
          processInstanceElement, bpManager);
      return result;
    } catch (Exception e) {
      // The wrapping message says "activity instance" although this operation reads a process
      // instance.
      throw new RTXException("Unable to retrieve activity instance", e);
    } finally {
      if (hbSession != null) {
        try {
          hbSession.close();
        } catch (Throwable e) {
          logger.error("Could not close the Hibernate session", e);
        }
      }
    }
  }

  /**
   * Retrieves information related to a certain activity instance.
   * 
   * @param request The HTTP servlet request.
   * @param soapOpElement The SOAP operation element.
   * @param bpManager The BP manager.
   * @return The operation response.
   * @throws RTXException If a problem occurs while retrieving the activity
   *           instance.
   */
  private static Element doGetActivityInstance(HttpServletRequest request,
      Element soapOpElement, BPManager bpManager) throws RTXException {

    if (!bpManager.isServerMode()) {
      throw new UnsupportedOperationException(
          "Get activity instance end-point not enabled");
    }

    String userOid = soapOpElement.valueOf("UserOID");
    if (StringUtils.isBlank(userOid)) {
      throw new IllegalArgumentException("Missing UserOID request element");
    }

    String activityInstanceOid = soapOpElement.valueOf("ActivityInstanceOID");
    if (StringUtils.isBlank(activityInstanceOid)) {
      throw new IllegalArgumentException(
          "Missing ActivityInstanceOID request element");
    }

    Element result = createResult(GET_ACTIVITY_INSTANCE_OPERATION, true,
        bpManager.getManager());
    Element activityInstanceElement = result.addElement("ActivityInstance");

    Session hbSession = null;
    try {
      hbSession = bpManager.getHibernateService().getSessionFactory()
          .openSession();
      computeActivityInstanceDetails(userOid, activityInstanceOid, hbSession,
          activityInstanceElement, bpManager);
      return result;
    } catch (Exception e) {
      throw new RTXException("Unable to retrieve activity instance", e);
    } finally {
      if (hbSession != null) {
        try {
          hbSession.close();
        } catch (Throwable e) {
          logger.error("Could not close the Hibernate session", e);
        }
      }
    }
  }

  /**
   * Writes a process instance's fields and its current process parameter values into the given
   * element. Parameter values are read through a ParametersHandler under a session context for the
   * user and their first group, and creating that context also replaces the thread's session
   * context.
   */
  private static void computeProcessInstanceDetails(String userOid,
      Object processInstanceOid, Session hbSession,
      Element processInstanceElement, BPManager bpManager) throws RTXException {

    BPHelper helper = new BPHelper(bpManager);
    Object processInstance = helper.getProcessInstanceByOid(processInstanceOid,
        hbSession);
    Object process = helper.getProcessByProcessInstance(processInstance);
    com.cyderex.units.bpm.model.Process processModel = bpManager
        .getProcessModel(process);

    processInstanceElement.addElement("OID").setText(
        BeanHelper.asString(processInstanceOid));
    processInstanceElement.addElement("Code").setText(
        StringUtils.defaultString(processModel.getCode()));
    processInstanceElement.addElement("Name").setText(
        StringUtils.defaultString(processModel.getName()));
    processInstanceElement.addElement("Description").setText(
        StringUtils.defaultString(processModel.getDescription()));
    processInstanceElement.addElement("Status").setText(
        StringUtils.defaultString(BeanHelper.asString(helper.getAttributeValue(
            processInstance, "processInstanceStatus"))));
    Timestamp activeSince = (Timestamp) helper.getAttributeValue(
        processInstance, "processInstanceActiveTimestamp");
    if (activeSince != null) {
      processInstanceElement.addElement("ActiveSince").setText(
          DateTime.formatDatetime(activeSince));
    }
    Timestamp completedAt = (Timestamp) helper.getAttributeValue(
        processInstance, "processInstanceCompletedTimestamp");
    if (completedAt != null) {
      processInstanceElement.addElement("CompletedAt").setText(
          DateTime.formatDatetime(completedAt));
    }
    Element parameters = processInstanceElement.addElement("Parameters");

    Map localContext = Contexts.newLocalContext();
    // getGroupOid takes the first group in iteration order, or null when the user has none.
    Map sessionContext = getSessionContext(userOid, getGroupOid(userOid,
        hbSession, helper));
    ExecutionContext execContext = new ExecutionContext(localContext,
        sessionContext, hbSession, bpManager);
    ParametersHandler parametersHandler = execContext.getParametersHandler();
    for (Iterator iterator = processModel.getParameters().iterator(); iterator
        .hasNext();) {
      Parameter parameter = (Parameter) iterator.next();
      // Passing null for the activity instance reads values at process level.
      Object value = parametersHandler.getParameterValue(processInstance, null,
          parameter);

      Element inputParameter = parameters.addElement("Parameter");
      inputParameter.addElement("Name").setText(parameter.getName());
      inputParameter.addElement("Value").setText(
          StringUtils.defaultString(BeanHelper.asString(value)));
    }
  }

  /**
   * Fills the element with an activity instance's model data, status, optional timestamps and
   * group, then its input parameter values. Like the process variant, this installs a new thread
   * session context for the user and their first group.
   */
  private static void computeActivityInstanceDetails(String userOid,
      Object activityInstanceOid, Session hbSession,
      Element activityInstanceElement, BPManager bpManager) throws RTXException {

    BPHelper helper = new BPHelper(bpManager);
    Object activityInstance = helper.getActivityInstanceByOid(
        activityInstanceOid, hbSession);
    Object activityType = helper.getActivityType(activityInstance);
    Object processInstance = helper.getProcessInstance(activityInstance);
    Object processInstanceOid = helper.getProcessInstanceOid(processInstance);
    Activity activityModel = bpManager.getActivityTypeModel(activityType);

    activityInstanceElement.addElement("OID").setText(
        BeanHelper.asString(activityInstanceOid));
    activityInstanceElement.addElement("Code").setText(
        StringUtils.defaultString(activityModel.getCode()));
    activityInstanceElement.addElement("Name").setText(
        StringUtils.defaultString(activityModel.getName()));
    activityInstanceElement.addElement("ProcessInstanceOID").setText(
        BeanHelper.asString(processInstanceOid));
    activityInstanceElement.addElement("ProcessName").setText(
        activityModel.getProcess().getName());
    activityInstanceElement.addElement("Description").setText(
        StringUtils.defaultString(activityModel.getDescription()));
    activityInstanceElement.addElement("Status").setText(
        StringUtils.defaultString(BeanHelper.asString(helper.getAttributeValue(
            activityInstance, "activityInstanceStatus"))));
    Timestamp readySince = (Timestamp) helper.getAttributeValue(
        activityInstance, "activityInstanceReadyTimestamp");
    if (readySince != null) {
      activityInstanceElement.addElement("ReadySince").setText(
          DateTime.formatDatetime(readySince));
    }
    Timestamp activeSince = (Timestamp) helper.getAttributeValue(
        activityInstance, "activityInstanceActiveTimestamp");
    if (activeSince != null) {
      activityInstanceElement.addElement("ActiveSince").setText(
          DateTime.formatDatetime(activeSince));
    }
    Timestamp completedAt = (Timestamp) helper.getAttributeValue(
        activityInstance, "activityInstanceCompletedTimestamp");
    if (completedAt != null) {
      activityInstanceElement.addElement("CompletedAt").setText(
          DateTime.formatDatetime(completedAt));
    }
    Object group = helper.getConnectedObject(activityInstance,
        "activityInstance2Group");
    if (group != null) {
      activityInstanceElement.addElement("GroupOID").setText(
          BeanHelper.asString(helper.getAttributeValue(group, "groupOID")));
    }
    Element inputParameters = activityInstanceElement
        .addElement("InputParameters");

    Map localContext = Contexts.newLocalContext();
    Map sessionContext = getSessionContext(userOid, getGroupOid(userOid,
        hbSession, helper));
    ExecutionContext execContext = new ExecutionContext(localContext,
        sessionContext, hbSession, bpManager);
    ParametersHandler parametersHandler = execContext.getParametersHandler();
    // Only the activity model's declared inputs are listed, each evaluated against both the
    // process instance and the activity instance.
    for (Iterator iterator = activityModel.getInputs().iterator(); iterator
        .hasNext();) {
      Parameter parameter = (Parameter) iterator.next();
      Object value = parametersHandler.getParameterValue(processInstance,
          activityInstance, parameter);

      Element inputParameter = inputParameters.addElement("Parameter");
      inputParameter.addElement("Name").setText(parameter.getName());
      inputParameter.addElement("Value").setText(
          StringUtils.defaultString(BeanHelper.asString(value)));
    }
  }

  /**
   * Retrieves start events for processes.
   * 
   * @param request The HTTP servlet request.
   * @param soapOpElement The SOAP operation element.
   * @param bpManager The BP manager.
   * @return The operation response.
   * @throws RTXException If a problem occurs while computing start events.
   */
  private static Element doGetStartEvents(HttpServletRequest request,
      Element soapOpElement, BPManager bpManager) throws RTXException {

    if (!bpManager.isServerMode()) {
      throw new UnsupportedOperationException(
          "Get start-events end-point not enabled");
    }

    String userOid = soapOpElement.valueOf("UserOID");
    if (StringUtils.isBlank(userOid)) {
      throw new IllegalArgumentException("Missing UserOID request element");
    }

    BPHelper helper = new BPHelper(bpManager);
    Element result = createResult(GET_START_EVENTS_OPERATION, true, bpManager
        .getManager());
    Element startEvents = result.addElement("StartEvents");
    Session hbSession = null;
    try {
      hbSession = bpManager.getHibernateService().getSessionFactory()
          .openSession();

      // Only activity types of kind "startevent" are queried, and "user" is passed as the last
      // query argument.
      String[] types = new String[] { "startevent" };
      Object[] processOids = bpManager.getManagedProcessOIDs(hbSession);
      Object[] groupOids = null;

      List filterGroupOids = soapOpElement.selectNodes("GroupOID");
      if (!filterGroupOids.isEmpty()) {
        groupOids = new Object[filterGroupOids.size()];
        for (int i = 0; i < groupOids.length; ++i) {
          groupOids[i] = ((Element) filterGroupOids.get(i)).getText();
        }
      } else {
        groupOids = getGroupOids(userOid, hbSession, helper);
      }

      Query query = bpManager.getActivityTypeOidsQuery(hbSession, processOids,
          types, groupOids, "user");
      if (query == null) {
        return result;
      }

      for (Iterator iterator = query.list().iterator(); iterator.hasNext();) {
        // The query returns activity type OIDs, which are loaded and mapped to model start events
        // so that UUID and process name can be reported.
        Object activityType = helper.getActivityTypeByOid(iterator.next(),
            hbSession);
        Activity startEvent = bpManager.getActivityTypeModel(activityType);
        Element startEventElement = startEvents.addElement("StartEvent");
        startEventElement.addElement("Name").setText(
            StringUtils.defaultString(startEvent.getName()));
        // The reported UUID is what doStartProcess later expects in its StartEvent element.
        startEventElement.addElement("UUID").setText(startEvent.getUUID());
        startEventElement.addElement("ProcessName").setText(
            startEvent.getProcess().getName());
        startEventElement.addElement("Description").setText(
            StringUtils.defaultString(startEvent.getDescription()));
      }
      return result;
    } catch (Exception e) {
      throw new RTXException("Unable to retrieve start events", e);
    } finally {
      if (hbSession != null) {
        try {
          hbSession.close();
        } catch (Throwable e) {
          logger.error("Could not close the Hibernate session", e);
        }
      }
    }
  }

  /**
   * Starts a new process instance from a certain start event.
   * 
   * @param request The HTTP servlet request.
   * @param soapOpElement The SOAP operation element.
   * @param bpManager The BP manager.
   * @return The operation response.
   * @throws RTXException If a problem occurs while starting the process
   *           instance.
   */
  private static Element doStartProcess(HttpServletRequest request,
      Element soapOpElement, BPManager bpManager) throws RTXException {

    if (!bpManager.isServerMode()) {
      throw new UnsupportedOperationException(
          "Start process end-point not enabled");
    }

    String userOid = soapOpElement.valueOf("UserOID");
    if (StringUtils.isBlank(userOid)) {
      throw new IllegalArgumentException("Missing UserOID request element");
    }
    String groupOid = soapOpElement.valueOf("GroupOID");
    if (StringUtils.isBlank(groupOid)) {
      throw new IllegalArgumentException("Missing GroupOID request element");
    }
    // The StartEvent element carries the UUID of a start event, which is resolved through the BP
    // model.
    String startEventUUID = soapOpElement.valueOf("StartEvent");
    if (StringUtils.isBlank(startEventUUID)) {
      throw new IllegalArgumentException("Missing StartEvent request element");
    }
    Activity startEvent = (Activity) bpManager.getBPModel().getBPMNode(
        startEventUUID);
    if (startEvent == null) {
      throw new IllegalArgumentException(
          "Invalid start-event UUID request element");
    }
    Session hbSession = null;
    try {
      // No input parameters are taken from the request; the process starts with an empty map.
      Map parameters = new HashMap();

      Map localContext = Contexts.newLocalContext();
      Map sessionContext = getSessionContext(userOid, groupOid);
      IProcessController controller = bpManager.createProcessController(bpManager);
      ProcessTransition transition = ProcessTransition
          .createStartProcessTransition(startEvent, parameters);
      ProcessBean processBean = controller.handleProcessTransition(transition,
          localContext, sessionContext);

      Element result = createResult(START_PROCESS_OPERATION, true, bpManager
          .getManager());
      // Only the first OID of the returned bean is reported.
      result.addElement("ProcessInstanceOID").setText(
          BeanHelper.asString(processBean.processInstanceOids.iterator().next()));
      if (processBean.nextActivityInstanceOid != null) {
        Element activityInstanceElement = result.addElement("ActivityInstance");
        hbSession = bpManager.getHibernateService().getSessionFactory()
            .openSession();
        computeActivityInstanceDetails(userOid,
            processBean.nextActivityInstanceOid, hbSession,
            activityInstanceElement, bpManager);
      }
      return result;
    } catch (Exception e) {
      throw new RTXException("Unable to start new process instance", e);
    } finally {
      if (hbSession != null) {
        try {
          hbSession.close();
        } catch (Throwable e) {
          logger.error("Could not close the Hibernate session", e);
        }
      }
    }
  }

  /**
   * Tries to find one user with the specified name and password. Throws an
   * exception when user is not found.
   * 
   * @param request The HTTP servlet request.
   * @param soapOpElement The SOAP operation element.
   * @param bpManager The BP manager.
   * @return The operation response.
   * @throws RTXException If a problem occurs while authenticating the user.
   */
  private static Element doAuthenticateUser(HttpServletRequest request,
      Element soapOpElement, BPManager bpManager) throws RTXException {

    if (!bpManager.isServerMode()) {
      throw new UnsupportedOperationException(
          "Authentication end-point not enabled");
    }

    String username = soapOpElement.valueOf("Username");
    String password = soapOpElement.valueOf("Password");
    if (StringUtils.isBlank(username) || StringUtils.isBlank(password)) {
      throw new IllegalArgumentException("Missing username or password");
    }

    Session hbSession = null;
    try {
      RTXDataModel dataModel = bpManager.getManager().getModelService()
          .getDataModel();

      hbSession = bpManager.getHibernateService().getSessionFactory()
          .openSession();

      StringBuffer sb = new StringBuffer();
      // The HQL entity and field names come from the data model's mapping, while user input is
      // bound only through the named parameters :p0 and :p1.
      sb.append("from ").append(dataModel.getEntityClassName("User")).append(
          " where ").append(dataModel.getAttributeFieldName("userName"))
          .append(" = :p0 and ").append(
              dataModel.getAttributeFieldName("password")).append(" = :p1");
      Query query = hbSession.createQuery(sb.toString());
      // At most one row is fetched; QueryHelper.firstResult yields null when nothing matches.
      query.setMaxResults(1);
      query.setParameter("p0", username);
      query.setParameter("p1", password);
      Object user = QueryHelper.firstResult(query);
      if (user == null) {
        // Thrown inside the try, so it reaches the caller wrapped in an RTXException that names
        // the user.
        throw new IllegalArgumentException("Invalid username or password");
      }

      BPHelper helper = new BPHelper(bpManager);
      Element result = createResult(AUTHENTICATE_USER_OPERATION, true,
          bpManager.getManager());
      Element userResult = result.addElement("User");
      userResult.addElement("UserOID").setText(
          BeanHelper.asString(helper.getAttributeValue(user, "userOID")));
      userResult.addElement("Username").setText(
          BeanHelper.asString(helper.getAttributeValue(user, "userName")));
      // One GroupOID element is added per group of the authenticated user, in the order
      // getUserGroups returns them.
      for (Iterator iterator = helper.getUserGroups(user).iterator(); iterator
          .hasNext();) {
        Object group = iterator.next();
        userResult.addElement("GroupOID").setText(
            BeanHelper.asString(helper.getAttributeValue(group, "groupOID")));
      }

      return result;
    } catch (Exception e) {
      throw new RTXException("Unable to authenticate user " + username, e);
    } finally {
      if (hbSession != null) {
        try {
          hbSession.close();
        } catch (Throwable e) {
          logger.error("Could not close the Hibernate session", e);
        }
      }
    }
  }

  /**
   * Builds a new session context holding the user and group under the context parameter keys and
   * makes it the current thread's session context. The change outlives this call, so later work on
   * the same thread sees it.
   */
  private static Map getSessionContext(String userOid, String groupOid) {
    Map sessionContext = ContextFactory.createNewSessionContext();
    sessionContext.put("UserCtxParam", userOid);
    sessionContext.put("GroupCtxParam", groupOid);
    ThreadLocalContext.setSessionContext(sessionContext);
    return sessionContext;
  }

  /**
   * Collects the OIDs of all the user's groups; the Set drops duplicates and gives no fixed order.
   */
  private static Object[] getGroupOids(String userOid, Session session,
      BPHelper helper) throws RTXException {
    Set result = new HashSet();
    Object user = helper.getUserByOid(userOid, session);
    for (Iterator iterator = helper.getUserGroups(user).iterator(); iterator
        .hasNext();) {
      Object group = iterator.next();
      result.add(helper.getAttributeValue(group, "groupOID"));
    }
    return result.toArray();
  }

  /**
   * Returns the first group's OID in the order getUserGroups supplies, or null when the user has
   * no groups.
   */
  private static String getGroupOid(String userOid, Session session,
      BPHelper helper) throws RTXException {
    Object user = helper.getUserByOid(userOid, session);
    for (Iterator iterator = helper.getUserGroups(user).iterator(); iterator
        .hasNext();) {
      Object group = iterator.next();
      return BeanHelper.asString(helper.getAttributeValue(group, "groupOID"));
    }
    return null;
  }
}
