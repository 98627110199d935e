package example;

import com.cyderex.rtx.RTXContentUnitService;
import com.cyderex.rtx.RTXFormBean;
import com.cyderex.rtx.RTXFormUnitField;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.RTXLinkService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.validation.RTXField;
import com.cyderex.rtx.validation.ValidationError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.struts.upload.FormFile;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The page of a form unit, as the host shows and submits it; its form bean lives in the session.
 * "unit/form" shows the form: the unit fills the form bean (all of its fields on the first show,
 * later those that the inputs name) and localizes it. "unit/submit" submits it: the inputs are
 * the request's parameters, which the unit puts into the form bean; its fields are validated,
 * and when no rule fails, the unit's success link is followed with the field values it names.
 */
public class Forms {

	/** What a form step gives: the form bean and, after a submit, the errors or the field values and what followed. */
	public static class Form {
		public final RTXFormBean bean;

		/** The fields with errors. */
		public final List errors = new ArrayList();

		public Map values;

		public Map passed;

		public Main.Chain chain;

		Form(RTXFormBean bean) {
			this.bean = bean;
		}
	}

	static Form run(RTXManager mgr, Map session, RTXFormUnitService unit, String id, Map inputs) throws Exception {
		String unitId = unit.getId();
		RTXFormBean bean = (RTXFormBean) session.get("example.FORM_BEAN." + unitId);
		Map page = new HashMap(inputs);
		if (bean == null) {
			bean = new RTXFormBean();
			session.put("example.FORM_BEAN." + unitId, bean);
			page.put(unitId + ".refresh-form-all", Boolean.TRUE);
		}
		bean.getFormContext().put("com.cyderex.rtx.PAGE", unitId);
		bean.getFormContext().put("com.cyderex.struts.SESSION_CONTEXT", session);
		bean.getFormContext().put("HTTP_SERVLET_REQUEST", request(inputs));
		Form form = new Form(bean);
		if (id.endsWith("/form")) {
			page.put(unitId + ".refresh-form", new HashSet(inputs.keySet()));
			page.put("com.cyderex.rtx.PAGE_FORM_BEAN", bean);
			page.put("com.cyderex.rtx.PAGE", unitId);
			((RTXContentUnitService) unit).execute(page, session);
			unit.localizeFields(bean, mgr.getLocalizationService().getLocale(null, page, session), page);
			return form;
		}
		String linkId = mgr.getOperationContextService(unitId).getPrimaryOutgoingLink("success");
		unit.populateFields(bean, new HashMap(inputs), linkId);
		for (Iterator iter = unit.getValidationSupport().validate(bean).getFields().iterator(); iter.hasNext();) {
			RTXField field = (RTXField) iter.next();
			if (!field.getErrors().isEmpty()) {
				form.errors.add(field);
			}
		}
		if (!form.errors.isEmpty()) {
			return form;
		}
		form.values = new LinkedHashMap();
		for (Iterator iter = unit.getFields().iterator(); iter.hasNext();) {
			String fieldId = ((RTXFormUnitField) iter.next()).getId();
			if (unit.getFieldById(fieldId) != null) {
				form.values.put(fieldId, unit.getFieldValue(bean, fieldId));
			}
		}
		if (linkId != null) {
			RTXLinkService link = mgr.getLinkService(linkId);
			form.chain = new Main.Chain();
			form.chain.context = new HashMap();
			link.passParameters(bean, form.chain.context, unit);
			form.passed = new TreeMap(form.chain.context);
			String target = link.getLinkInfo().getTargetId();
			form.chain.result = mgr.executeChain(target, form.chain.context, session, form.chain.trace);
			Object next = mgr.getService(target);
			if (next instanceof RTXContentUnitService && !(next instanceof RTXOperationUnitService)) {
				form.chain.result = ((RTXContentUnitService) next).execute(form.chain.context, session);
			}
		}
		return form;
	}

	/** The HTTP request of a step: its inputs (but files) as parameters. */
	static MockHttpServletRequest request(Map inputs) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/");
		for (Iterator iter = inputs.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			if (!(BeanHelper.asObject(entry.getValue()) instanceof FormFile)) {
				request.addParameter((String) entry.getKey(), BeanHelper.asStringArray(entry.getValue()));
			}
		}
		return request;
	}

	static void print(RTXManager mgr, Form form) {
		if (form.values == null) {
			System.out.println("form: " + Main.describe(form.bean));
		}
		for (Iterator iter = form.errors.iterator(); iter.hasNext();) {
			RTXField field = (RTXField) iter.next();
			for (Iterator i = field.getErrors().iterator(); i.hasNext();) {
				ValidationError error = (ValidationError) i.next();
				System.out.println("error: " + field.getName() + " " + error.getKey() + " " + error.getArgs() + " \""
						+ mgr.getLocalizationService().getMessage(error.getKey(), error.getArgs()) + "\"");
			}
		}
		if (form.values != null) {
			System.out.println("values: " + Main.describe(form.values));
		}
		if (form.chain != null) {
			System.out.println("passed: " + Main.describe(form.passed));
			for (Iterator iter = form.chain.trace.iterator(); iter.hasNext();) {
				System.out.println("-> " + iter.next());
			}
			System.out.println("result: " + Main.describe(form.chain.result));
		}
	}
}
