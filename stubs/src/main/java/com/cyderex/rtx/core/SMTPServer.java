/*
 * Merges the server's configured settings with the given non-null properties, builds a single
 * javax.mail session from them when constructed, and has every MailMessage compose on that shared
 * session. A message collects its sender, recipients, subject, body and attachments, and nothing
 * reaches the session until send assembles the content and calls Transport.send with the
 * configured username and password. A refusal there comes back as SendFailedException, which
 * carries the addresses that javax.mail reported as invalid.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Stand-in for the runtime host's SMTP server: sends mails through javax.mail. The server's
 * settings are those of app.properties named "smtp.<server id>.*", over which the properties
 * given (a unit's) prevail: url (the host), port (25), useSsl, username and password (the
 * password is taken as it is), from (the default sender), and any javax.mail property (mail.*;
 * mail.transport.protocol, when given, names the transport, by default smtp).
 */
public class SMTPServer {

	private final Properties settings;

	private final Session session;

	public SMTPServer(String id, Map properties, AbstractService owner) {
		settings = owner.getManager().getConfiguration().getProperties("smtp." + id + ".");
		if (properties != null) {
			for (Iterator iter = properties.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				if (entry.getValue() != null) {
					settings.put(entry.getKey(), entry.getValue());
				}
			}
		}
		Properties mailProperties = new Properties();
		for (Iterator iter = settings.stringPropertyNames().iterator(); iter.hasNext();) {
			String name = (String) iter.next();
			if (name.startsWith("mail.")) {
				mailProperties.setProperty(name, settings.getProperty(name));
			}
		}
		String protocol = mailProperties.getProperty("mail.transport.protocol", "smtp");
		mailProperties.setProperty("mail.transport.protocol", protocol);
		mailProperties.setProperty("mail." + protocol + ".host", settings.getProperty("url", "localhost"));
		mailProperties.setProperty("mail." + protocol + ".port", settings.getProperty("port", "25"));
		mailProperties.setProperty("mail." + protocol + ".ssl.enable", String.valueOf("true".equals(settings.getProperty("useSsl"))));
		mailProperties.setProperty("mail." + protocol + ".auth", String.valueOf(settings.getProperty("username") != null));
		session = Session.getInstance(mailProperties);
	}

	public String getDefaultFrom() {
		return settings.getProperty("from");
	}

	public boolean isValidInternetAddress(String address) {
		if (address == null) {
			return false;
		}
		try {
			new InternetAddress(address, true);
			return true;
		} catch (AddressException e) {
			return false;
		}
	}

	/** A multipart mail (its body, then its attachments), in HTML or plain text. */
	public MailMessage createNewMailMessage(boolean html, String encoding) {
		return new MailMessage(html, true, encoding);
	}

	/** A multipart plain text mail in UTF-8. */
	public MailMessage createNewMailMessage() {
		return createNewMailMessage(false, null);
	}

	/** A plain text mail of one part, which carries no attachments. */
	public MailMessage createNewTextMailMessage(String encoding) {
		return new MailMessage(false, false, encoding);
	}

	/** A mail being composed. */
	public class MailMessage {

		private final MimeMessage message = new MimeMessage(session);

		private final boolean html;

		private final boolean multipart;

		private final String encoding;

		private String body = "";

		private final List attachments = new ArrayList();

		MailMessage(boolean html, boolean multipart, String encoding) {
			this.html = html;
			this.multipart = multipart;
			this.encoding = StringUtils.defaultIfEmpty(encoding, "UTF-8");
		}

		public MailMessage setFrom(String from) throws RTXException {
			try {
				message.setFrom(new InternetAddress(from, true));
			} catch (MessagingException e) {
				throw new RTXException("Invalid sender " + from, e);
			}
			return this;
		}

		public Set addTo(String address) {
			return addTo(new String[] { address });
		}

		public Set addTo(String[] addresses) {
			return addRecipients(Message.RecipientType.TO, addresses);
		}

		public Set addCC(String[] addresses) {
			return addRecipients(Message.RecipientType.CC, addresses);
		}

		public Set addBCC(String[] addresses) {
			return addRecipients(Message.RecipientType.BCC, addresses);
		}

		/** Adds the valid addresses; returns the others. */
		private Set addRecipients(Message.RecipientType type, String[] addresses) {
			Set invalid = new LinkedHashSet();
			for (int i = 0; addresses != null && i < addresses.length; i++) {
				try {
					message.addRecipient(type, new InternetAddress(addresses[i].trim(), true));
				} catch (MessagingException e) {
					invalid.add(addresses[i]);
				}
			}
			return invalid;
		}

		public MailMessage setSubject(String subject) throws RTXException {
			try {
				message.setSubject(subject, encoding);
			} catch (MessagingException e) {
				throw new RTXException("Invalid subject " + subject, e);
			}
			return this;
		}

		public void setBody(String body, Map operationContext) {
			this.body = body == null ? "" : body;
		}

		/** Adds the data, read at once, as an attachment named by its name. */
		public void addAttachment(RTXBLOBData data, Map operationContext) throws RTXException {
			data.setTransaction(operationContext);
			InputStream in = null;
			try {
				in = data.openFileInputStream();
				String type = URLConnection.guessContentTypeFromName(data.getName());
				MimeBodyPart part = new MimeBodyPart();
				part.setDataHandler(new DataHandler(new ByteArrayDataSource(IOUtils.toByteArray(in),
						type == null ? "application/octet-stream" : type)));
				part.setFileName(data.getName());
				attachments.add(part);
			} catch (IOException e) {
				throw new RTXException("Cannot read the attachment " + data, e);
			} catch (MessagingException e) {
				throw new RTXException("Cannot attach " + data, e);
			} finally {
				IOUtils.closeQuietly(in);
			}
		}

		public void send() throws RTXException {
			try {
				String subtype = html ? "html" : "plain";
				if (multipart) {
					MimeMultipart content = new MimeMultipart();
					MimeBodyPart text = new MimeBodyPart();
					text.setText(body, encoding, subtype);
					content.addBodyPart(text);
					for (Iterator iter = attachments.iterator(); iter.hasNext();) {
						content.addBodyPart((MimeBodyPart) iter.next());
					}
					message.setContent(content);
				} else {
					message.setText(body, encoding, subtype);
				}
				Transport.send(message, settings.getProperty("username"), settings.getProperty("password"));
			} catch (javax.mail.SendFailedException e) {
				throw new SendFailedException(e);
			} catch (MessagingException e) {
				throw new RTXException("Cannot send the mail: " + e.getMessage(), e);
			}
		}

		public String getMessageId() {
			try {
				return message.getMessageID();
			} catch (MessagingException e) {
				return null;
			}
		}
	}

	/** A mail that the server refused, with the addresses it refused. */
	public static class SendFailedException extends RTXException {

		private static final long serialVersionUID = 1L;

		private final Collection invalidAddresses = new ArrayList();

		SendFailedException(javax.mail.SendFailedException e) {
			super("Cannot send the mail: " + e.getMessage(), e);
			Address[] invalid = e.getInvalidAddresses();
			if (invalid != null) {
				invalidAddresses.addAll(Arrays.asList(invalid));
			}
		}

		public Collection getInvalidAddresses() {
			return invalidAddresses;
		}
	}
}
