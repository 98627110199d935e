/*
 * Drives the entry, multi-entry and multi-message units and a reCAPTCHA validation rule of the
 * example app. Each form is shown with a "/form" step and posted with a "/submit" step. The
 * returned Form exposes the shown bean, the submitted values, the validation errors, the values
 * passed on, and the chain run after a valid submit, which is null when validation fails. The
 * errors, message and rows helpers flatten these into lists. The reCAPTCHA test starts a local
 * HTTP server that answers verification posts, then builds a separate app from files in a
 * temporary folder.
 */
package com.cyderex.units.content.rtx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyderex.rtx.beans.BasicContentUnitBean;
import com.cyderex.rtx.validation.RTXField;
import com.cyderex.rtx.validation.ValidationError;
import com.cyderex.units.content.rtx.beans.MultiEntryDataBean;
import com.cyderex.units.content.rtx.validation.RecaptchaValidationRuleService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import example.Forms.Form;
import example.TestApp;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The entry units, the multi-message unit and the reCAPTCHA rule of 002_rtx, as the host shows and submits their forms. */
public class EntryUnitsTest {

	/**
	 * TemporaryFolder gives each test a new directory and deletes it afterwards; only the
	 * reCAPTCHA test writes to it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final TestApp app;

	public EntryUnitsTest() throws Exception {
		app = TestApp.example();
	}

	/** The error keys of a submit, as "field key". */
	private static List errors(Form form) {
		// Gives one "name key" entry per failing field, taken from the field's first
		// ValidationError only. It assumes each listed field has at least one error.
		List errors = new ArrayList();
		for (int i = 0; i < form.errors.size(); i++) {
			RTXField field = (RTXField) form.errors.get(i);
			errors.add(field.getName() + " " + ((ValidationError) field.getErrors().get(0)).getKey());
		}
		return errors;
	}

	private static Object message(Form form) {
		// Reads the first message from the data array of the unit that a valid submit chained to.
		return ((Object[]) ((BasicContentUnitBean) form.chain.result).getData())[0];
	}

	/** The rows of a multi-entry form: one map of field values per row. */
	private static List rows(Form form, String unitId) {
		// Follows the MultiEntryDataBean's own iteration order and keeps each row's field map.
		List rows = new ArrayList();
		for (Object row : (MultiEntryDataBean) form.bean.get(unitId)) {
			rows.add(((MultiEntryDataBean.MultiEntryRowBean) row).getMap());
		}
		return rows;
	}

	@Test
	public void entryFormShowsPreloadsAndOptionsThenSubmitsItsValues() throws Exception {
		// Preloading by name fills the form with Dune's stored values. The price appears as "9.90"
		// and as "9.9" in its locale form. The form also gets the category keys and labels for the
		// select.
		Form form = (Form) app.run("productEntry/form", "productEntry.name=Dune");
		assertEquals("Dune", form.bean.get("name"));
		assertEquals("9.90", form.bean.get("price"));
		assertEquals("9.9", form.bean.get("price_locale"));
		assertEquals("1", form.bean.get("category"));
		assertArrayEquals(new String[] { "1", "2", "3" }, (Object[]) form.bean.get("categoryList"));
		assertArrayEquals(new String[] { "Books", "Music", "Novels" }, (Object[]) form.bean.get("categoryLabelList"));
		form = (Form) app.run("productEntry/submit", "name=Solaris", "price=12.00", "category=2", "tags=new", "tags=sale");
		// The replaceAll cuts the tags entry off the map's string form, because tags holds an
		// array that is checked by assertArrayEquals on the next line.
		assertEquals("{name=Solaris, price=12.00, category=2}", form.values.toString().replaceAll(", tags=.*", "}"));
		assertArrayEquals(new String[] { "new", "sale" }, (Object[]) form.values.get("tags"));
		// The XML passed on to productSaved has one Value node per tag, and the chained message
		// fills in the name and both tags.
		Document xml = (Document) form.passed.get("productSaved.form");
		assertEquals("Solaris", xml.valueOf("/Form/Name[@field='name']"));
		assertEquals(2, xml.selectNodes("/Form/Tags/Value").size());
		assertEquals("Product Solaris (tags: new and sale) was entered in the example shop.", message(form));
	}

	@Test
	public void validationErrorsKeepTheFormsValues() throws Exception {
		app.run("productEntry/form", "productEntry.name=Dune");
		// Both the overlong name and the non-numeric price are reported, in field order, and no
		// chain runs.
		Form form = (Form) app.run("productEntry/submit", "name=Hitchhiker's", "price=abc");
		assertEquals(Arrays.asList("name valueLength.max", "price amount"), errors(form));
		assertNull(form.chain);
		form = (Form) app.run("productEntry/submit", "name=", "price=1");
		assertEquals(Arrays.asList("name mandatory"), errors(form));
		// The next form shows the last submitted values, an empty name and price 1, not the Dune
		// preload.
		form = (Form) app.run("productEntry/form");
		assertEquals("", form.bean.get("name"));
		assertEquals("1", form.bean.get("price"));
	}

