/*
 * Builds a content-unit bean holding one or more message strings whose $$name$$ tokens are
 * replaced with values from ctx. The constructor fixes the message text and the placeholder map.
 * The text comes from a resource file with manager variables substituted, or else from the Message
 * descriptor child. Placeholders are either declared as Placeholder elements or collected from the
 * message's own tokens. execute chooses between messages passed in "<id>.shownMessages" and the
 * configured message, and fills each one through updatePlaceholders. computeParameterValue calls
 * execute afresh for every parameter.
 */
package com.cyderex.units.content.rtx;

import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.rtx.RTXContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BasicContentUnitBean;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.dom4j.Element;

/**
 * The multi-message content unit service.
 */
public class MultiMessageUnitService extends AbstractService implements RTXContentUnitService {
	
	/**
	 * Matches "$$", any run of characters without "$", then "$$"; a token such as "$$user|; $$"
	 * carries an optional separator after "|".
	 */
	private static final Pattern PLACEHOLDER_MATCHER = Pattern.compile("\\$\\$[^$]*\\$\\$");

	private String message;
	
	private Map placeholders;

	/**
	 * id is the ctx key suffix, name the map key, defValue the text used when the resolved value
	 * is empty, and sep the joiner for several values.
	 */
	private static class Placeholder {
	
		final String id;
	
		final String name;

		final String defValue;
		
		final String sep;
		
		Placeholder(Element descr) {
			id = descr.valueOf("@id");
			name = ClassHelper.toValidFieldName(descr.valueOf("@name"));
			defValue = descr.valueOf("@defValue");
			sep = StringUtils.defaultIfEmpty(descr.valueOf("@sep"), ", ");
		}
	
		Placeholder(String name) {
			// Built from a name found in the message, so id and name are the same, there is no
			// default, and values are joined with ", ".
			this.id = this.name = ClassHelper.toValidFieldName(name);
			this.defValue = null;
			this.sep = ", ";
		}
		
	}

	public MultiMessageUnitService(String id, RTXManager manager,  Element descriptor) throws RTXException {
		super(id, manager, descriptor);
		
		Element messageFile = DescriptorHelper.getChild(descriptor, "MessageFile", false, this);
		if(messageFile != null) {
			message = loadMessage(messageFile.getText(), messageFile.attributeValue("encoding"));
		}
		// Variable substitution applies only to text loaded from a file; the inline Message is
		// used as written.
		if(message != null) {
			message = new StrSubstitutor(manager.getVariableProperties()).replace(message);
		} else {
			message = DescriptorHelper.getChildValue(descriptor, "Message", false, this);
		}
		
		placeholders = new HashMap();
		for(Iterator it = descriptor.selectNodes("Placeholder").iterator(); it.hasNext();) {
			Placeholder p = new Placeholder((Element)it.next()); 
			placeholders.put(p.name, p);
		}
		
		// Without declared placeholders, collect them from the $$name$$ tokens of the message
		if(placeholders.isEmpty()) {
			Set placeholderNames = new HashSet();
			// The "_" prefix and the "_" inserted between adjacent "$$$$" avoid empty tokens,
			// which the split drops and which would shift positions. Example: "Hi $$user$$!"
			// becomes "_Hi $$user$$!" and splits into "_Hi ", "user", "!".
			String[] tokens = StringUtils.splitByWholeSeparator(new StringBuffer("_").append(StringUtils.replace(message, "$$$$", "$$_$$")).toString(), "$$");
			for(int tokenIndex = 0; tokenIndex < tokens.length; tokenIndex++) {
				// Odd positions are the text between an opening and a closing "$$".
				if(tokenIndex % 2 != 0) {
					if(tokens[tokenIndex].indexOf("|") != -1) {
						// The "|sep" suffix is cut off so that only the name is registered.
						tokens[tokenIndex] = StringUtils.substringBefore(tokens[tokenIndex], "|");
					}
					placeholderNames.add(tokens[tokenIndex]);
				}
			}
			for(Iterator iterator = placeholderNames.iterator(); iterator.hasNext();) {
				Placeholder p = new Placeholder((String)iterator.next());
				placeholders.put(p.name, p);
			}
		}
	}

