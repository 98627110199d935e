/*
 * Builds a WSDL description of a business-process model's SOAP interface by appending elements to
 * an XML template that is read once at construction. The constructor collects, per process, the
 * start-message and catch-message activities that accept SOAP invocation. generate then appends
 * types, messages, port types, bindings and services in that order, and does so only when
 * enableSOAP is set. Names written in one stage come back as tns: references in later stages, so
 * message, port-type, binding and operation names must stay in step across the add methods. Flags
 * on the web-service model decide whether the authorization header and the server-mode management
 * operations appear.
 */
package com.cyderex.units.bpm.servlets;

import com.cyderex.units.bpm.core.BPManager;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.Parameter;
import com.cyderex.units.bpm.model.Signal;
import com.cyderex.units.bpm.model.WSModel;

import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

/**
 * Holds one parsed template document and adds to it; each generate call appends to the root of
 * that same document rather than to a fresh copy.
 */
public class WSDLGenerator {
	
	/**
	 * Namespace given to every soap:binding, soap:operation, soap:header, soap:body and
	 * soap:address element created below; the qualified names carry the soap prefix themselves.
	 */
	private static final String SOAP_NS = "http://schemas.xmlsoap.org/wsdl/soap/";;
	
	/**
	 * Transport URI written on the root binding and on each per-process binding.
	 */
	private static final String TRANSPORT = "http://schemas.xmlsoap.org/soap/http";
	
	/**
	 * Used as the schema targetNamespace in addTypes and as the namespace attribute of every
	 * soap:body in addInputAndOutput.
	 */
	private static final String TARGET_NS = "http://www.webml.org/webservices/bpm";
	
	/**
	 * Supplies the process model, the signals and the server-mode switch that adds the management
	 * types, messages and operations.
	 */
	private BPManager bpManager;
	
	/**
	 * Taken from bpManager in the constructor. Its enableSOAP, secureSOAP and protectSOAP flags
	 * and its getNormalizedName method drive every inclusion and naming decision below.
	 */
	private WSModel wsModel;
		
	/**
	 * Template parsed in the constructor; generate appends every section to its root element.
	 */
	private Document doc;
	
	/**
	 * Maps each process to the SOAP-invocable start-message and catch-message activities under it.
	 * The no-argument MultiValueMap is backed by a HashMap, so processes come out of keySet in no
	 * fixed order, while each process's activities keep insertion order. It stays empty when
	 * enableSOAP is false.
	 */
	private MultiValueMap processMessages = new MultiValueMap();
	
	/**
	 * Loads the template, then indexes the invocable message activities only when SOAP is enabled;
	 * a template that fails to parse surfaces as DocumentException.
	 */
	public WSDLGenerator(BPManager bpManager) throws DocumentException {
		this.bpManager = bpManager;
		wsModel = bpManager.getWSModel();
		InputStream input = null;
		try {
			// The name is resolved relative to this class's package on the classpath.
			input = this.getClass().getResourceAsStream("EmptyWSDL.xml");
			SAXReader reader = new SAXReader();
			doc = reader.read(input);
		} finally {
			// closeQuietly ignores a null stream and swallows close errors, so the stream is
			// released whether or not parsing succeeded.
			IOUtils.closeQuietly(input);
		}
		// When this is false, processMessages stays empty; generate tests the same flag, so
		// nothing collected here is read with SOAP off.
		if (wsModel.enableSOAP) {
			for (Iterator i = bpManager.getBPModel().getProcesses().iterator(); i.hasNext();) {
				com.cyderex.units.bpm.model.Process p = 
					(com.cyderex.units.bpm.model.Process)i.next();
				// Within each process, start-message activities are put before catch-message
				// activities. That order decides which activity wins when two normalize to the
				// same operation name in addPortTypes and addBindings.
				for (Iterator j = p.getActivitiesByType("startmessage").iterator(); j.hasNext();) {
					Activity a = (Activity)j.next();
					if (a.supportSOAPInvocation()) {
						// Keyed by the activity's own getProcess() rather than by p. put on a
						// MultiValueMap appends to the key's collection instead of replacing it,
						// so all of one process's activities gather under one key.
						processMessages.put(a.getProcess(), a);
					}
				}
				for (Iterator j = p.getActivitiesByType("catchmessage").iterator(); j.hasNext();) {
					Activity a = (Activity)j.next();
					if (a.supportSOAPInvocation()) {
						processMessages.put(a.getProcess(), a);
					}
				}
			}
		}
	}
		
	/**
	 * Returns the template root; with enableSOAP false the root comes back exactly as loaded. The
	 * steps append in this order, which fixes the section order in the output. Later steps look up
	 * or reference names created by earlier ones. The request is used only to build the service
	 * address prefix.
	 */
	public Element generate(HttpServletRequest request) throws Exception {
		Element root = doc.getRootElement();
		if (wsModel.enableSOAP) {
			addTypes(root);
			addMessages(root);
			addPortTypes(root);
			addBindings(root);
			addServices(root, getBaseURI(request));
		}
		return root;
	}
	
	private String getBaseURI(HttpServletRequest request) {
		ServletContext sc = request.getSession().getServletContext();
		StringBuffer buf = new StringBuffer();
		// secureSOAP picks both the scheme here and which port attribute is read below, so the two
		// always agree.
		buf.append(wsModel.secureSOAP ? "https://" : "http://");
		buf.append(request.getServerName());
		buf.append(':');
		buf.append(wsModel.secureSOAP ? 
				sc.getAttribute("com.cyderex.struts.HTTPS_PORT") : 
				sc.getAttribute("com.cyderex.struts.HTTP_PORT"));
		// For the root web application the context path is empty, so the port is followed directly
		// by the '/' and servlet path.
		buf.append(request.getContextPath());
		buf.append(new StringBuffer("/").
				append(request.getSession().getServletContext().getAttribute("BPM_SERVLET_PATH_KEY")).toString());
		return buf.toString();
	}
	
