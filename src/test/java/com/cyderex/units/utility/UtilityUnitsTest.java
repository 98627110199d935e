/*
 * Tests the mail unit against a local GreenMail SMTP server on a free port, and the script and
 * session-object selection units against the example data. The mail helper always puts the test
 * server's host and port first and then adds the caller's inputs. The prices helper reads Books
 * prices by name through its own Hibernate session. The script tests compare those prices before
 * and after a discount.
 */
package com.cyderex.units.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyderex.rtx.db.HibernateService;
import com.cyderex.units.utility.rtx.MailUnitService;
import com.cyderex.units.utility.rtx.beans.MailUnitBean;
import com.cyderex.units.utility.rtx.beans.ScriptUnitBean;
import com.icegreen.greenmail.junit4.GreenMailRule;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import example.Main.Chain;
import example.TestApp;

import java.io.File;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.hibernate.Session;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilityUnitsTest {

	@Rule
	public GreenMailRule smtp = new GreenMailRule(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final TestApp app;

	public UtilityUnitsTest() throws Exception {
		app = TestApp.example();
	}

	private Object run(String... step) throws Exception {
		return ((Chain) app.run(step)).result;
	}

	/** A mail step sent to the test's SMTP server. */
	private MailUnitBean mail(String... inputs) throws Exception {
		String[] step = { "mail", "mail.serverHost=127.0.0.1", "mail.serverPort=" + smtp.getSmtp().getPort() };
		// ArrayUtils.addAll returns a new array with the server inputs first, followed by the
		// given inputs.
		return (MailUnitBean) run((String[]) ArrayUtils.addAll(step, inputs));
	}

	private List prices(String category) {
		Session session = ((HibernateService) app.mgr.getService("db1.hibernate", HibernateService.class)).openSession();
		try {
			return session.createQuery("select p.price from example.model.Product p where p.category.name = :c order by p.name")
					.setParameter("c", category).list();
		} finally {
			session.close();
		}
	}

	/** One mail per "to" entry, each with the copies, its placeholders filled and the one attachment. */
	@Test
	public void mailsWithPlaceholdersCopiesAndAttachment() throws Exception {
		File invoice = tmp.newFile("invoice.txt");
		FileUtils.writeStringToFile(invoice, "total 12.50", "UTF-8");
		// The second "to" entry holds two addresses split by ";" and gets the second name. The "@"
		// input becomes the attachment.
		MailUnitBean bean = mail("mail.to=ann@example.org", "mail.to=bob@example.org;carl@example.org", "mail.cc=dan@example.org",
				"mail.bcc=eve@example.org", "mail.name=Ann", "mail.name=Bob", "mail.order=A-17", "mail.invoice=@" + invoice.getPath());
		assertEquals("success", bean.getResultCode());
		assertArrayEquals(new String[] { "Your order A-17", "Your order A-17" }, bean.getSubjectArray());
		MimeMessage[] received = smtp.getReceivedMessages();
		// Two mails go out. The first reaches its recipient plus the cc and bcc (3 copies), and
		// the second reaches its two recipients plus cc and bcc (4 copies). GreenMail keeps one
		// message per delivered recipient, which makes 7.
		assertEquals(7, received.length);
		MimeMessage toCarl = null;
		for (int i = 0; i < received.length; i++) {
			// Every copy of the second mail carries both of its recipients in the To header and
			// the same content, so the last matching copy is as good as any.
			if (Arrays.asList(received[i].getRecipients(Message.RecipientType.TO)).toString().indexOf("carl") >= 0) {
				toCarl = received[i];
			}
		}
		assertEquals("shop@example.org", toCarl.getFrom()[0].toString());
		assertEquals("dan@example.org", toCarl.getRecipients(Message.RecipientType.CC)[0].toString());
		MimeMultipart content = (MimeMultipart) toCarl.getContent();
		// The body takes the second name together with the shared order input.
		assertEquals("Dear Bob, your order A-17 is on its way.", GreenMailUtil.getBody(content.getBodyPart(0)));
		assertEquals("invoice.txt", content.getBodyPart(1).getFileName());
		assertEquals("total 12.50", content.getBodyPart(1).getContent());
	}

	@Test
	public void mailToAnInvalidAddress() throws Exception {
		MailUnitBean bean = mail("mail.to=ann@example.org", "mail.to=not an address", "mail.order=A-18");
		assertEquals("error", bean.getResultCode());
		// Failure reasons line up with the "to" entries: the first sent fine (null), and the
		// second names the bad address in braces.
		assertEquals(null, bean.getFailureReasons()[0]);
		assertTrue(bean.getFailureReasons()[1].endsWith("{not an address}"));
		assertEquals(1, smtp.getReceivedMessages().length);
		// An invalid sender fails the whole call and is reported in the invalid addresses.
		bean = mail("mail.to=ann@example.org", "mail.from=nobody");
		assertEquals("error", bean.getResultCode());
		assertArrayEquals(new String[] { "nobody" }, bean.getInvalidAddresses());
	}

	/** A call's server override holds for that call alone: the next call reaches the settings' server. */
	@Test
	public void mailServerOverrideHoldsForItsCall() throws Exception {
		GreenMail settings = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
		settings.start();
		try {
			File dir = tmp.newFolder("app");
			// The app's settings define an SMTP server with the id "shop", which the mail unit
			// below is configured to use.
			FileUtils.writeStringToFile(new File(dir, "app.properties"), "smtp.shop.url=127.0.0.1\nsmtp.shop.port="
					+ settings.getSmtp().getPort() + "\nsmtp.shop.from=shop@example.org", "UTF-8");
			TestApp other = TestApp.build(dir, new String[][] { { "mail", MailUnitService.class.getName(),
					"<MailUnit smtpServerId='shop'><SubjectTemplate>hi</SubjectTemplate></MailUnit>" } });
			// This call's serverPort points it at the test rule's server, while the next call has
			// no override and reaches the settings' server.
			other.run("mail", "mail.to=first@example.net", "mail.serverPort=" + smtp.getSmtp().getPort());
			other.run("mail", "mail.to=second@example.net");
			assertEquals(1, smtp.getReceivedMessages().length);
			assertEquals("second@example.net", settings.getReceivedMessages()[0].getAllRecipients()[0].toString());
		} finally {
			settings.stop();
		}
	}

	@Test
	public void scriptUsesTheDatabase() throws Exception {
		ScriptUnitBean bean = (ScriptUnitBean) run("discount", "discount.category=Books", "discount.percent=10");
		assertEquals("success", bean.getResultCode());
		Map result = (Map) bean.getResult();
		assertEquals(Arrays.asList(new String[] { "Dune", "Emma" }), result.get("names"));
		// A 10% discount turns Books prices 9.90 and 7.50 into 8.91 and 6.75, and 8.91 + 6.75 =
		// 15.66. Those values are also written to the database.
		assertEquals(new BigDecimal("15.66"), result.get("total"));
		assertEquals(Arrays.asList(new BigDecimal[] { new BigDecimal("8.91"), new BigDecimal("6.75") }), prices("Books"));
	}

	/** A script that throws ends in the error result, and what it wrote is rolled back. */
	@Test
	public void scriptError() throws Exception {
		ScriptUnitBean bean = (ScriptUnitBean) run("discount", "discount.category=Books", "discount.percent=90");
		assertEquals("error", bean.getResultCode());
		// The prices are the same as before the call.
		assertEquals(Arrays.asList(new BigDecimal[] { new BigDecimal("9.90"), new BigDecimal("7.50") }), prices("Books"));
	}

	@Test
	public void selectSortedSessionObjects() throws Exception {
		app.run("createCart", "createCart.cartName=mine");
		app.run("addCartItems", "addCartItems.itemName=pen", "addCartItems.itemName=ink", "addCartItems.itemName=pad",
				"addCartItems.quantity=2", "addCartItems.quantity=5", "addCartItems.quantity=3", "addCartItems.CartItem2Cart.cartOID=1");
		// Of the three names only pen and ink exist, so 2 rows come back. Each row also carries
		// the connected cart's name through the CartItem2Cart role.
		Map out = (Map) run("selectItems", "selectItems.name=pen", "selectItems.name=ink", "selectItems.name=cap");
		assertEquals("success", out.get("resultCode"));
		assertEquals(2, out.get("dataSize"));
		assertArrayEquals(new Object[] { "ink", "pen" }, (Object[]) out.get("itemNameArray"));
		assertArrayEquals(new Object[] { 5, 2 }, (Object[]) out.get("quantityArray"));
		assertArrayEquals(new Object[] { "mine", "mine" }, (Object[]) out.get("CartItem2Cart_cartNameArray"));
		// maxResults=1 limits the pad selection to its single row, OID 3.
		out = (Map) run("selectItems", "selectItems.name=pad", "selectItems.maxResults=1");
		assertArrayEquals(new Object[] { 3 }, (Object[]) out.get("cartItemOIDArray"));
	}

	@Test
	public void emptySelection() throws Exception {
		app.run("addCartItems", "addCartItems.itemName=pen");
		Map out = (Map) run("selectItems", "selectItems.name=cap");
		assertEquals(0, out.get("dataSize"));
		// A filter that matches nothing gives empty arrays.
		assertArrayEquals(new Object[0], (Object[]) out.get("itemNameArray"));
		out = (Map) run("selectItems");
		assertEquals(0, out.get("dataSize"));
		// With no filter input at all the size is 0 and the array output is null rather than
		// empty.
		assertEquals(null, out.get("itemNameArray"));
	}
}