	@Test
	public void multiEntryFormTakesSeveralRows() throws Exception {
		// The multi-entry form starts with three blank rows.
		Form form = (Form) app.run("itemsEntry/form");
		assertEquals(3, rows(form, "itemsEntry").size());
		form = (Form) app.run("itemsEntry/submit", "itemsEntry[0].value(name)=pen", "itemsEntry[0].value(quantity)=2",
				"itemsEntry[1].value(name)=ink", "itemsEntry[1].value(quantity)=5", "itemsEntry[2].value(name)=",
				"itemsEntry[2].value(quantity)=");
		// Submitted values map each field to an array over the rows and keep the blank third row's
		// empty name. The chained unit only receives keys 1 and 2, the two items created on a
		// fresh app.
		assertArrayEquals(new Object[] { "pen", "ink", "" }, (Object[]) form.values.get("name"));
		assertArrayEquals(new Object[] { 1, 2 }, (Object[]) ((Map) form.chain.result).get("cartItemOIDArray"));
		form = (Form) app.run("itemsEntry/submit", "itemsEntry[0].value(name)=cap", "itemsEntry[0].value(quantity)=x");
		// A non-numeric quantity is reported under the row's indexed field name.
		assertEquals(Arrays.asList("itemsEntry[0].value(quantity) amount"), errors(form));
	}

	@Test
	public void blankRowsAreSkippedDownToTheMinimumLength() throws Exception {
		// Four preloaded names, two of them blank, give only two rows because the blank ones are
		// dropped.
		Form form = (Form) app.run("itemsEntry/form", "itemsEntry.name=pen", "itemsEntry.name=ink", "itemsEntry.name=",
				"itemsEntry.name=");
		assertEquals(2, rows(form, "itemsEntry").size());
		form = (Form) app.run("itemsEntry/submit", "itemsEntry[0].value(name)=pen", "itemsEntry[2].value(name)=pad");
		// Rows 0 and 2 give two names; row 1, which was not submitted, leaves no entry.
		assertArrayEquals(new Object[] { "pen", "pad" }, (Object[]) form.values.get("name"));
		// A single blank preload still gives the minimum of three rows, each with an empty map.
		form = (Form) app.run("itemsEntry/form", "itemsEntry.name=");
		assertEquals(3, rows(form, "itemsEntry").size());
		assertEquals(0, ((Map) rows(form, "itemsEntry").get(0)).size());
	}

	@Test
	public void entityEntryStoresTheEditedProduct() throws Exception {
		// Editing product 2 preloads Emma's values, and having no tags gives an empty array rather
		// than null.
		Form form = (Form) app.run("productEdit/form", "productEdit.productOID=2");
		assertEquals("Emma", form.bean.get("name"));
		assertEquals("7.50", form.bean.get("price"));
		assertEquals("1", form.bean.get("category"));
		assertArrayEquals(new String[0], (Object[]) form.bean.get("tags"));
		// After a successful submit, the next form for the same key shows the new price, category
		// and tag.
		form = (Form) app.run("productEdit/submit", "name=Emma", "price=8.00", "category=2", "tags=1");
		assertEquals("success", ((Map) form.chain.result).get("resultCode"));
		form = (Form) app.run("productEdit/form", "productEdit.productOID=2");
		assertEquals("8.00", form.bean.get("price"));
		assertEquals("2", form.bean.get("category"));
		assertArrayEquals(new String[] { "1" }, (Object[]) form.bean.get("tags"));
	}

	@Test
	public void entityMultiEntryEditsCartItemsAndGivesTheRemovedKeys() throws Exception {
		// The two added items get keys 1 and 2, which the edit form below preloads.
		app.run("addCartItems", "addCartItems.itemName=pen", "addCartItems.itemName=ink", "addCartItems.quantity=1",
				"addCartItems.quantity=3");
		Form form = (Form) app.run("cartItemsEdit/form", "cartItemsEdit.cartItemOID=1", "cartItemsEdit.cartItemOID=2");
		assertEquals("[{quantity=1, name=pen, key=1}, {quantity=3, name=ink, key=2}]", rows(form, "cartItemsEdit").toString());
		// Submitting only the row with key 1 updates it. The dropped key 2 goes into removedItems
		// as an Integer, while the chain gets the kept key as the string "1".
		form = (Form) app.run("cartItemsEdit/submit", "cartItemsEdit[0].value(key)=1", "cartItemsEdit[0].value(name)=pencil",
				"cartItemsEdit[0].value(quantity)=4");
		assertArrayEquals(new Object[] { Integer.valueOf(2) }, (Object[]) form.passed.get("removedItems"));
		assertArrayEquals(new Object[] { "1" }, (Object[]) ((Map) form.chain.result).get("cartItemOIDArray"));
		form = (Form) app.run("cartItemsEdit/form", "cartItemsEdit.cartItemOID=1");
		assertEquals("[{quantity=4, name=pencil, key=1}]", rows(form, "cartItemsEdit").toString());
	}