	/**
	 * Maps a model type name to an XML Schema built-in type. float and decimal both become
	 * xsd:decimal. Any other value, including "string" and null, falls back to xsd:string. Each
	 * literal is on the left of equals, so a null type does not throw.
	 */
	private String getXSDType(String type){
		if("date".equals(type)) {
			return "xsd:date";
		} else if("time".equals(type)) {
			return "xsd:time";
		} else if("timestamp".equals(type)) {
			return "xsd:dateTime";
		} else if("boolean".equals(type)) {
			return "xsd:boolean";
		} else if("integer".equals(type)) {		
			return "xsd:integer";
		} else if("float".equals(type) || "decimal".equals(type)) {
			return "xsd:decimal";
		}
		return "xsd:string";
	}
	
	/**
	 * Appends the types section: one schema element in the XML Schema namespace, targeting
	 * TARGET_NS. With protectSOAP it declares the Authorization element that the
	 * AuthorizationHeader message points to. In server mode it adds the complex types that
	 * addMessages' server-mode messages reference through tns:.
	 */
	private void addTypes(Element root) {
		root.addComment("TYPES");	
		Element types = root.addElement("types");
		// The QName puts the schema element in the XML Schema namespace; its children are added by
		// plain name.
		Element schema = types.addElement(QName.get("schema", "http://www.w3.org/2001/XMLSchema"));
		schema.addAttribute("targetNamespace", TARGET_NS);
		// Gated by the same flag as the AuthorizationHeader message and the soap:header, so the
		// element, the message part and the header reference appear together.
		if (wsModel.protectSOAP) {		
			schema.addElement("element").
				addAttribute("name", "Authorization").
				addAttribute("type", "string");
		}
		// Only server mode defines these types, and only server mode writes the messages that use
		// them, such as UserType for AuthenticateUserResponse.
		if (bpManager.isServerMode()) {
			Element authUserResponse = schema.addElement("complexType");	
			authUserResponse.addAttribute("name", "UserType");
			Element sequence = authUserResponse.addElement("sequence");
			sequence.addElement("element").
				addAttribute("name", "UserOID").
				addAttribute("type", "xsd:string");
			sequence.addElement("element").
				addAttribute("name", "Username").
				addAttribute("type", "xsd:string");
			// GroupOID is unbounded because a user may belong to several groups; Username and
			// UserOID take the schema default of exactly one.
			sequence.addElement("element").
				addAttribute("name", "GroupOID").
				addAttribute("type", "xsd:string").
				addAttribute("maxOccurs", "unbounded");
			Element eventType = schema.addElement("complexType");	
			eventType.addAttribute("name", "EventType");
			Element eventSequence = eventType.addElement("sequence");
			eventSequence.addElement("element").
				addAttribute("name", "Name").
				addAttribute("type", "xsd:string");
			eventSequence.addElement("element").
				addAttribute("name", "UUID").
				addAttribute("type", "xsd:string");
			eventSequence.addElement("element").
				addAttribute("name", "ProcessName").
				addAttribute("type", "xsd:string");
			eventSequence.addElement("element").
				addAttribute("name", "Description").
				addAttribute("type", "xsd:string");
			// Wraps EventType as a repeated StartEvent. With no minOccurs, the schema default of
			// one means the list needs at least one entry.
			Element eventListType = schema.addElement("complexType");	
			eventListType.addAttribute("name", "StartEventListType");
			Element eventListSequence = eventListType.addElement("sequence");
			eventListSequence.addElement("element").
				addAttribute("name", "StartEvent").
				addAttribute("type", "tns:EventType").
				addAttribute("maxOccurs", "unbounded");
			Element parameterInstanceType = schema.addElement("complexType");							
			parameterInstanceType.addAttribute("name", "ParameterType");
			Element parameterSequence = parameterInstanceType.addElement("sequence");
			parameterSequence.addElement("element").
				addAttribute("name", "Name").
				addAttribute("type", "xsd:string");
			parameterSequence.addElement("element").
				addAttribute("name", "Value").
				addAttribute("type", "xsd:string");
			Element parameterInstanceListType = schema.addElement("complexType");								
			parameterInstanceListType.addAttribute("name", "ParameterListType");
			Element parameterListSequence = parameterInstanceListType.addElement("sequence");		
			// Unlike the event and activity lists, the parameter list may be empty because
			// minOccurs is 0.
			parameterListSequence.addElement("element").
				addAttribute("name", "Parameter").
				addAttribute("type", "tns:ParameterType").
				addAttribute("minOccurs", "0").	
				addAttribute("maxOccurs", "unbounded");
			Element activityInstanceType = schema.addElement("complexType");	
			activityInstanceType.addAttribute("name", "ActivityInstanceType");
			Element activityInstanceSequence = activityInstanceType.addElement("sequence");		
			activityInstanceSequence.addElement("element").
				addAttribute("name", "OID").
				addAttribute("type", "xsd:string");
			activityInstanceSequence.addElement("element").
				addAttribute("name", "Name").
				addAttribute("type", "xsd:string");
			activityInstanceSequence.addElement("element").
				addAttribute("name", "ProcessInstanceOID").
				addAttribute("type", "xsd:string");
			activityInstanceSequence.addElement("element").
				addAttribute("name", "ProcessName").
				addAttribute("type", "xsd:string");
			activityInstanceSequence.addElement("element").
				addAttribute("name", "Description").
				addAttribute("type", "xsd:string");
			activityInstanceSequence.addElement("element").
				addAttribute("name", "Status").
				addAttribute("type", "xsd:string");
			// The timestamps are optional, so an instance that was never ready, activated or
			// completed can omit them.
			activityInstanceSequence.addElement("element").
				addAttribute("name", "ReadySince").
				addAttribute("type", "xsd:dateTime").
				addAttribute("minOccurs", "0");
			activityInstanceSequence.addElement("element").
				addAttribute("name", "ActiveSince").
				addAttribute("type", "xsd:dateTime").
				addAttribute("minOccurs", "0");		
			activityInstanceSequence.addElement("element").
				addAttribute("name", "CompletedAt").
				addAttribute("type", "xsd:dateTime").
				addAttribute("minOccurs", "0");		
			activityInstanceSequence.addElement("element").
				addAttribute("name", "GroupOID").
				addAttribute("type", "xsd:string").
				addAttribute("minOccurs", "0");		
			Element activityInstanceListType = schema.addElement("complexType");	
			activityInstanceListType.addAttribute("name", "ActivityInstanceListType");
			Element activityInstanceListSequence = activityInstanceListType.addElement("sequence");
			// Repeats ActivityInstanceType with the default minimum of one, for the
			// GetActivityInstancesResponse message.
			activityInstanceListSequence.addElement("element").
				addAttribute("name", "ActivityInstance").
				addAttribute("type", "tns:ActivityInstanceType").	
				addAttribute("maxOccurs", "unbounded");
			// Details type: the summary fields of ActivityInstanceType plus Code and an optional
			// InputParameters list. Start, get, resume and complete responses return it.
			Element activityInstanceDetailsType = schema.addElement("complexType");	
			activityInstanceDetailsType.addAttribute("name", "ActivityInstanceDetailsType");
			Element activityInstanceDetailsSequence = activityInstanceDetailsType.addElement("sequence");
			activityInstanceDetailsSequence.addElement("element").
				addAttribute("name", "OID").
				addAttribute("type", "xsd:string");
			activityInstanceDetailsSequence.addElement("element").
				addAttribute("name", "Code").
				addAttribute("type", "xsd:string");				
			activityInstanceDetailsSequence.addElement("element").
				addAttribute("name", "Name").
				addAttribute("type", "xsd:string");
			activityInstanceDetailsSequence.addElement("element").
				addAttribute("name", "ProcessInstanceOID").
				addAttribute("type", "xsd:string");
			activityInstanceDetailsSequence.addElement("element").
				addAttribute("name", "ProcessName").
				addAttribute("type", "xsd:string");
			activityInstanceDetailsSequence.addElement("element").
				addAttribute("name", "Description").
				addAttribute("type", "xsd:string");
			activityInstanceDetailsSequence.addElement("element").
				addAttribute("name", "Status").
				addAttribute("type", "xsd:string");
			activityInstanceDetailsSequence.addElement("element").
				addAttribute("name", "ReadySince").
				addAttribute("type", "xsd:dateTime").
				addAttribute("minOccurs", "0");
			activityInstanceDetailsSequence.addElement("element").
				addAttribute("name", "ActiveSince").
				addAttribute("type", "xsd:dateTime").
				addAttribute("minOccurs", "0");		
			activityInstanceDetailsSequence.addElement("element").
				addAttribute("name", "CompletedAt").
				addAttribute("type", "xsd:dateTime").
				addAttribute("minOccurs", "0");		
			activityInstanceDetailsSequence.addElement("element").
				addAttribute("name", "GroupOID").
				addAttribute("type", "xsd:string").
				addAttribute("minOccurs", "0");		
			activityInstanceDetailsSequence.addElement("element").
				addAttribute("name", "InputParameters").
				addAttribute("type", "tns:ParameterListType").	
				addAttribute("minOccurs", "0");
			// Process-instance details reuse ParameterListType for Parameters and keep ActiveSince
			// and CompletedAt optional; the type has no ReadySince.
			Element processInstanceType = schema.addElement("complexType");	
			processInstanceType.addAttribute("name", "ProcessInstanceDetailsType");
			Element processInstanceSequence = processInstanceType.addElement("sequence");
			processInstanceSequence.addElement("element").
				addAttribute("name", "OID").
				addAttribute("type", "xsd:string");
			processInstanceSequence.addElement("element").
				addAttribute("name", "Code").
				addAttribute("type", "xsd:string");				
			processInstanceSequence.addElement("element").
				addAttribute("name", "Name").
				addAttribute("type", "xsd:string");
			processInstanceSequence.addElement("element").
				addAttribute("name", "Description").
				addAttribute("type", "xsd:string");
			processInstanceSequence.addElement("element").
				addAttribute("name", "Status").
				addAttribute("type", "xsd:string");	
			processInstanceSequence.addElement("element").
				addAttribute("name", "ActiveSince").
				addAttribute("type", "xsd:dateTime").
				addAttribute("minOccurs", "0");		
			processInstanceSequence.addElement("element").
				addAttribute("name", "CompletedAt").
				addAttribute("type", "xsd:dateTime").
				addAttribute("minOccurs", "0");		
			processInstanceSequence.addElement("element").
				addAttribute("name", "Parameters").
				addAttribute("type", "tns:ParameterListType").	
				addAttribute("minOccurs", "0");
		}		
	}
	
