/*
 * Sends one or more e-mails per call, configured from a MailUnit descriptor element and driven by
 * values in the operation context under keys prefixed with this unit's id. The constructor reads
 * server properties, format flags, subject and body templates, placeholder definitions and
 * attachment definitions once. Each call to execute merges per-call server overrides, builds a
 * server, and matches sender addresses to the "to" list. It then checks that per-mail value lists
 * have matching lengths and builds, fills and sends one message per "to" entry. Per-mail outcomes
 * (subjects, bodies, message ids, failure reasons, exceptions, invalid addresses) are collected in
 * the returned MailUnitBean.
 */
package com.cyderex.units.utility.rtx;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.blob.RemoteBLOBData;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.SMTPServer;
import com.cyderex.units.utility.rtx.beans.MailUnitBean;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.dom4j.Element;

public class MailUnitService extends AbstractService implements
		RTXOperationUnitService {

	/**
	 * Rebuilt from the merged properties at the start of every execute call, so it reflects the
	 * most recent call's overrides.
	 */
	private SMTPServer smtpServer;
	private boolean htmlFormat;
	private boolean noMultipart;
	private String encoding;
	private String subjectTemplate;
	private String bodyTemplate;
	private String templateEncoding;
	/**
	 * Placeholder name to its descriptor element; the element's text serves as the default value
	 * when the context supplies none.
	 */
	private Map placeholders;
	/**
	 * Attachment descriptor elements, each with a name and an optional "oneToOne" policy.
	 */
	private List attachments;
	private Map properties;
	private String smtpServerId;

	public MailUnitService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);
		Element mailUnit = DescriptorHelper.getChild(descr, "MailUnit", true,
				this);
		smtpServerId = mailUnit.valueOf("@smtpServerId");

		properties = new HashMap();
		Iterator propertyIterator = descr.selectNodes("MailUnit/Property")
				.iterator();
		while (propertyIterator.hasNext()) {
			Element prop = (Element) propertyIterator.next();
			// A Property without a name or value is stored under, or with, the empty string; a
			// repeated name keeps its last value.
			properties.put(prop.attributeValue("name", ""), prop
					.attributeValue("value", ""));
		}
		// An empty encoding attribute becomes null rather than an empty charset name.
		encoding = StringUtils.defaultIfEmpty(mailUnit.valueOf("@encoding"),
				null);
		htmlFormat = "HTML".equalsIgnoreCase(mailUnit.valueOf("@format"));
		noMultipart = "true".equalsIgnoreCase(mailUnit.valueOf("@noMultipart"));
		subjectTemplate = mailUnit.valueOf("SubjectTemplate");
		// Must be read before loadTemplate runs on the next line, because loadTemplate decodes the
		// file with this encoding.
		templateEncoding = mailUnit.attributeValue("templateEncoding");
		bodyTemplate = loadTemplate(mailUnit.valueOf("@template"));
		// Only a template loaded from a file gets ${...} variable substitution from the manager;
		// the inline BodyTemplate text is used as written.
		if (bodyTemplate != null) {
			StrSubstitutor substitutor = new StrSubstitutor(mgr
					.getVariableProperties());
			bodyTemplate = substitutor.replace(bodyTemplate);
		} else {
			bodyTemplate = mailUnit.valueOf("BodyTemplate");
		}
		placeholders = new HashMap();
		Iterator placeholderIterator = mailUnit.selectNodes(
				"Placeholders/Placeholder").iterator();
		while (placeholderIterator.hasNext()) {
			Element placeholder = (Element) placeholderIterator.next();
			// Placeholders are keyed by name, so a duplicate name keeps the later element.
			placeholders.put(placeholder.valueOf("@name"), placeholder);
		}
		attachments = mailUnit.selectNodes("Attachments/Attachment");
	}

	public Object execute(Map operationContext, Map sessionContext)
			throws RTXException {
		MailUnitBean bean = new MailUnitBean();
		bean.setResultCode("success");
		// The overrides of this call hold for it alone.
		Map properties = new HashMap(this.properties);

		// Each server setting can be overridden for this call through a context key
		// "<id>.server..."; empty or missing values keep the configured property.
		String host = BeanHelper.asString(operationContext.get(getId()
				+ ".serverHost"));
		if (!StringUtils.isEmpty(host)) {
			properties.put("url", host);
		}
		String port = BeanHelper.asString(operationContext.get(getId()
				+ ".serverPort"));
		if (!StringUtils.isEmpty(port)) {
			properties.put("port", port);
		}
		String useSsl = BeanHelper.asString(operationContext.get(getId()
				+ ".serverUseSsl"));
		if (!StringUtils.isEmpty(useSsl)) {
			properties.put("useSsl", useSsl);
		}
		String username = BeanHelper.asString(operationContext.get(getId()
				+ ".serverUsername"));
		if (!StringUtils.isEmpty(username)) {
			properties.put("username", username);
		}
		String password = BeanHelper.asString(operationContext.get(getId()
				+ ".serverPassword"));
		if (!StringUtils.isEmpty(password)) {
			// Setting the ignorePasswordEncryption flag next to a context-supplied password marks
			// that password as given for this call rather than configured.
			properties.put("password", password);
			properties.put("ignorePasswordEncryption", "true");
		}
		// Written only when the context has a protocol value.
		String protocol = BeanHelper.asString(operationContext
				.get(getId() + ".serverProtocol"));
		if (!StringUtils.isEmpty(protocol)) {
			properties.put("mail.transport.protocol", protocol);
		}
		smtpServer = new SMTPServer(smtpServerId, properties, this);

		String[] toAddresses = BeanHelper.asStringArray(operationContext
				.get(getId() + ".to"));
		String[] ccAddresses = BeanHelper.asStringArray(operationContext
				.get(getId() + ".cc"));
		String[] bccAddresses = BeanHelper.asStringArray(operationContext
				.get(getId() + ".bcc"));
		String[] fromAddresses = BeanHelper.asStringArray(operationContext
				.get(getId() + ".from"));

		// With zero or one sender value, one sender (or the server default when empty) is used for
		// every recipient. For example, three "to" entries and from "a@x" give
		// ["a@x","a@x","a@x"]. An invalid sender stops the call before any mail is built.
		if (fromAddresses.length == 0 || fromAddresses.length == 1) {
			String from = BeanHelper.asString(operationContext.get(getId()
					+ ".from"));
			from = StringUtils.defaultIfEmpty(from, smtpServer
					.getDefaultFrom());
			if (smtpServer.isValidInternetAddress(from)) {
				fromAddresses = new String[toAddresses.length];
				Arrays.fill(fromAddresses, 0, fromAddresses.length, from);
			} else {
				bean.addInvalidAddress(from);
				getLog().error(
						new StringBuffer("Invalid 'FROM' address '").append(
								from).append("'").toString());
				bean.setResultCode("error");
				return bean;
			}
		}

		// Reached with several senders only; they pair with "to" entries by index, so the counts
		// must be equal.
		if (fromAddresses.length != toAddresses.length) {
			logError(
					new StringBuffer("Size of 'from'(").append(
							fromAddresses.length).append(")").append(" and ")
							.append("'to'(").append(toAddresses.length).append(
									")").append(" addresses must be the same")
							.toString(), null);
			bean.setResultCode("error");
			return bean;
		}

		logDebug(new StringBuffer("Preparing to send '")
				.append(toAddresses.length).append("' mails").toString());
		if (!checkParameterCounts(toAddresses.length, operationContext)) {
			bean.setResultCode("error");
			return bean;
		}
		// Each "to" entry is one mail; a failure in one mail is recorded and the loop continues
		// with the next.
		for (int i = 0; i < toAddresses.length; i++) {
			try {

				SMTPServer.MailMessage msg = null;
				if (noMultipart) {
					msg = smtpServer.createNewTextMailMessage(encoding)
							.setFrom(fromAddresses[i]);
				} else {
					msg = smtpServer.createNewMailMessage(htmlFormat, encoding)
							.setFrom(fromAddresses[i]);
				}

				Set invalidAddresses = new HashSet();
				// Invalid addresses from to, cc and bcc are gathered together; if any are found,
				// the mail is not sent and one failure entry lists them.
				invalidAddresses.addAll(setTo(msg, toAddresses[i]));

				invalidAddresses.addAll(setCC(msg, ccAddresses, false));
				invalidAddresses.addAll(setCC(msg, bccAddresses, true));
				if (!invalidAddresses.isEmpty()) {
					String failure = new StringBuffer(
							"Unable to set recipient addresses : ").append(
							ArrayUtils.toString(invalidAddresses.toArray()))
							.toString();
					bean.addFailureReason(failure);
					bean.addException(null);
				} else {
					setSubject(msg, i, operationContext, bean);
					setBody(msg, i, operationContext, bean);
					addAttachments(msg, i, operationContext);
					logDebug(new StringBuffer("Sending mail nr.").append(i + 1)
							.toString());
					msg.send();
					// A successful send adds a null failure reason and a null exception, plus the
					// message id.
					bean.addFailureReason(null);
					bean.addException(null);
					bean.addMessageId(msg.getMessageId());
				}
			} catch (Throwable e) {
				logError(new StringBuffer(
						"An exception occurred sending the  mail[").append(i)
						.append("] to ").append(toAddresses[i]).toString(), e);
				if (e instanceof SMTPServer.SendFailedException) {
					SMTPServer.SendFailedException sendFailedException = (SMTPServer.SendFailedException) e;
					Iterator iterator = sendFailedException
							.getInvalidAddresses().iterator();
					while (iterator.hasNext()) {
						bean.addInvalidAddress(ObjectUtils.toString(iterator
								.next()));
					}
				}
				bean.addFailureReason(e.getMessage());
				bean.addException(e);
				// A throwable with a cause adds a second reason/exception pair, so these lists can
				// hold more entries than there are mails.
				Throwable cause = e.getCause();
				if (cause != null) {
					bean.addFailureReason(e.getCause().getMessage());
					bean.addException(e.getCause());
				}
			}
		}
		return bean;
	}

	private Set setTo(SMTPServer.MailMessage msg, String to) throws RTXException {
		// One "to" entry may name several recipients separated by commas or semicolons; the
		// returned set holds the ones addTo rejected.
		return msg.addTo(StringUtils.split(to, ",;"));
	}

	/**
	 * Every cc/bcc entry goes on every mail, not per index; blank entries are skipped and the rest
	 * are split on commas and semicolons.
	 */
	protected Set setCC(SMTPServer.MailMessage msg, String[] addresses, boolean bcc)
			throws RTXException {
		Set invalidAddresses = new HashSet();
		List addressList = new ArrayList();
		for (int i = 0; i < addresses.length; i++) {
			if (!StringUtils.isBlank(addresses[i])) {
				addressList.addAll(Arrays.asList(StringUtils.split(
						addresses[i], ",;")));
			}
		}
		if (getLog().isDebugEnabled()) {
			// Logs the raw, unsplit input array.
			logDebug(new StringBuffer("Adding '").append(bcc ? "BCC" : "CC")
					.append("' addresses: ").append(
							ArrayUtils.toString(addresses)).toString());
		}
		if (bcc) {
			invalidAddresses.addAll(msg.addBCC((String[]) addressList
					.toArray(ArrayUtils.EMPTY_STRING_ARRAY)));
		} else {
			invalidAddresses.addAll(msg.addCC((String[]) addressList
					.toArray(ArrayUtils.EMPTY_STRING_ARRAY)));
		}
		return invalidAddresses;
	}

	protected void setSubject(SMTPServer.MailMessage msg, int mailIndex,
			Map operationContext, MailUnitBean bean) throws RTXException {
		logDebug("Setting mail subject");
		// The subject comes from the context or the configured template, then has its placeholders
		// replaced; the filled text is also recorded in the bean.
		String subject = getSubjectTemplate(mailIndex, operationContext);
		subject = fillPlaceholders(subject, mailIndex, operationContext);
		msg.setSubject(subject.toString());
		bean.addSubject(subject);
	}

	protected void setBody(SMTPServer.MailMessage msg, int mailIndex,
			Map operationContext, MailUnitBean bean) throws RTXException {
		logDebug("Setting mail body");
		String body = getBodyTemplate(mailIndex, operationContext);
		body = fillPlaceholders(body, mailIndex, operationContext);
		msg.setBody(body, operationContext);
		bean.addBody(body);
	}

	protected void addAttachments(SMTPServer.MailMessage msg, int mailIndex,
			Map operationContext) throws RTXException {
		// Text-only messages (noMultipart) never carry attachments.
		if (attachments == null || attachments.isEmpty() || noMultipart) {
			return;
		}
		logDebug("Setting mail attachements");
		Iterator iter = attachments.iterator();
		while (iter.hasNext()) {
			Element attachment = (Element) iter.next();
			boolean isOneToOne = "oneToOne".equals(attachment
					.valueOf("@policy"));
			Object[] blobs = BeanHelper.asObjectArray(operationContext
					.get(getId() + "." + attachment.valueOf("@name")));
			if (ArrayUtils.isEmpty(blobs)) {
				continue;
			}
			// With the oneToOne policy, a single blob is attached to every mail, and otherwise the
			// blob at this mail's index is attached. Without it, every blob is attached to every
			// mail.
			if (isOneToOne) {
				RTXBLOBData blobData = BLOBHelper.getRTXBLOBData(blobs[blobs.length == 1 ? 0 : mailIndex], getManager());
				setAttachmentFilename(blobData, attachment, blobs[blobs.length == 1 ? 0 : mailIndex], operationContext);
				msg.addAttachment(blobData, operationContext);
			} else {
				for (int i = 0; i < blobs.length; i++) {
					RTXBLOBData blobData = BLOBHelper.getRTXBLOBData(blobs[i], getManager());
					setAttachmentFilename(blobData, attachment, blobs[i], operationContext);
					msg.addAttachment(blobData, operationContext);
				}
			}
		}
	}
	
	protected void setAttachmentFilename(RTXBLOBData blobData, Element attachment, Object blobUrl, Map operationContext) {
		// An explicit "<id>.<name>.filename" context value takes precedence over any name derived
		// from the URL.
		String filename = BeanHelper.asString(operationContext.get(getId() + "." + attachment.valueOf("@name") + ".filename"));
		if (!StringUtils.isBlank(filename)) {
			blobData.setFileName(filename);
		} else if (blobData instanceof RemoteBLOBData) {
			try {
				URL url = new URL(blobUrl.toString());
				String path = url.getFile();
				if (path.endsWith("/")) {
					path = path.substring(0, path.length()-1);
				}
				int index = StringUtils.lastIndexOf(path, '/');
				if (index >= 0) {
					blobData.setFileName(path.substring(index+1));
				}
			} catch (MalformedURLException e) {}
		}
	}

	protected String loadTemplate(String templateFilePath) throws RTXException {
		// A null return tells the constructor to fall back to the inline BodyTemplate element.
		if (StringUtils.isBlank(templateFilePath)) {
			return null;
		}
		InputStream in = null;
		try {
			in = getManager().getResourceStream(templateFilePath);
			// Without a templateEncoding, IOUtils decodes with the platform default charset.
			if (StringUtils.isBlank(templateEncoding)) {
				return IOUtils.toString(in);
			}
			return IOUtils.toString(in, templateEncoding);
		} catch (Exception e) {
			throw new RTXException(new StringBuffer(
					"An error occurred reading the body template '").append(
					templateFilePath).append("'").toString(), e);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	protected String getSubjectTemplate(int index, Map operationContext)
			throws RTXException {
		// A single "<id>.subject" value is shared by all mails, while several are indexed by mail
		// number. Strings are used as is, blob data is read through its stream, and any other type
		// yields "".
		Object[] templates = BeanHelper.asObjectArray(operationContext
				.get(getId() + ".subject"));
		if (ArrayUtils.isEmpty(templates)) {
			return subjectTemplate;
		}
		Object template = null;
		if (templates.length == 1) {
			template = templates[0];
		} else {
			template = templates[index];
		}

		if (template instanceof String) {
			return template.toString();
		}
		if (template instanceof RTXBLOBData) {
			RTXBLOBData blobTemplate = (RTXBLOBData) template;
			// The blob is bound to the current operation context before its stream is opened.
			blobTemplate.setTransaction(operationContext);
			InputStream in = null;
			try {
				in = blobTemplate.openFileInputStream();
				if (StringUtils.isBlank(templateEncoding)) {
					return IOUtils.toString(in);
				}
				return IOUtils.toString(in, templateEncoding);
			} catch (Exception e) {
				throw new RTXException(
						new StringBuffer(
								"An error occurred reading the subject template '")
								.append(blobTemplate).append("'").toString(), e);
			} finally {
				IOUtils.closeQuietly(in);
			}
		}
		return "";
	}

	protected String getBodyTemplate(int index, Map operationContext)
			throws RTXException {
		// Follows the same selection rules as getSubjectTemplate, using the "<id>.body" key and
		// falling back to the configured body template.
		Object[] templates = BeanHelper.asObjectArray(operationContext
				.get(getId() + ".body"));
		if (ArrayUtils.isEmpty(templates)) {
			return bodyTemplate;
		}
		Object template = null;
		if (templates.length == 1) {
			template = templates[0];
		} else {
			template = templates[index];
		}

		if (template instanceof String) {
			return template.toString();
		}
		if (template instanceof RTXBLOBData) {
			RTXBLOBData blobTemplate = (RTXBLOBData) template;
			blobTemplate.setTransaction(operationContext);
			InputStream in = null;
			try {
				in = blobTemplate.openFileInputStream();
				if (StringUtils.isBlank(templateEncoding)) {
					return IOUtils.toString(in);
				}
				return IOUtils.toString(in, templateEncoding);
			} catch (Exception e) {
				throw new RTXException(
						new StringBuffer(
								"An error occurred reading the body template '")
								.append(blobTemplate).append("'").toString(), e);
			} finally {
				IOUtils.closeQuietly(in);
			}
		}
		return "";
	}

	/**
	 * Replaces $$name$$ placeholders in a message template.
	 * 
	 * @param template
	 *            message template
	 * @param mailIndex
	 *            index of mail to be sent
	 * @param operationContext
	 *            operation context properties
	 * @return merged message
	 */
	protected String fillPlaceholders(String template, int mailIndex,
			Map operationContext) {
		// With no placeholders configured, $$name$$ markers are left in the text unchanged.
		if (placeholders.isEmpty()) {
			return template;
		}
		// Two steps keep every placeholder name at an odd token index. First, "$$$$" becomes
		// "$$_$$", so adjacent markers do not collapse into one separator. Second, the leading "_"
		// makes the first token always text. Example: "Hi $$name$$!" becomes "_Hi $$name$$!" and
		// splits into ["_Hi ","name","!"], putting "name" at index 1.
		String[] tokens = StringUtils.splitByWholeSeparator("_"
				+ StringUtils.replace(template, "$$$$", "$$_$$"), "$$");
		for (int i = 0; i < tokens.length; i++) {
			if (i % 2 != 0) {
				Element placeholder = (Element) placeholders.get(tokens[i]);
				if (placeholder == null) {
					// Replacement works on the original template, so the added "_" never appears
					// in the output; unknown names are removed, and every occurrence of a name is
					// replaced at once.
					template = StringUtils.replace(template, "$$" + tokens[i]
							+ "$$", "");
				} else {
					String[] values = BeanHelper
							.asStringArray(operationContext.get(getId() + "."
									+ tokens[i]));
					String value = "";
					// A single context value is shared by all mails, several are indexed by mail
					// number, and without any value the element's text is used.
					if (!ArrayUtils.isEmpty(values)) {
						value = (values.length == 1) ? values[0]
								: values[mailIndex];
					} else {
						value = placeholder.valueOf(".");
					}
					template = StringUtils.replace(template, "$$" + tokens[i]
							+ "$$", StringUtils.defaultString(value, ""));
				}
			}
		}
		return template;
	}

	protected boolean checkParameterCounts(int mailCount, Map operationContext) {
		// A single mail cannot mismatch; otherwise each list may hold zero or one value (shared)
		// or exactly mailCount values.
		if (mailCount <= 1) {
			return true;
		} else {
			boolean verified = true;
			StringBuffer failure = new StringBuffer();
			Iterator placeholderIterator = placeholders.values().iterator();
			while (placeholderIterator.hasNext()) {
				Element placeholder = (Element) placeholderIterator.next();
				String name = placeholder.valueOf("@name");
				String[] values = BeanHelper.asStringArray(operationContext
						.get(getId() + "." + name));
				if (values.length > 1 && values.length != mailCount) {
					verified = false;
					failure
							.append(new StringBuffer("Parameter ")
									.append(name).append(": expected ").append(
											mailCount).append(" items but was ")
									.append(values.length).append("\n")
									.toString());
				}
			}
			// Only oneToOne attachments are index-matched, so only those are checked.
			Iterator iter = attachments.iterator();
			while (iter.hasNext()) {
				Element attachment = (Element) iter.next();
				if ("oneToOne".equals(attachment.valueOf("@policy"))) {
					String name = attachment.valueOf("@name");
					Object[] blobs = BeanHelper.asObjectArray(operationContext
							.get(getId() + "." + name));
					if (blobs.length > 1 && blobs.length != mailCount) {
						verified = false;
						failure.append(new StringBuffer("Parameter ").append(
								name).append(": expected ")
								.append(mailCount).append(" items but was ")
								.append(blobs.length).append("\n").toString());
					}
				}
			}
			// All mismatches are collected first and logged together in one error.
			if (!verified) {
				String msg = new StringBuffer("Mails to send: ").append(
						mailCount).append("\n").append(failure.toString())
						.toString();
				logError(msg, null);
			}
			return verified;
		}
	}

	/**
	 * Holds nothing to release; template streams are closed where they are read.
	 */
	public void dispose() {
	}

}
