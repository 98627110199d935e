/*
 * Builds display strings for process instances, activity instances and notification messages by
 * localizing a template and replacing each ${name} wildcard with a value. The two naming methods
 * return a stored instance name when there is one. Otherwise they take a default template from the
 * process or activity type, falling back to its plain name. computeMessage applies the same
 * substitution to any message. Reserved wildcards map to names and identifiers of the process or
 * activity, and any other wildcard is looked up as a process parameter, or a parameter's
 * business-object property, through the ParametersHandler of the shared ExecutionContext.
 */
package com.cyderex.units.bpm.core.handlers;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.localization.I18NUtils;
import com.cyderex.units.bpm.model.BusinessObject;
import com.cyderex.units.bpm.model.Parameter;
import com.cyderex.units.bpm.model.Process;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class MessageResolver extends BPHelper {

	/**
	 * Matches a whole wildcard such as ${amount}: a dollar, an opening brace, one or more
	 * non-brace characters and a closing brace, so ${} is never matched.
	 */
	private final static Pattern WILDCARD_MATCHER = Pattern.compile("\\$\\{[^\\}]+\\}");

	/**
	 * Localized and used as the replacement whenever a wildcard resolves to null or an empty
	 * string.
	 */
	private final static String NULL_VALUE = "N/D";

	/**
	 * Reserved wildcard names, each tested before the parameter lookup in the methods that check
	 * for it, so a parameter with such a name is not reached there.
	 */
	private final static String PROCESS_NAME = "processName";

	private final static String PROCESS_ID = "processId";

	private final static String ACTIVITY_NAME = "activityName";

	private final static String ACTIVITY_ID = "activityId";

	private final static String PROCESS_INSTANCE_NAME = "processInstanceName";

	private final static String ACTIVITY_INSTANCE_NAME = "activityInstanceName";

	/**
	 * Only computeMessage resolves this wildcard, through URLs.getControlViewURL with the caller's
	 * local context.
	 */
	private final static String CONTROL_VIEW_URL = "controlViewURL";

	/**
	 * Shared context that supplies the ParametersHandler used for non-reserved wildcards.
	 */
	private final ExecutionContext executionCtx;

	protected MessageResolver(ExecutionContext executionCtx) throws RTXException {
		super(executionCtx.service);
		this.executionCtx = executionCtx;
	}

	/**
	 * A non-blank processInstanceName attribute is returned as is, without localization. Otherwise
	 * the default instance name template, or failing that the process name, is localized and
	 * expanded.
	 */
	public String getProcessInstanceName(Object processInstance, Locale locale) throws RTXException {
		String name = BeanHelper.asString(getAttributeValue(processInstance, "processInstanceName"));
		if (!StringUtils.isBlank(name)) {
			return name;
		}
		Object process = getProcessByProcessInstance(processInstance);
		name = BeanHelper.asString(getAttributeValue(process, "processDefaultInstanceName"));
		if (StringUtils.isBlank(name)) {
			name = BeanHelper.asString(getAttributeValue(process, "processName"));
		}
		name = I18NUtils.localize(name, locale, rtx);
		if (!StringUtils.isBlank(name)) {
			Matcher matcher = WILDCARD_MATCHER.matcher(name);
			// With no wildcard the localized template is not used: control falls through to the
			// raw, unlocalized process name at the end.
			boolean result = matcher.find();
			if (result) {
				// The process model is loaded only once at least one wildcard is found, since
				// parameter lookups need it.
				Process processModel = bpManager.getProcessModel(process);
				StringBuffer sb = new StringBuffer();
				while (result) {
					// For a match like ${customer.name} this yields customer.name, which may name
					// a parameter or a parameter's property.
					String wildCard = StringUtils.substringBetween(matcher.group(), "${", "}");
					String value = null;
					if (wildCard.equals(PROCESS_NAME)) {
						value = I18NUtils.localize(getAttributeValue(process, "processName"), locale, rtx);
					} else if (wildCard.equals(PROCESS_ID)) {
						// Here the identifier is the instance's own processInstanceOid attribute.
						value = BeanHelper.asString(getAttributeValue(processInstance, "processInstanceOid"));
					} else {
						value = getParameterValue(wildCard, processModel, processInstance, null, locale);
					}
					// Empty values become the localized NULL_VALUE text, and defaultString turns
					// any null that remains into an empty string.
					value = StringUtils.defaultIfEmpty(value, I18NUtils.localize(NULL_VALUE, locale, rtx));
					value = StringUtils.defaultString(value);
					// Backslashes are doubled before dollars are escaped, because
					// appendReplacement treats both as special and the reverse order would double
					// the backslash put in front of each dollar. For example C:\$x becomes C:\\\$x
					// and is appended literally as C:\$x.
					value = StringUtils.replace(value, "\\", "\\\\");
					value = StringUtils.replace(value, "$", "\\$");
					matcher.appendReplacement(sb, value);
					result = matcher.find();
				}
				matcher.appendTail(sb);
				name = sb.toString();
				// If the substitutions leave only blank text, the raw process name is returned
				// instead.
				if (!StringUtils.isBlank(name)) {
					return name;
				}
			}
		}
		return BeanHelper.asString(getAttributeValue(process, "processName"));
	}

	/**
	 * Mirrors getProcessInstanceName for activities: the stored instance name comes first, then
	 * the activity type's default template or type name. Activity and process wildcards are
	 * resolved against the owning process instance.
	 */
	public String getActivityInstanceName(Object activityInstance, Locale locale) throws RTXException {
		String name = BeanHelper.asString(getAttributeValue(activityInstance, "activityInstanceName"));
		if (!StringUtils.isBlank(name)) {
			return name;
		}
		Object activityType = getActivityType(activityInstance);
		name = BeanHelper.asString(getAttributeValue(activityType, "activityTypeDefaultInstanceName"));
		if (StringUtils.isBlank(name)) {
			name = BeanHelper.asString(getAttributeValue(activityType, "activityTypeName"));
		}
		name = I18NUtils.localize(name, locale, rtx);
		if (!StringUtils.isBlank(name)) {
			Matcher matcher = WILDCARD_MATCHER.matcher(name);
			boolean result = matcher.find();
			if (result) {
				// The owning process instance and process are looked up only when a wildcard needs
				// expanding.
				Object processInstance = getProcessInstance(activityInstance);
				Object process = getProcessByProcessInstance(processInstance);
				Process processModel = bpManager.getProcessModel(process);
				StringBuffer sb = new StringBuffer();
				while (result) {
					String wildCard = StringUtils.substringBetween(matcher.group(), "${", "}");
					String value = null;
					if (wildCard.equals(ACTIVITY_NAME)) {
						value = I18NUtils.localize(getAttributeValue(activityType, "activityTypeName"), locale, rtx);
					} else if (wildCard.equals(ACTIVITY_ID)) {
						value = BeanHelper.asString(getAttributeValue(activityType, "activityTypeOid"));
					} else if (wildCard.equals(PROCESS_NAME)) {
						value = I18NUtils.localize(getAttributeValue(process, "processName"), locale, rtx);
					} else if (wildCard.equals(PROCESS_ID)) {
						// Here the identifier is the processOid attribute read from the process
						// instance.
						value = BeanHelper.asString(getAttributeValue(processInstance, "processOid"));
					} else {
						value = getParameterValue(wildCard, processModel, processInstance, activityInstance, locale);
					}
					value = StringUtils.defaultIfEmpty(value, I18NUtils.localize(NULL_VALUE, locale, rtx));
					value = StringUtils.defaultString(value);
					value = StringUtils.replace(value, "\\", "\\\\");
					value = StringUtils.replace(value, "$", "\\$");
					matcher.appendReplacement(sb, value);
					result = matcher.find();
				}
				matcher.appendTail(sb);
				name = sb.toString();
				if (!StringUtils.isBlank(name)) {
					return name;
				}
			}
		}
		return BeanHelper.asString(getAttributeValue(activityType, "activityTypeName"));
	}

	/**
	 * Localizes msg and expands its wildcards in the context of activityInstance. Besides names
	 * and ids, it resolves instance names through the two naming methods and a control view URL
	 * built from localContext.
	 */
	@SuppressWarnings("unchecked")
	public String computeMessage(String msg, Object activityInstance, Locale locale, Map localContext) throws RTXException {
		msg = I18NUtils.localize(msg, locale, rtx);
		// The indexOf test returns the localized text untouched when no wildcard can be present,
		// which skips the lookups below. A blank or null message is also returned as is.
		if (StringUtils.isBlank(msg) || msg.indexOf("${") == -1) {
			return msg;
		}
		Matcher matcher = WILDCARD_MATCHER.matcher(msg);
		boolean result = matcher.find();
		if (!result) {
			return msg;
		}
		// All related objects are loaded before the loop because any wildcard may need them.
		Object activityType = getActivityType(activityInstance);
		Object processInstance = getProcessInstance(activityInstance);
		Object process = getProcessByProcessInstance(processInstance);
		Process processModel = bpManager.getProcessModel(process);
		StringBuffer sb = new StringBuffer();
		while (result) {
			String wildCard = StringUtils.substringBetween(matcher.group(), "${", "}");
			String value = null;
			if (wildCard.equals(ACTIVITY_NAME)) {
				value = I18NUtils.localize(getAttributeValue(activityType, "activityTypeName"), locale, rtx);
			} else if (wildCard.equals(ACTIVITY_INSTANCE_NAME)) {
				// Can expand a further template when the activity instance has no stored name.
				value = getActivityInstanceName(activityInstance, locale);
			} else if (wildCard.equals(ACTIVITY_ID)) {
				value = BeanHelper.asString(getAttributeValue(activityType, "activityTypeOid"));
			} else if (wildCard.equals(PROCESS_NAME)) {
				value = I18NUtils.localize(getAttributeValue(process, "processName"), locale, rtx);
			} else if (wildCard.equals(PROCESS_INSTANCE_NAME)) {
				value = getProcessInstanceName(processInstance, locale);
			} else if (wildCard.equals(PROCESS_ID)) {
				// Here the identifier is read from the process object itself.
				value = BeanHelper.asString(getAttributeValue(process, "processOid"));
			} else if (wildCard.equals(CONTROL_VIEW_URL)) {
				value = URLs.getControlViewURL(activityInstance, localContext, service);
			} else {
				value = getParameterValue(wildCard, processModel, processInstance, activityInstance, locale);
			}
			value = StringUtils.defaultIfEmpty(value, I18NUtils.localize(NULL_VALUE, locale, rtx));
			value = StringUtils.defaultString(value);
			value = StringUtils.replace(value, "\\", "\\\\");
			value = StringUtils.replace(value, "$", "\\$");
			matcher.appendReplacement(sb, value);
			result = matcher.find();
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Resolves a non-reserved wildcard. An exact parameter name is tried first. If that fails and
	 * a dot appears after the first character, the text before the last dot is taken as the
	 * parameter and the text after it as a property of that parameter's business object: for
	 * order.customer.name, parameter order.customer and property name. Unknown names come back
	 * wrapped in markers, for example ???foo???.
	 */
	private String getParameterValue(String wildCard, Process processModel, Object processInstance, Object activityInstance, Locale locale)
			throws RTXException {
		Parameter parameter = processModel.getParameterModel(wildCard);
		BusinessObject.Property boProperty = null;
		if (parameter == null && wildCard.indexOf(".") > 0) {
			parameter = processModel.getParameterModel(StringUtils.substringBeforeLast(wildCard, "."));
			if (parameter != null) {
				boProperty = parameter.getBusinessObject().getProperty(StringUtils.substringAfterLast(wildCard, "."));
				if (boProperty == null) {
					// A parameter that lacks the requested property counts as unknown, so the ???
					// marker is produced.
					parameter = null;
				}
			}
		}
		if (parameter != null) {
			ParametersHandler parametersHandler = executionCtx.getParametersHandler();
			// Property values come from getBOPropertyValue and whole parameters from
			// getParameterValue. Either way, the parameter is passed along with the value to
			// localizeParameterValue.
			Object paramValue = boProperty != null ? parametersHandler.getBOPropertyValue(processInstance, activityInstance, parameter,
					boProperty, false) : parametersHandler.getParameterValue(processInstance, activityInstance, parameter);
			return I18NUtils.localizeParameterValue(parameter, paramValue, locale);
		} else {
			return new StringBuffer("???").append(wildCard).append("???").toString();
		}
	}
}