	/**
	 * Appends message definitions: the optional authorization header, the always-present abort and
	 * cancel requests, and the server-mode pairs. Then one request per signal, and three messages
	 * per process that has invocable activities. Before adding each model-derived message, it
	 * searches root for a message of that name, so duplicate normalized names produce a single
	 * message.
	 */
	private void addMessages(Element root) {
		root.addComment("MESSAGES");
		if (wsModel.protectSOAP) {			
			Element message = root.addElement("message");
			message.addAttribute("name", "AuthorizationHeader");
			message.addElement("part").
				addAttribute("name", "Authorization").
				addAttribute("element", "tns:Authorization");
		}
		// Abort and cancel requests are written whatever the server mode, matching the two
		// operations always placed on Root_PortType.
		Element abortMessage = root.addElement("message");
		abortMessage.addAttribute("name", "AbortProcessInstanceRequest");
		abortMessage.addElement("part").
			addAttribute("name", "ProcessInstanceOID").
			addAttribute("type", "xsd:string");
		abortMessage.addElement("part").
			addAttribute("name", "Reason").
			addAttribute("type", "xsd:string");
		Element cancelMessage = root.addElement("message");
		cancelMessage.addAttribute("name", "CancelProcessInstanceRequest");
		cancelMessage.addElement("part").
			addAttribute("name", "ProcessInstanceOID").
			addAttribute("type", "xsd:string");		
		// Each pair here is named operation plus Request or Response; addPortTypes refers to them
		// by exactly these names.
		if (bpManager.isServerMode()) {				
			Element authMessageRequest = root.addElement("message");
			authMessageRequest.addAttribute("name", "AuthenticateUserRequest");
			authMessageRequest.addElement("part").
				addAttribute("name", "Username").
				addAttribute("type", "xsd:string");
			authMessageRequest.addElement("part").
				addAttribute("name", "Password").
				addAttribute("type", "xsd:string");			
			Element authMessageResponse = root.addElement("message");
			authMessageResponse.addAttribute("name", "AuthenticateUserResponse");
			authMessageResponse.addElement("part").
				addAttribute("name", "User").
				addAttribute("type", "tns:UserType");
			Element getStartEventsRequest = root.addElement("message").
				addAttribute("name", "GetStartEventsRequest");
			getStartEventsRequest.addElement("part").
				addAttribute("name", "UserOID").
				addAttribute("type", "xsd:string");		
			getStartEventsRequest.addElement("part").
				addAttribute("name", "GroupOID").
				addAttribute("type", "xsd:string");		
			Element getStartEventsResponse = root.addElement("message").
				addAttribute("name", "GetStartEventsResponse");
			getStartEventsResponse.addElement("part").
				addAttribute("name", "StartEvents").
				addAttribute("type", "tns:StartEventListType");
			Element startProcessRequest = root.addElement("message").
				addAttribute("name", "StartProcessRequest");
			startProcessRequest.addElement("part").
				addAttribute("name", "UserOID").
				addAttribute("type", "xsd:string");		
			startProcessRequest.addElement("part").
				addAttribute("name", "GroupOID").
				addAttribute("type", "xsd:string");		
			startProcessRequest.addElement("part").
				addAttribute("name", "StartEvent").
				addAttribute("type", "xsd:string");		
			Element startProcessResponse = root.addElement("message").
				addAttribute("name", "StartProcessResponse");
			startProcessResponse.addElement("part").
				addAttribute("name", "ResultCode").
				addAttribute("type", "xsd:string");		
			startProcessResponse.addElement("part").
				addAttribute("name", "ProcessInstanceOID").
				addAttribute("type", "xsd:string");		
			startProcessResponse.addElement("part").
				addAttribute("name", "ActivityInstance").
				addAttribute("type", "tns:ActivityInstanceDetailsType");
			Element getProcessInstanceRequest = root.addElement("message").
				addAttribute("name", "GetProcessInstanceRequest");
			getProcessInstanceRequest.addElement("part").
				addAttribute("name", "UserOID").
				addAttribute("type", "xsd:string");		
			getProcessInstanceRequest.addElement("part").
				addAttribute("name", "ProcessInstanceOID").
				addAttribute("type", "xsd:string");		
			Element getProcessInstanceResponse = root.addElement("message").
				addAttribute("name", "GetProcessInstanceResponse");
			getProcessInstanceResponse.addElement("part").
				addAttribute("name", "ProcessInstance").
				addAttribute("type", "tns:ProcessInstanceDetailsType");
			Element getActivityInstancesRequest = root.addElement("message").
				addAttribute("name", "GetActivityInstancesRequest");
			getActivityInstancesRequest.addElement("part").
				addAttribute("name", "UserOID").
				addAttribute("type", "xsd:string");		
			getActivityInstancesRequest.addElement("part").
				addAttribute("name", "GroupOID").
				addAttribute("type", "xsd:string");		
			Element getActivityInstancesResponse = root.addElement("message").
				addAttribute("name", "GetActivityInstancesResponse");
			getActivityInstancesResponse.addElement("part").
				addAttribute("name", "ActivityInstances").
				addAttribute("type", "tns:ActivityInstanceListType");
			Element getActivityInstanceRequest = root.addElement("message").
				addAttribute("name", "GetActivityInstanceRequest");
			getActivityInstanceRequest.addElement("part").
				addAttribute("name", "UserOID").
				addAttribute("type", "xsd:string");		
			getActivityInstanceRequest.addElement("part").
				addAttribute("name", "ActivityInstanceOID").
				addAttribute("type", "xsd:string");		
			Element getActivityInstanceResponse = root.addElement("message").
				addAttribute("name", "GetActivityInstanceResponse");
			getActivityInstanceResponse.addElement("part").
				addAttribute("name", "ActivityInstance").
				addAttribute("type", "tns:ActivityInstanceDetailsType");
			Element resumeActivityInstanceRequest = root.addElement("message").
				addAttribute("name", "ResumeActivityInstanceRequest");
			resumeActivityInstanceRequest.addElement("part").
				addAttribute("name", "UserOID").
				addAttribute("type", "xsd:string");		
			resumeActivityInstanceRequest.addElement("part").
				addAttribute("name", "GroupOID").
				addAttribute("type", "xsd:string");		
			resumeActivityInstanceRequest.addElement("part").
				addAttribute("name", "ActivityInstanceOID").
				addAttribute("type", "xsd:string");		
			Element resumeActivityInstanceResponse = root.addElement("message").
				addAttribute("name", "ResumeActivityInstanceResponse");
			resumeActivityInstanceResponse.addElement("part").
				addAttribute("name", "Result").
				addAttribute("type", "xsd:string");		
			resumeActivityInstanceResponse.addElement("part").
				addAttribute("name", "ActivityInstance").
				addAttribute("type", "tns:ActivityInstanceDetailsType");		
			Element completeActivityInstanceRequest = root.addElement("message").
				addAttribute("name", "CompleteActivityInstanceRequest");
			completeActivityInstanceRequest.addElement("part").
				addAttribute("name", "UserOID").
				addAttribute("type", "xsd:string");		
			completeActivityInstanceRequest.addElement("part").
				addAttribute("name", "GroupOID").
				addAttribute("type", "xsd:string");		
			completeActivityInstanceRequest.addElement("part").
				addAttribute("name", "ActivityInstanceOID").
				addAttribute("type", "xsd:string");		
			completeActivityInstanceRequest.addElement("part").
				addAttribute("name", "OutputParameters").
				addAttribute("type", "tns:ParameterListType");		
			Element completeActivityInstanceResponse = root.addElement("message").
				addAttribute("name", "CompleteActivityInstanceResponse");
			completeActivityInstanceResponse.addElement("part").
				addAttribute("name", "Result").
				addAttribute("type", "xsd:string");		
			completeActivityInstanceResponse.addElement("part").
				addAttribute("name", "ActivityInstance").
				addAttribute("type", "tns:ActivityInstanceDetailsType");			
		}
		
		// One request message per signal, named from the normalized signal name plus Request. For
		// example, a signal normalized as Shipped gives ShippedRequest, with one part per signal
		// parameter typed through getXSDType.
		for (Iterator i = bpManager.getBPModel().getSignals().iterator(); i.hasNext();) {
			Signal signal = (Signal)i.next();	
			// String.valueOf turns a null normalized name into the text null instead of throwing.
			String messageName = new StringBuffer(String.valueOf(wsModel.getNormalizedName(signal))).
				append("Request").toString();			
			// local-name() makes the match ignore the namespace of message elements, and the path
			// searches only root's direct children. The search runs against the growing document,
			// so if two signals normalize alike, only the first one's parameters are used.
			if (root.selectSingleNode(new StringBuffer(
					"*[local-name()='message'][@name='").append(messageName).append("']").toString()) == null) {
				Element message = root.addElement("message");
				message.addAttribute("name", messageName);
				for (Iterator j = signal.getParameters().iterator(); j.hasNext();) {
					Signal.SignalParameter parameter = (Signal.SignalParameter)j.next();	
					message.addElement("part").
						addAttribute("name", wsModel.getNormalizedName(parameter)).
						addAttribute("type", getXSDType(parameter.type));
				}
			}
		}	
		// For each process with invocable activities, writes three messages. A process normalized
		// as Order yields OrderStartRequest, OrderResumeRequest and OrderResponse. All three are
		// written even when the process has only start or only catch activities.
		for (Iterator i = processMessages.keySet().iterator(); i.hasNext();) {			
			com.cyderex.units.bpm.model.Process p = 
				(com.cyderex.units.bpm.model.Process)i.next();
			String messageName = new StringBuffer(String.valueOf(wsModel.getNormalizedName(p))).
				append("StartRequest").toString();		
			if (root.selectSingleNode(new StringBuffer(
					"*[local-name()='message'][@name='").append(messageName).append("']").toString()) == null) {
				Element message = root.addElement("message");
				message.addAttribute("name", messageName);			
				// One part per process parameter, in getParameters order, named by the normalized
				// parameter name.
				for (Iterator j = p.getParameters().iterator(); j.hasNext();) {
					Parameter param = (Parameter)j.next();	
					message.addElement("part").
						addAttribute("name", wsModel.getNormalizedName(param)).
						addAttribute("type", getXSDType(param.getType()));
				}
			}
			messageName = new StringBuffer(String.valueOf(wsModel.getNormalizedName(p))).
				append("ResumeRequest").toString();
			if (root.selectSingleNode(new StringBuffer(
					"*[local-name()='message'][@name='").append(messageName).append("']").toString()) == null) {
				Element message = root.addElement("message");
				message.addAttribute("name", messageName);
				// The resume request leads with ProcessInstanceOID to name the running instance.
				// getXSDType("string") gives xsd:string through its fallback.
				message.addElement("part").
					addAttribute("name", "ProcessInstanceOID").
					addAttribute("type", getXSDType("string"));
				for (Iterator j = p.getParameters().iterator(); j.hasNext();) {
					Parameter param = (Parameter)j.next();	
					message.addElement("part").
						addAttribute("name", wsModel.getNormalizedName(param)).
						addAttribute("type", getXSDType(param.getType()));
				}
			}
			messageName = new StringBuffer(String.valueOf(wsModel.getNormalizedName(p))).
				append("Response").toString();						
			if (root.selectSingleNode(new StringBuffer(
					"*[local-name()='message'][@name='").append(messageName).append("']").toString()) == null) {
				Element message = root.addElement("message");
				message.addAttribute("name", messageName);
				// The single part has the same name as the message and is typed xsd:anyType.
				message.addElement("part").
					addAttribute("name", new StringBuffer(String.valueOf(wsModel.getNormalizedName(p))).
							append("Response").toString()).
					addAttribute("type", "xsd:anyType");
			}
		}
	}
	