	@Test
	public void multiMessageFillsPlaceholders() throws Exception {
		// With no shownMessages input, the unit's default message fills its single placeholder
		// with both names joined by ", ". With two shown messages, each takes one name in turn.
		// The $$NULL$$ value leaves no messages, so the data size is 0.
		BasicContentUnitBean bean = (BasicContentUnitBean) app.run("greeting/", "greeting.name=Ann", "greeting.name=Bob");
		assertArrayEquals(new Object[] { "Hello Ann, Bob, welcome to our shop!" }, (Object[]) bean.getData());
		bean = (BasicContentUnitBean) app.run("greeting/", "greeting.shownMessages=Hi $$name$$", "greeting.shownMessages=Bye $$name$$",
				"greeting.name=Ann", "greeting.name=Bob");
		assertArrayEquals(new Object[] { "Hi Ann", "Bye Bob" }, (Object[]) bean.getData());
		assertEquals(0, app.run("greeting/dataSize", "greeting.shownMessages=$$NULL$$"));
	}

	@Test
	public void placeholdersTakeTheirDefaults() throws Exception {
		// A missing name falls back to the "(no name)" default. $$NULL$$ for tags empties that
		// placeholder instead of using a default.
		BasicContentUnitBean bean = (BasicContentUnitBean) app.run("productSaved/", "productSaved.tags=new");
		assertArrayEquals(new Object[] { "Product (no name) (tags: new) was entered in the example shop." }, (Object[]) bean.getData());
		bean = (BasicContentUnitBean) app.run("productSaved/", "productSaved.name=Dune", "productSaved.tags=$$NULL$$");
		assertArrayEquals(new Object[] { "Product Dune (tags: ) was entered in the example shop." }, (Object[]) bean.getData());
	}

	@Test
	public void recaptchaAsksTheVerificationService() throws Exception {
		final List posted = new ArrayList();
		// Port 0 lets the system pick a free port, which is then written into app.properties as
		// the verification URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/siteverify", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				String form = IOUtils.toString(exchange.getRequestBody(), "UTF-8");
				posted.add(form);
				// The handler answers success only when the posted body contains "response=human",
				// so the rule passes for that answer and fails for any other.
				byte[] body = ("{\"success\": " + form.contains("response=human") + "}").getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		try {
			File dir = tmp.getRoot();
			FileUtils.writeStringToFile(new File(dir, "app.properties"), "recaptcha.verifyUrl=http://127.0.0.1:"
					+ server.getAddress().getPort() + "/siteverify", "UTF-8");
			// Each row pairs a unit id with a service class and its descriptor. The sign-up entry
			// unit's captcha field refers to the recaptcha rule by id.
			TestApp other = TestApp.build(dir, new String[][] {
					{ "recaptcha", RecaptchaValidationRuleService.class.getName(), "<SecretKey>s3cret</SecretKey>" },
					{ "signUp", EntryUnitService.class.getName(), "<FormFields><Field id='name' name='name'/></FormFields>"
							+ "<CaptchaField id='captcha' name='captcha'><ValidationRule ref='recaptcha'/></CaptchaField>" } });
			Form form = (Form) other.run("signUp/submit", "name=Ann", "g-recaptcha-response=human");
			assertEquals("Ann", form.values.get("name"));
			assertEquals("secret=s3cret&response=human", posted.get(0));
			form = (Form) other.run("signUp/submit", "name=Ann", "g-recaptcha-response=robot");
			assertEquals(Arrays.asList("captcha recaptcha"), errors(form));
			// A submit without g-recaptcha-response still posts to the service, with an empty
			// response, as the third recorded body shows.
			form = (Form) other.run("signUp/submit", "name=Ann");
			assertEquals(Arrays.asList("captcha recaptcha"), errors(form));
			assertEquals("secret=s3cret&response=", posted.get(2));
		} finally {
			// Runs in finally so the server stops even when an assertion fails.
			server.stop(0);
		}
	}
}