	public Object computeParameterValue(String outputParamName, Map ctx, Map sctx) throws RTXException {
		Object unitBean = execute(ctx, sctx);
		Integer dataSize = (Integer) ObjectUtils.defaultIfNull(BeanHelper.getBeanProperty(unitBean, "dataSize", this),  NumberUtils.INTEGER_ZERO);
		if ("dataSize".equals(outputParamName)) {
			return dataSize;
		}
		if (dataSize.intValue() > 0) {
			return BeanHelper.getBeanProperty(unitBean, outputParamName, this);
		}
		return null;
	}

	
	public Object execute(Map ctx, Map sctx) throws RTXException {
		BasicContentUnitBean bean = new BasicContentUnitBean();
		String[] shownMessages = BeanHelper.asStringArray(ctx.get(new StringBuffer(String.valueOf(getId())).append(".shownMessages").toString()));
		// A single "$$NULL$$" entry yields an empty bean and suppresses the configured message as
		// well.
		if (shownMessages != null && shownMessages.length == 1 && "$$NULL$$".equals(shownMessages[0])) {
			bean.setDataSize(0);
			bean.setData(new String[0]);
		} else if(!BeanHelper.isNullOrEmptyArray(shownMessages)) {
			String[] messages = new String[shownMessages.length];
			for (int i = 0; i < shownMessages.length; i++) {
				// With several shown messages, index i selects the i-th value of each placeholder;
				// a lone message passes -1 so that all values are joined.
				messages[i] = updatePlaceholders(shownMessages[i], shownMessages.length > 1 ? i : -1, ctx, sctx);
			}
			bean.setData(messages);
			bean.setDataSize(messages.length);
		} else if (!StringUtils.isBlank(message)) {
			bean.setData(new String[]{updatePlaceholders(message, -1, ctx, sctx)});
			bean.setDataSize(1);
		} else {
			bean.setDataSize(0);
			bean.setData(new String[0]);		
		}
		return bean;
	}

	protected String loadMessage(final String filePath, final String encoding) throws RTXException {
		if (StringUtils.isBlank(filePath)) {
			return null;
		}
		InputStream in = null;
		try {
			in = getManager().getResourceStream(filePath);
			if(StringUtils.isBlank(encoding)) {
				// Without an encoding attribute, IOUtils.toString decodes with the platform
				// default charset.
				return IOUtils.toString(in);
			}
			return IOUtils.toString(in, encoding);
		} catch (Exception e) {
			// Any read failure is wrapped in an RTXException that names the file path.
			throw new RTXException("An error occurred reading the message file '" + filePath + "'", e);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
	
	private String updatePlaceholders(String msg, int index, Map ctx, Map sctx) {
		if (placeholders.isEmpty())
			return msg;
		Matcher matcher = PLACEHOLDER_MATCHER.matcher(msg);
		boolean result = matcher.find();
		if (result) {
			StringBuffer sb = new StringBuffer();
			String value;
			String placeholderName;
			String sep;
			Placeholder placeholder;
			String[] values;
			do {
				value = null;
				placeholderName = StringUtils.substringBetween(matcher.group(), "$$");
				sep = null;
				if(placeholderName.indexOf("|") != -1) {
					sep = StringUtils.substringAfter(placeholderName, "|");
					placeholderName = StringUtils.substringBefore(placeholderName, "|");
				}
				// Normalizing the name the same way the constructors do lets lookups match the
				// stored keys.
				placeholderName = ClassHelper.toValidFieldName(placeholderName); 
				placeholder = (Placeholder) placeholders.get(placeholderName);
				if(placeholder != null) {
					// Values come from ctx under "<unitId>.<placeholder id>".
					values = BeanHelper.asStringArray(ctx.get(new StringBuffer(String.valueOf(getId())).append(".").append(placeholder.id).toString()));
					// Example with values {"a","b"}: index -1 gives "a, b" under the default
					// separator; index 1 gives "b"; a single value serves every message; an index
					// past the end leaves null, so defValue applies.
					if (index == -1) {
						value = StringUtils.join(values, StringUtils.defaultIfEmpty(sep, placeholder.sep));
					} else if (values.length == 1) {
						value = values[0];
					} else if (index < values.length) {
						value = values[index];
					}
					value = StringUtils.defaultIfEmpty(value, placeholder.defValue);
					// "$$NULL$$", whether it is the value or the default, produces empty text.
					if ("$$NULL$$".equals(value)) {
						value = null;
					}
				}
				// Unknown placeholders become empty. "\" and "$" are escaped because appendReplacement
				// reads them as an escape and a group reference.
				value = StringUtils.replace(StringUtils.replace(StringUtils.defaultString(value), "\\", "\\\\"), "$", "\\$");
				matcher.appendReplacement(sb, value);
			} while ((result = matcher.find()));
			// Copies the text after the last token, which appendReplacement does not copy.
			matcher.appendTail(sb);
			return sb.toString();
		}
		return msg;
	}

	public void dispose() {
	}

}
