package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormBean;
import com.cyderex.rtx.RTXFormUnitField;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.core.BeanHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * Stand-in for the runtime host's validation support of a form unit: which units of the form
 * the page showed (the form context lists the units it hid under "com.cyderex.rtx.HIDDEN_UNITS";
 * a hidden unit's fields are hidden), and the validation of the unit's fields in a submitted
 * form bean. The rules of a field are the units that the ValidationRule ref="ruleId" children of
 * the field's element in the unit's descriptor name, in order.
 */
public class ValidationSupport {

	private final RTXFormUnitService unitService;

	public ValidationSupport(RTXFormUnitService unitService) {
		this.unitService = unitService;
	}

	public boolean isUnitVisible(String unitId, Map formContext) {
		Collection hidden = (Collection) formContext.get("com.cyderex.rtx.HIDDEN_UNITS");
		return hidden == null || !hidden.contains(unitId);
	}

	public boolean isFieldVisible(String fieldId, Map formContext) {
		return isUnitVisible(unitService.getId(), formContext);
	}

	/**
	 * Validates the visible fields of the form bean: each field goes through its rules until one
	 * says SKIP. A field of rows (one with an indexed list property, the form bean's list of rows)
	 * is validated in each row, as "list[i].value(fieldId)". A value that a rule changes goes back
	 * to the form bean. Returns the form, whose fields hold the errors.
	 */
	public RTXForm validate(RTXFormBean formBean) throws RTXException {
		RTXForm form = new RTXForm(formBean.getFormContext());
		List checks = new ArrayList();
		for (Iterator iter = unitService.getFields().iterator(); iter.hasNext();) {
			RTXFormUnitField field = (RTXFormUnitField) iter.next();
			if (!isFieldVisible(field.getId(), formBean.getFormContext())) {
				continue;
			}
			List rules = getRules(field.getId());
			String list = field.getIndexedListProperty();
			Object[] rows = list == null ? new Object[] { formBean } : BeanHelper.asObjectArray(formBean.get(list));
			for (int i = 0; i < rows.length; i++) {
				String property = list == null ? field.getId() : "value(" + field.getId() + ")";
				Object value = BeanHelper.getBeanProperty(rows[i], property, unitService);
				RTXField rtxField = new RTXField(list == null ? property : list + "[" + i + "]." + property,
						BeanHelper.asString(value), value, form);
				checks.add(new Object[] { rtxField, rules, rows[i], property });
			}
		}
		for (Iterator iter = checks.iterator(); iter.hasNext();) {
			Object[] check = (Object[]) iter.next();
			RTXField field = (RTXField) check[0];
			Object value = field.getValue();
			for (Iterator rules = ((List) check[1]).iterator(); rules.hasNext();) {
				if (((AbstractFieldValidationRuleService) rules.next()).validate(field) == NextValidationPolicy.SKIP) {
					break;
				}
			}
			if (field.getValue() != value) {
				BeanHelper.setBeanProperty(check[2], (String) check[3], field.getValue(), unitService);
			}
		}
		return form;
	}

	private List getRules(String fieldId) {
		List rules = new ArrayList();
		Element descr = unitService.getManager().getDescriptor(unitService.getId());
		for (Iterator iter = descr.selectNodes(".//*[@id='" + fieldId + "']/ValidationRule").iterator(); iter.hasNext();) {
			rules.add(unitService.getManager().getService(((Element) iter.next()).attributeValue("ref")));
		}
		return rules;
	}

	/** Nothing to release: the rules are services of the manager. */
	public void dispose() {
	}
}
