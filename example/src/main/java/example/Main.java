package example;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXContentUnitService;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.SessionBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.ws.WebServicesModel.OperationModel;
import com.cyderex.rtx.validation.AbstractFieldValidationRuleService;
import com.cyderex.rtx.validation.NextValidationPolicy;
import com.cyderex.rtx.validation.RTXField;
import com.cyderex.rtx.validation.RTXForm;
import com.cyderex.rtx.validation.ValidationError;
import com.cyderex.units.content.rtx.DateBean;
import com.cyderex.units.bpm.core.BPManager;
import com.cyderex.units.bpm.el.ELFunctions;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.BPMElement;
import com.cyderex.units.bpm.model.FlowConnector;
import com.cyderex.units.bpm.model.Lane;
import com.cyderex.units.bpm.model.Process;
import com.cyderex.units.bpm.services.ProcessDiagramUnitService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.beanutils.PropertyUtils;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Node;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import org.hibernate.Session;

/**
 * Runs units of an application folder as the runtime host would. Usage:
 * APP_FOLDER STEP [-- STEP ...], where a STEP is a unit id followed by name=value inputs (a
 * repeated name gives an array, a value @path gives the uploaded file at path). An operation
 * unit runs the operation chain that starts at it; "unit/" computes a content unit's bean for a
 * page, "unit/name" one of its output parameters; "unit/form" shows a form unit's form and
 * "unit/submit" submits it (see Forms); the process engine "_bpm" shows its model, the status of
 * its metadata and the metadata's rows, "_bpm/names" the names of a task (task.oid) that its EL
 * functions give. The steps are the requests of one session:
 * they share its context, and each carries on the link-preserved parameters of the one before.
 * A unit that starts a web-service operation of the application answers a request for it: the
 * input wsInputDocument=@file is the request's body. While the steps run, the application's web
 * services are also answered over HTTP on loopback at the port of the setting ws.port. The step
 * "sleep N" waits N seconds (e.g. for a scheduled job to run); when the run ends, the manager
 * stops its auto-load services and the job manager's scheduler.
 */
public class Main {

	/** What a validation step gives: the rule's outcome and the validated field. */
	public static class Validation {
		public final NextValidationPolicy policy;

		public final RTXField field;

		Validation(NextValidationPolicy policy, RTXField field) {
			this.policy = policy;
			this.field = field;
		}
	}

	/**
	 * What an operation step gives: the units passed ("unitId: resultCode"), the last result and
	 * the context the chain ran on.
	 */
	public static class Chain {
		public final List trace = new ArrayList();

		public Object result;

		public Map context;
	}

	/** The context entries by which a chain asks the host for a page or the session's end. */
	private static final String[] SHOWN = { "link", "INVALIDATE_SESSION", "RENEW_SESSION", "CLEAR_SESSION" };