	/**
	 * Appends Root_PortType with the fixed operations and one operation per signal, then one port
	 * type per process holding its activity operations. Every input and output refers to a message
	 * name by tns: plus the names used in addMessages.
	 */
	private void addPortTypes(Element root) {
		root.addComment("PORT TYPES");
		Element portType = root.addElement("portType");
		portType.addAttribute("name", "Root_PortType");
		Element abortOperation = portType.addElement("operation");
		abortOperation.addAttribute("name", "AbortProcessInstance");
		abortOperation.addElement("input").
			addAttribute("message", "tns:AbortProcessInstanceRequest");
		abortOperation.addElement("output").
			addAttribute("message", "tns:AbortProcessInstanceResponse");
		Element cancelOperation = portType.addElement("operation");
		cancelOperation.addAttribute("name", "CancelProcessInstance");
		cancelOperation.addElement("input").
			addAttribute("message", "tns:CancelProcessInstanceRequest");
		cancelOperation.addElement("output").
			addAttribute("message", "tns:CancelProcessInstanceResponse");
		// Server-mode operations mirror the server-mode message pairs one to one.
		if (bpManager.isServerMode()) {
			Element authUserOperation = portType.addElement("operation");
			authUserOperation.addAttribute("name", "AuthenticateUser");
			authUserOperation.addElement("input").
				addAttribute("message", "tns:AuthenticateUserRequest");
			authUserOperation.addElement("output").
				addAttribute("message", "tns:AuthenticateUserResponse");
			Element getStartEventsOperation = portType.addElement("operation");
			getStartEventsOperation.addAttribute("name", "GetStartEvents");
			getStartEventsOperation.addElement("input").
				addAttribute("message", "tns:GetStartEventsRequest");
			getStartEventsOperation.addElement("output").
				addAttribute("message", "tns:GetStartEventsResponse");
			Element startProcessOperation = portType.addElement("operation");
			startProcessOperation.addAttribute("name", "StartProcess");
			startProcessOperation.addElement("input").
				addAttribute("message", "tns:StartProcessRequest");
			startProcessOperation.addElement("output").
				addAttribute("message", "tns:StartProcessResponse");
			Element getProcessInstanceOperation = portType.addElement("operation");
			getProcessInstanceOperation.addAttribute("name", "GetProcessInstance");
			getProcessInstanceOperation.addElement("input").
				addAttribute("message", "tns:GetProcessInstanceRequest");
			getProcessInstanceOperation.addElement("output").
				addAttribute("message", "tns:GetProcessInstanceResponse");
			Element getActivityInstancesOperation = portType.addElement("operation");
			getActivityInstancesOperation.addAttribute("name", "GetActivityInstances");
			getActivityInstancesOperation.addElement("input").
				addAttribute("message", "tns:GetActivityInstancesRequest");
			getActivityInstancesOperation.addElement("output").
				addAttribute("message", "tns:GetActivityInstancesResponse");
			Element getActivityInstanceOperation = portType.addElement("operation");
			getActivityInstanceOperation.addAttribute("name", "GetActivityInstance");
			getActivityInstanceOperation.addElement("input").
				addAttribute("message", "tns:GetActivityInstanceRequest");
			getActivityInstanceOperation.addElement("output").
				addAttribute("message", "tns:GetActivityInstanceResponse");
			Element resumeActivityInstanceOperation = portType.addElement("operation");
			resumeActivityInstanceOperation.addAttribute("name", "ResumeActivityInstance");
			resumeActivityInstanceOperation.addElement("input").
				addAttribute("message", "tns:ResumeActivityInstanceRequest");
			resumeActivityInstanceOperation.addElement("output").
				addAttribute("message", "tns:ResumeActivityInstanceResponse");
			Element completeActivityInstanceOperation = portType.addElement("operation");
			completeActivityInstanceOperation.addAttribute("name", "CompleteActivityInstance");
			completeActivityInstanceOperation.addElement("input").
				addAttribute("message", "tns:CompleteActivityInstanceRequest");
			completeActivityInstanceOperation.addElement("output").
				addAttribute("message", "tns:CompleteActivityInstanceResponse");
		}
		// Signal operations go on Root_PortType, which portType still refers to here. Each is
		// named after the signal; the input is the signal's Request message and the output is the
		// shared tns:SignalResponse. A name already present is skipped.
		for (Iterator i = bpManager.getBPModel().getSignals().iterator(); i.hasNext();) {
			Signal signal = (Signal)i.next();	
			String opName = wsModel.getNormalizedName(signal);
			if (portType.selectSingleNode(new StringBuffer(
					"*[local-name()='operation'][@name='").append(opName).append("']").toString()) == null) {
				Element op = portType.addElement("operation");
				op.addAttribute("name", opName);
				op.addElement("input").
					addAttribute("message", new StringBuffer("tns:").
						append(wsModel.getNormalizedName(signal)).append("Request").toString());
				op.addElement("output").
					addAttribute("message", "tns:SignalResponse");
			}
		}
		// From here on, portType is reassigned per process. Looking it up on root lets an existing
		// port type of the same name be reused instead of duplicated.
		for (Iterator i = processMessages.keySet().iterator(); i.hasNext();) {
			com.cyderex.units.bpm.model.Process p = 
				(com.cyderex.units.bpm.model.Process)i.next();
			// The _PortType suffix is what the per-process binding's type attribute in addBindings
			// expects.
			String portName = new StringBuffer(String.valueOf(wsModel.getNormalizedName(p))).
				append("_PortType").toString();
			portType = (Element)root.selectSingleNode(new StringBuffer(
					"*[local-name()='portType'][@name='").append(portName).append("']").toString());
			if (portType == null) {
				portType = root.addElement("portType");
				portType.addAttribute("name", portName);
			}
			// One operation per activity, named by the activity's normalized name. For process
			// Order with a start-message activity Submit, this gives operation Submit with input
			// tns:OrderStartRequest and output tns:OrderResponse. If two activities normalize
			// alike, only the first gets an operation.
			for (Iterator j = processMessages.getCollection(p).iterator(); j.hasNext();) {
				Activity a = (Activity)j.next();
				String opName = wsModel.getNormalizedName(a);
				if (portType.selectSingleNode(new StringBuffer(
						"*[local-name()='operation'][@name='").append(opName).append("']").toString()) == null) {
					String messageName = new StringBuffer("tns:").
						append(wsModel.getNormalizedName(p)).toString();
					// These two type names match the lists the constructor collected from; the
					// suffix picks the StartRequest or ResumeRequest message written in
					// addMessages.
					if (a.getType().equals("startmessage")) {
						messageName += "StartRequest";
					} else if (a.getType().equals("catchmessage")) {
						messageName += "ResumeRequest";
					}
					Element op = portType.addElement("operation");
					op.addAttribute("name", opName);
					op.addElement("input").
						addAttribute("message", messageName);
					op.addElement("output").
						addAttribute("message", new StringBuffer("tns:").
							append(wsModel.getNormalizedName(p)).append("Response").toString());
				}
			}
		}
	}
	
	/**
	 * Appends the Root binding over Root_PortType and one binding per process over its port type.
	 * Each gets RPC style, the HTTP transport, and operations with an empty soapAction and literal
	 * bodies from addInputAndOutput. Operation names are taken the same way as in addPortTypes, so
	 * each binding operation has a port-type operation of the same name.
	 */
	private void addBindings(Element root) {
		root.addComment("BINDINGS");
		Element binding = root.addElement("binding");
		binding.addAttribute("name", "Root");
		binding.addAttribute("type", "tns:Root_PortType");
		// RPC style and the transport are set once per binding; operations added later only carry
		// soap:operation.
		binding.addElement(QName.get("soap:binding", SOAP_NS)).
		  addAttribute("style", "rpc").
		  addAttribute("transport", TRANSPORT);
		Element abortOperation = binding.addElement("operation");
		abortOperation.addAttribute("name", "AbortProcessInstance");
		abortOperation.addElement(QName.get("soap:operation", SOAP_NS)).
			addAttribute("soapAction", "");
		addInputAndOutput(abortOperation);
		Element cancelOperation = binding.addElement("operation");
		cancelOperation.addAttribute("name", "CancelProcessInstance");
		cancelOperation.addElement(QName.get("soap:operation", SOAP_NS)).
			addAttribute("soapAction", "");
		addInputAndOutput(cancelOperation);
		if (bpManager.isServerMode()) {
			Element authUserOperation = binding.addElement("operation");
			authUserOperation.addAttribute("name", "AuthenticateUser");
			authUserOperation.addElement(QName.get("soap:operation", SOAP_NS)).
				addAttribute("soapAction", "");
			addInputAndOutput(authUserOperation);
			Element getStartEventsOperation = binding.addElement("operation");
			getStartEventsOperation.addAttribute("name", "GetStartEvents");
			getStartEventsOperation.addElement(QName.get("soap:operation", SOAP_NS)).
				addAttribute("soapAction", "");
			addInputAndOutput(getStartEventsOperation);
			Element startProcessOperation = binding.addElement("operation");
			startProcessOperation.addAttribute("name", "StartProcess");
			startProcessOperation.addElement(QName.get("soap:operation", SOAP_NS)).
				addAttribute("soapAction", "");
			addInputAndOutput(startProcessOperation);
			Element getProcessInstanceOperation = binding.addElement("operation");
			getProcessInstanceOperation.addAttribute("name", "GetProcessInstance");
			getProcessInstanceOperation.addElement(QName.get("soap:operation", SOAP_NS)).
				addAttribute("soapAction", "");
			addInputAndOutput(getProcessInstanceOperation);
			Element getActivityInstancesOperation = binding.addElement("operation");
			getActivityInstancesOperation.addAttribute("name", "GetActivityInstances");
			getActivityInstancesOperation.addElement(QName.get("soap:operation", SOAP_NS)).
				addAttribute("soapAction", "");
			addInputAndOutput(getActivityInstancesOperation);
			Element getActivityInstanceOperation = binding.addElement("operation");
			getActivityInstanceOperation.addAttribute("name", "GetActivityInstance");
			getActivityInstanceOperation.addElement(QName.get("soap:operation", SOAP_NS)).
				addAttribute("soapAction", "");
			addInputAndOutput(getActivityInstanceOperation);
			Element resumeActivityInstanceOperation = binding.addElement("operation");
			resumeActivityInstanceOperation.addAttribute("name", "ResumeActivityInstance");
			resumeActivityInstanceOperation.addElement(QName.get("soap:operation", SOAP_NS)).
				addAttribute("soapAction", "");
			addInputAndOutput(resumeActivityInstanceOperation);
			Element completeActivityInstanceOperation = binding.addElement("operation");
			completeActivityInstanceOperation.addAttribute("name", "CompleteActivityInstance");
			completeActivityInstanceOperation.addElement(QName.get("soap:operation", SOAP_NS)).
				addAttribute("soapAction", "");
			addInputAndOutput(completeActivityInstanceOperation);
		}
		// Signal operations on the Root binding, skipped by name when already present, just as in
		// addPortTypes.
		for (Iterator i = bpManager.getBPModel().getSignals().iterator(); i.hasNext();) {
			Signal signal = (Signal)i.next();	
			String bindingName = wsModel.getNormalizedName(signal);
			if (binding.selectSingleNode(new StringBuffer(
					"*[local-name()='operation'][@name='").append(bindingName).append("']").toString()) == null) {
				Element op = binding.addElement("operation");
				op.addAttribute("name", bindingName);
				op.addElement(QName.get("soap:operation", SOAP_NS)).
					addAttribute("soapAction", "");
				addInputAndOutput(op);
			}
		}
		// Each per-process binding is named by the bare normalized process name, with its type
		// pointing at that process's _PortType. addServices refers to it as tns: plus that same
		// name.
		for (Iterator i = processMessages.keySet().iterator(); i.hasNext();) {
			com.cyderex.units.bpm.model.Process p = 
				(com.cyderex.units.bpm.model.Process)i.next();
			String bindingName = wsModel.getNormalizedName(p);
			binding = (Element)root.selectSingleNode(new StringBuffer(
					"*[local-name()='binding'][@name='").append(bindingName).append("']").toString());
			// soap:binding is added only when the binding is created, so a reused binding is not
			// given a second one.
			if (binding == null) {
				binding = root.addElement("binding");
				binding.addAttribute("name", bindingName);
				binding.addAttribute("type", new StringBuffer("tns:").
						append(wsModel.getNormalizedName(p)).append("_PortType").toString());
				binding.addElement(QName.get("soap:binding", SOAP_NS)).
				  addAttribute("style", "rpc").
				  addAttribute("transport", TRANSPORT);
			}
			// Same order and duplicate rule as the port-type loop, keeping binding and port-type
			// operations paired.
			for (Iterator j = processMessages.getCollection(p).iterator(); j.hasNext();) {
				Activity a = (Activity)j.next();
				String opName = wsModel.getNormalizedName(a);
				if (binding.selectSingleNode(new StringBuffer(
						"*[local-name()='operation'][@name='").append(opName).append("']").toString()) == null) {
					Element op = binding.addElement("operation");
					op.addAttribute("name", opName);
					op.addElement(QName.get("soap:operation", SOAP_NS)).
						addAttribute("soapAction", "");
					addInputAndOutput(op);
				}
			}
		}
	}
	