	private static final String LINK_PARAMETERS = "example.LINK_PARAMETERS";

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: APP_FOLDER UNIT_ID [name=value ...] [-- UNIT_ID [name=value ...] ...]");
			System.exit(2);
		}
		RTXManager mgr = new RTXManager(args[0]);
		Map session = ContextFactory.createNewSessionContext();
		HttpServer server = serveWebServices(mgr);
		List step = new ArrayList();
		try {
			for (int i = 1; i <= args.length; i++) {
				if (i == args.length || "--".equals(args[i])) {
					String[] stepArgs = (String[]) step.toArray(new String[step.size()]);
					System.out.println("== " + ArrayUtils.toString(stepArgs));
					print(mgr, step(mgr, session, stepArgs));
					if (session.get("UserCtxParam") != null) {
						System.out.println("session: UserCtxParam=" + session.get("UserCtxParam") + ", GroupCtxParam="
								+ session.get("GroupCtxParam"));
					}
					step.clear();
				} else {
					step.add(args[i]);
				}
			}
		} finally {
			if (server != null) {
				server.stop(0);
			}
			mgr.stop();
		}
	}

	/** Answers the application's web services on loopback during the run, at the port of the setting ws.port. */
	private static HttpServer serveWebServices(RTXManager mgr) {
		String port = mgr.getConfiguration().getStringProperty("ws.port");
		try {
			return port == null ? null : WebServices.serve(mgr, Integer.parseInt(port));
		} catch (IOException e) {
			System.err.println("Not answering the web services at port " + port + ": " + e);
			return null;
		}
	}

	/** Runs one step (a unit id and its name=value inputs) and returns what the unit gave. */
	public static Object step(RTXManager mgr, Map session, String[] stepArgs) throws Exception {
		if ("sleep".equals(stepArgs[0])) {
			Thread.sleep(1000L * Integer.parseInt(stepArgs[1]));
			return "slept " + stepArgs[1] + " s";
		}
		Map inputs = parseInputs(mgr, (String[]) ArrayUtils.subarray(stepArgs, 1, stepArgs.length));
		String unitId = StringUtils.substringBefore(stepArgs[0], "/");
		Object unit = mgr.getService(unitId);
		if (unit == null) {
			throw new IllegalArgumentException("No descriptor for " + unitId);
		}
		Map linkParameters = (Map) session.get(LINK_PARAMETERS);
		if (linkParameters != null) {
			for (Iterator iter = linkParameters.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				if (!inputs.containsKey(entry.getKey())) {
					inputs.put(entry.getKey(), entry.getValue());
				}
			}
		}
		try {
			return run(mgr, session, unit, stepArgs[0], inputs);
		} finally {
			linkParameters = new HashMap();
			for (Iterator iter = mgr.getModelService().getLinkPreservedParameters().iterator(); iter.hasNext();) {
				Object name = iter.next();
				if (inputs.get(name) != null) {
					linkParameters.put(name, inputs.get(name));
				}
			}
			session.put(LINK_PARAMETERS, linkParameters);
			SessionBean.requestEnded(session);
		}
	}

	private static Object run(RTXManager mgr, Map session, Object unit, String id, Map inputs) throws Exception {
		if (unit instanceof AbstractFieldValidationRuleService) {
			return validate((AbstractFieldValidationRuleService) unit, inputs);
		}
		OperationModel operation = WebServices.getOperation(mgr, id);
		if (operation != null) {
			return WebServices.answer(mgr, session, operation, toRequest(operation, inputs));
		}
		if (unit instanceof RTXFormUnitService && (id.endsWith("/form") || id.endsWith("/submit"))) {
			return Forms.run(mgr, session, (RTXFormUnitService) unit, id, inputs);
		}
		if (unit instanceof BPManager && id.endsWith("/names")) {
			return names(mgr, session, inputs);
		}
		if (unit instanceof ProcessDiagramUnitService) {
			// the diagram unit keeps its image in the HTTP session of the step's request
			MockHttpServletRequest request = Forms.request(inputs);
			inputs.put("HTTP_SERVLET_REQUEST", request);
			ThreadLocalContext.setValue("com.cyderex.rtx.SESSION_ID", request.getSession().getId());
		}
		if (id.indexOf('/') >= 0) {
			String name = StringUtils.substringAfter(id, "/");
			RTXContentUnitService content = (RTXContentUnitService) unit;
			return name.length() == 0 ? content.execute(inputs, session)
					: content.computeParameterValue(name, inputs, session);
		}
		if (unit instanceof RTXOperationUnitService) {
			Chain chain = new Chain();
			chain.context = inputs;
			chain.result = mgr.executeChain(id, inputs, session, chain.trace);
			return chain;
		}
		if (unit instanceof RTXContentUnitService) {
			return ((RTXContentUnitService) unit).execute(inputs, session);
		}
		if (unit instanceof BPManager) {
			return engine((BPManager) unit);
		}
		throw new IllegalArgumentException("Not a unit the example runs: " + unit.getClass().getName());
	}

	/** The rows of the engine's metadata that an engine step shows: entity, then the attributes shown. */
	private static final String[][] ENGINE_ROWS = { { "Process", "processName", "processVersion" },
			{ "ActivityType", "activityTypeName", "activityTypeType", "activityTypeExecution" },
			{ "ParameterType", "parameterTypeName", "parameterTypeType" },
			{ "SequenceFlow", "sequenceFlowLabel", "sequenceFlowCondition" }, { "Group", "groupName" },
			{ "Module", "moduleID", "moduleName" }, { "User", "userName" } };

	/** What an engine step gives: the process model it loaded, the status of its metadata and its rows. */
	private static String engine(BPManager bpm) throws Exception {
		StringBuffer buf = new StringBuffer();
		for (Iterator iter = bpm.getBPModel().getProcesses().iterator(); iter.hasNext();) {
			Process process = (Process) iter.next();
			buf.append("process ").append(process).append(" parameters ").append(process.getParameters()).append('\n');
			for (Iterator lanes = process.getLanes().iterator(); lanes.hasNext();) {
				Lane lane = (Lane) lanes.next();
				buf.append("  lane ").append(lane).append(" roles ").append(lane.getRoles()).append('\n');
				for (Iterator acts = lane.getActivities().iterator(); acts.hasNext();) {
					Activity activity = (Activity) acts.next();
					buf.append("    ").append(activity).append(activity.getTriggers().isEmpty() ? "" : " triggers " + activity.getTriggers());
					for (Iterator fcs = activity.getOutgoingFlowConnectors().iterator(); fcs.hasNext();) {
						FlowConnector fc = (FlowConnector) fcs.next();
						buf.append(" -> ").append(fc.getTarget().getId()).append(fc.getCondition() == null ? "" : " [" + fc.getCondition() + "]");
					}
					buf.append('\n');
				}
			}
		}
		buf.append("signals ").append(bpm.getBPModel().getSignals()).append('\n');
		buf.append("metadata: ").append(bpm.verifyMetadata(ContextFactory.createNewLocalContext())).append('\n');
		Session session = bpm.getHibernateService().openSession();
		try {
			for (int i = 0; i < ENGINE_ROWS.length; i++) {
				buf.append(ENGINE_ROWS[i][0]).append(':');
				String name = bpm.getManager().getModelService().getEntityClassName(ENGINE_ROWS[i][0]);
				for (Iterator rows = session.createQuery("from " + name + " x order by x.oid").list().iterator(); rows.hasNext();) {
					Object row = rows.next();
					for (int j = 1; j < ENGINE_ROWS[i].length; j++) {
						buf.append(j == 1 ? " " : "/").append(BeanHelper.getBeanProperty(row,
								bpm.getManager().getModelService().getAttributeFieldName(ENGINE_ROWS[i][j]), bpm));
					}
					buf.append(rows.hasNext() ? "," : "");
				}
				buf.append('\n');
			}
		} finally {
			session.close();
		}
		return buf.toString();
	}

	/**
	 * What a step "_bpm/names" gives: the names that the process engine's EL functions give on a
	 * page whose context is the step's inputs (its task, task.oid) in the session.
	 */
	private static Map names(RTXManager mgr, Map session, Map inputs) throws Exception {
		MockServletContext servletContext = new MockServletContext();
		servletContext.setAttribute("com.cyderex.struts.RTX", mgr);
		MockPageContext page = new MockPageContext(servletContext);
		page.setAttribute("com.cyderex.struts.PAGE_CONTEXT", inputs);
		page.setAttribute("com.cyderex.struts.SESSION_CONTEXT", session);
		Object task = inputs.get("task.oid");
		Map names = new LinkedHashMap();
		names.put("group", ELFunctions.groupName("(no group)", page));
		names.put("page", ELFunctions.pageName(page));
		names.put("activity", ELFunctions.activityName(task, null, page));
		names.put("process", ELFunctions.processName(task, null, false, page));
		names.put("previous", task == null ? null : ELFunctions.previousActivityName(page));
		return names;
	}

	/**
	 * A request for a web-service operation: the input wsInputDocument (a file) is its body (POST;
	 * GET without it), every other input a request parameter.
	 */
	private static MockHttpServletRequest toRequest(OperationModel operation, Map inputs) throws IOException {
		Object body = inputs.remove("wsInputDocument");
		MockHttpServletRequest request = new MockHttpServletRequest(body == null ? "GET" : "POST", "/" + operation.name);
		for (Iterator iter = inputs.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			request.addParameter((String) entry.getKey(), BeanHelper.asStringArray(entry.getValue()));
		}
		if (body instanceof UploadedFile) {
			UploadedFile file = (UploadedFile) body;
			request.setContent(file.getFileData());
			request.setContentType(operation.port != null ? "text/xml" : file.getFileName().endsWith(".json")
					? "application/json" : "application/xml");
		}
		return request;
	}

	/**
	 * Builds a form from the inputs as the host's form would: the field under validation is the
	 * input "value", every other input is another field of the form (a companion field); the
	 * inputs are also the parameters of its request.
	 */
	private static Validation validate(AbstractFieldValidationRuleService rule, Map inputs) throws Exception {
		RTXForm form = new RTXForm();
		form.getFormContext().put("HTTP_SERVLET_REQUEST", Forms.request(inputs));
		for (Iterator iter = inputs.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			Object value = entry.getValue();
			new RTXField((String) entry.getKey(), value == null ? null : value.toString(), value, form);
		}
		RTXField field = (RTXField) form.getElementById("value");
		if (field == null) {
			field = new RTXField("value", null, null, form);
		}
		return new Validation(rule.validate(field), field);
	}

	private static Map parseInputs(RTXManager mgr, String[] inputs) {
		Map values = new LinkedHashMap();
		for (int i = 0; i < inputs.length; i++) {
			int eq = inputs[i].indexOf('=');
			if (eq < 0) {
				throw new IllegalArgumentException("Not a name=value input: " + inputs[i]);
			}
			String name = inputs[i].substring(0, eq);
			Object value = inputs[i].substring(eq + 1);
			if (((String) value).startsWith("@")) {
				value = new UploadedFile(new File(((String) value).substring(1)));
			}
			Object old = values.get(name);
			if (old == null) {
				values.put(name, value);
			} else {
				values.put(name, old instanceof Object[] ? ArrayUtils.add((Object[]) old, value) : new Object[] { old, value });
			}
		}
		return values;
	}

	private static void print(RTXManager mgr, Object result) {
		if (result instanceof Validation) {
			Validation validation = (Validation) result;
			System.out.println("outcome: " + validation.policy);
			System.out.println("value: " + validation.field.getValue());
			for (Iterator iter = validation.field.getErrors().iterator(); iter.hasNext();) {
				ValidationError error = (ValidationError) iter.next();
				System.out.println("error: " + error.getKey() + " " + error.getArgs() + " \""
						+ mgr.getLocalizationService().getMessage(error.getKey(), error.getArgs()) + "\"");
			}
		} else if (result instanceof WebServices.Answer) {
			WebServices.Answer answer = (WebServices.Answer) result;
			for (Iterator iter = answer.trace.iterator(); iter.hasNext();) {
				System.out.println("-> " + iter.next());
			}
			System.out.println("status: " + answer.status + " (" + answer.contentType + ")" + (answer.headers.isEmpty() ? "" : " " + answer.headers));
			System.out.println(answer.body);
		} else if (result instanceof Forms.Form) {
			Forms.print(mgr, (Forms.Form) result);
		} else if (result instanceof Chain) {
			for (Iterator iter = ((Chain) result).trace.iterator(); iter.hasNext();) {
				System.out.println("-> " + iter.next());
			}
			System.out.println("result: " + describe(((Chain) result).result));
			Map shown = new TreeMap(((Chain) result).context);
			shown.keySet().retainAll(Arrays.asList(SHOWN));
			if (!shown.isEmpty()) {
				System.out.println("context: " + shown);
			}
		} else {
			System.out.println(describe(result));
		}
	}

	/**
	 * A readable form of a result: a bean's properties (an entity's values, without its roles), a
	 * map's entries, an array's elements, an event calendar's days as a month grid, a BLOB's file, a
 * process model's element by its name and id.
	 */
	static String describe(Object value) {
		if (value instanceof Object[] || value instanceof Collection) {
			List items = new ArrayList();
			for (Iterator iter = Arrays.asList(BeanHelper.asObjectArray(value)).iterator(); iter.hasNext();) {
				items.add(describe(iter.next()));
			}
			return items.toString();
		}
		if (value instanceof Node) {
			return ((Node) value).asXML();
		}
		if (value instanceof Calendar) {
			return new java.sql.Date(((Calendar) value).getTimeInMillis()).toString();
		}
		if (value != null && value.getClass().isArray()) {
			return ArrayUtils.toString(value);
		}
		boolean plain = value == null || value.getClass().getName().startsWith("java.");
		if (plain && !(value instanceof Map) || value instanceof RTXBLOBData || value instanceof JsonNode || value instanceof Throwable
				|| value instanceof BPMElement) {
			return String.valueOf(value);
		}
		Map properties;
		try {
			properties = value instanceof Map ? (Map) value : PropertyUtils.describe(value);
			if (value instanceof Map && MethodUtils.getAccessibleMethod(value.getClass(), "getMap", new Class[0]) != null) {
				properties = new HashMap(properties);
				properties.put("map", MethodUtils.invokeExactMethod(value, "getMap", null));
			}
		} catch (Exception e) {
			return String.valueOf(value);
		}
		properties = plain ? new LinkedHashMap(properties) : new TreeMap(properties);
		properties.remove("class");
		if (properties.isEmpty() && !(value instanceof Map)) {
			return String.valueOf(value);
		}
		Object days = properties.get("date") instanceof DateBean[] ? properties.remove("date") : null;
		boolean entity = !(value instanceof Map) && !value.getClass().getName().startsWith("com.cyderex.");
		for (Iterator iter = properties.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			Object property = entry.getValue();
			if (entity && (property instanceof Collection || property != null && !property.getClass().getName().startsWith("java."))) {
				iter.remove();
			} else {
				entry.setValue(describe(property));
			}
		}
		return (plain ? "" : value.getClass().getSimpleName()) + properties
				+ (days == null ? "" : grid((DateBean[]) days));
	}

	/** The days of a month, a week a line from Sunday: "*" marks a day with rows, whose rows follow. */
	private static String grid(DateBean[] days) {
		StringBuffer grid = new StringBuffer();
		StringBuffer rows = new StringBuffer();
		Calendar calendar = Calendar.getInstance();
		for (int i = 0; i < days.length; i++) {
			calendar.setTime(days[i].getDate());
			int weekday = calendar.get(Calendar.DAY_OF_WEEK);
			if (i == 0 || weekday == Calendar.SUNDAY) {
				grid.append('\n').append(StringUtils.repeat("    ", i == 0 ? weekday - 1 : 0));
			}
			grid.append(StringUtils.leftPad((i + 1) + (days[i].getDataSize() > 0 ? "*" : " "), 4));
			if (days[i].getDataSize() > 0) {
				rows.append('\n').append(days[i].getDate()).append(": ").append(describe(days[i].getData()));
			}
		}
		return grid.append(rows).toString();
	}
}