	/**
	 * Adds the input and output to a binding operation. The input has a literal soap:body in
	 * TARGET_NS. With protectSOAP, a soap:header first references the Authorization part of the
	 * AuthorizationHeader message, which addMessages creates under the same flag. The output body
	 * sets only the namespace, with no use attribute.
	 */
	private void addInputAndOutput(Element operation) {
		Element input = operation.addElement("input");
		if (wsModel.protectSOAP) {
			input.addElement(QName.get("soap:header", SOAP_NS)).
				addAttribute("use", "literal").
				addAttribute("message", "tns:AuthorizationHeader").
				addAttribute("part", "Authorization");
		}
		input.addElement(QName.get("soap:body", SOAP_NS)).
			addAttribute("use", "literal").
			addAttribute("namespace", TARGET_NS);
		operation.addElement("output").addElement(QName.get("soap:body", SOAP_NS)).
			addAttribute("namespace", TARGET_NS);
	}
	
	/**
	 * Appends the single service bpws. Root_Port binds tns:Root at the base URI plus /SOAP. Each
	 * process with invocable activities gets its own port, at a path ending in the normalized
	 * process name.
	 */
	private void addServices(Element root, String baseURI) {
		root.addComment("SERVICES");
		Element service = root.addElement("service");
		service.addAttribute("name", "bpws");
		Element port = service.addElement("port");
		port.addAttribute("binding", "tns:Root");
		port.addAttribute("name", "Root_Port");
		port.addElement(QName.get("soap:address", SOAP_NS)).
			addAttribute("location", new StringBuffer(baseURI).append("/SOAP").toString());
		// For process Order this adds port Order_Port with binding tns:Order and location base URI
		// plus /SOAP/Order. Processes follow the map's unordered key order.
		for (Iterator i = processMessages.keySet().iterator(); i.hasNext();) {
			com.cyderex.units.bpm.model.Process p = 
				(com.cyderex.units.bpm.model.Process)i.next();
			String processName = wsModel.getNormalizedName(p);
			String portName = new StringBuffer(String.valueOf(processName)).append("_Port").toString();
			// A port whose name already exists in the service is skipped, so processes sharing a
			// normalized name get one port.
			if (service.selectSingleNode(new StringBuffer(
					"*[local-name()='port'][@name='").append(portName).append("']").toString()) == null) {
				port = service.addElement("port");
				port.addAttribute("binding", new StringBuffer("tns:").
						append(wsModel.getNormalizedName(p)).toString());
				port.addAttribute("name", portName);
				port.addElement(QName.get("soap:address", SOAP_NS)).
					addAttribute("location", 
							new StringBuffer(baseURI).append("/SOAP/").append(processName).toString());
			}
		}
	}
	
}
