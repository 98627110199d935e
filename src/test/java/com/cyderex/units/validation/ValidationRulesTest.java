/*
 * Tests the validation rule services (mandatory, like, regular expression, HTML sanitizer and
 * value length) as units of the example app or of apps built from unit rows. Each step returns a
 * Validation holding the field and the next policy. The check helper turns a CONTINUE policy into
 * null, after asserting the field has no errors, and otherwise returns the first error's key.
 * Rules with bad settings surface as an IllegalStateException wrapping an RTXException.
 */
package com.cyderex.units.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.validation.NextValidationPolicy;
import com.cyderex.rtx.validation.ValidationError;

import example.Main.Validation;
import example.TestApp;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ValidationRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String MANDATORY = MandatoryValidationRuleService.class.getName();

	private static final String LIKE = LikeValidationRuleService.class.getName();

	private static final String LENGTH = ValueLengthValidationRuleService.class.getName();

	/** The error key of a failed validation, or null when it passed. */
	private static String check(TestApp app, String... step) throws Exception {
		Validation v = (Validation) app.run(step);
		if (v.policy == NextValidationPolicy.CONTINUE) {
			assertTrue(v.field.getErrors().isEmpty());
			return null;
		}
		return ((ValidationError) v.field.getErrors().get(0)).getKey();
	}

	@Test
	public void mandatoryRequiresInputWhenTheCompanionHolds() throws Exception {
		TestApp app = TestApp.example();
		assertEquals("mandatory", check(app, "mandatory", "value="));
		assertNull(check(app, "mandatory", "value=x"));
		// The companion country is matched regardless of case ("it" counts), and a different
		// country makes the empty zip acceptable.
		assertEquals("zipRequired", check(app, "zipIfItaly", "country=it", "value="));
		assertNull(check(app, "zipIfItaly", "country=FR", "value="));
		assertEquals("mandatory", check(app, "noteIfAmountGt", "amount=150", "value="));
		assertNull(check(app, "noteIfAmountGt", "amount=90", "value="));
	}

	@Test
	public void mandatoryPredicates() throws Exception {
		String[] predicates = { "", "eq", "neq", "lt", "lteq", "gt", "gteq" };
		String[][] units = new String[predicates.length][];
		for (int i = 0; i < predicates.length; i++) {
			// Each unit's id is "m" plus its predicate, and each compares the companion field c
			// with the value "b".
			units[i] = new String[] { "m" + predicates[i], MANDATORY,
					"<CompanionField>c</CompanionField><Predicate>" + predicates[i] + "</Predicate><Value>b</Value>" };
		}
		TestApp app = TestApp.build(tmp.getRoot(), units);
		// companion value -> whether the field is then required, per predicate
		String[][] table = { { "a", "m", "mneq", "mlt", "mlteq" }, { "b", "m", "meq", "mlteq", "mgteq" },
				{ "c", "m", "mneq", "mgt", "mgteq" }, { "10", "m", "mneq", "mlt", "mlteq" } };
		for (int row = 0; row < table.length; row++) {
			for (int i = 0; i < predicates.length; i++) {
				String id = "m" + predicates[i];
				// Columns 1 to 4 hold the ids, and any id not listed must pass with an empty
				// value.
				boolean required = java.util.Arrays.asList(table[row]).subList(1, 5).contains(id);
				assertEquals(id + " with " + table[row][0], required ? "mandatory" : null,
						check(app, id, "c=" + table[row][0], "value="));
			}
		}
		// The predicate-less rule requires the field only when the companion has a value.
		assertNull("an empty companion and no expected value", check(app, "m", "c=", "value="));
	}

	@Test
	public void likeAgainstAValueAndAField() throws Exception {
		TestApp app = TestApp.example();
		assertEquals("like.startsWith", check(app, "webAddress", "value=ftp://x"));
		assertNull(check(app, "webAddress", "value=https://x"));
		assertNull(check(app, "webAddress", "value="));
		assertEquals("like.notContains", check(app, "noSpam", "value=Cheap CASINO"));
		assertNull(check(app, "noSpam", "value=Cheap flights"));
		// The field form of the rule reads its expected suffix from the domain input, and the
		// error carries that field's name for the localized message.
		Validation v = (Validation) app.run("endsWithDomain", "value=a@example.org", "domain=example.com");
		ValidationError error = (ValidationError) v.field.getErrors().get(0);
		assertEquals("like.endsWith.field", error.getKey());
		assertEquals("domain", error.getArgs().get("otherFieldName"));
		assertEquals("The value must end with the value of domain (example.com).",
				app.mgr.getLocalizationService().getMessage(error.getKey(), error.getArgs()));
		assertNull(check(app, "endsWithDomain", "value=a@example.com", "domain=example.com"));
	}

	@Test
	public void likePredicatesAndCase() throws Exception {
		TestApp app = TestApp.build(tmp.getRoot(), new String[][] {
				{ "contains", LIKE, "<Predicate>contains</Predicate><Value>Ab</Value>" },
				{ "containsIc", LIKE, "<Predicate>contains</Predicate><IgnoreCase>true</IgnoreCase><Value>Ab</Value>" },
				{ "notStarts", LIKE, "<Predicate>notStartsWith</Predicate><Value>x;y</Value>" },
				{ "ends", LIKE, "<Predicate>endsWith</Predicate><Value>.pdf</Value>" } });
		assertNull(check(app, "contains", "value=xAby"));
		assertEquals("like.contains", check(app, "contains", "value=xaby"));
		assertNull(check(app, "containsIc", "value=xaby"));
		assertEquals("like.notStartsWith", check(app, "notStarts", "value=yes"));
		assertNull(check(app, "notStarts", "value=no"));
		// For a file input the file name is matched, so a.pdf passes and pom.xml fails.
		assertNull(check(app, "ends", "value=@" + writeFile("a.pdf", 10).getPath()));
		assertEquals("like.endsWith", check(app, "ends", "value=@pom.xml"));
		try {
			// A like rule without a Value fails when the step runs, wrapped in an
			// IllegalStateException.
			TestApp.build(tmp.newFolder(), new String[][] { { "bad", LIKE, "<Predicate>contains</Predicate>" } })
					.run("bad", "value=x");
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getCause() instanceof RTXException);
		}
	}

	@Test
	public void regularExpression() throws Exception {
		TestApp app = TestApp.example();
		assertEquals("regularExpression", check(app, "zipCode", "value=12a45"));
		assertNull(check(app, "zipCode", "value=12345"));
		TestApp bad = TestApp.build(tmp.getRoot(), new String[][] {
				{ "bad", RegularExpressionValidationRuleService.class.getName(), "<Regex>a(b</Regex>" } });
		try {
			// The bad pattern is accepted when the app is built and fails only when a value is
			// validated.
			bad.run("bad", "value=ab");
			fail("a bad pattern fails when a value is validated");
		} catch (RuntimeException e) {
			// ORO's MalformedCachePatternException
		}
	}

	@Test
	public void htmlSanitizerStripsScriptsAndHandlers() throws Exception {
		Validation v = (Validation) TestApp.example().run("sanitizer",
				"value=<p onclick=\"x()\" data-id=\"1\" data-x=\"2\">hi<script>alert(1)</script></p>");
		assertEquals(NextValidationPolicy.CONTINUE, v.policy);
		// The script element and the onclick handler are dropped, data-x goes as well, and data-id
		// is kept.
		assertEquals("<p data-id=\"1\">hi</p>", v.field.getValue());
	}

	@Test
	public void valueLengthOfTextAndFiles() throws Exception {
		TestApp app = TestApp.example();
		Validation v = (Validation) app.run("shortText", "value=abcdefghijkl");
		ValidationError error = (ValidationError) v.field.getErrors().get(0);
		assertEquals("valueLength.max", error.getKey());
		// The twelve characters are reported as a Long length of 12.
		assertEquals(Long.valueOf(12), error.getArgs().get("valueLength"));
		assertNull(check(app, "shortText", "value=abc"));
		File big = writeFile("big.bin", 3 * 1024 * 1024);
		v = (Validation) app.run("smallFile", "value=@" + big.getPath());
		error = (ValidationError) v.field.getErrors().get(0);
		assertEquals("valueLength.blob.max", error.getKey());
		// A 3 * 1024 * 1024 byte file is reported as "3 MB", and the rejected file is removed from
		// the field.
		assertEquals("3 MB", error.getArgs().get("valueLength"));
		assertNull("the rejected file is cleared", v.field.getValue());
		assertNull(check(app, "smallFile", "value=@" + writeFile("small.bin", 1024).getPath()));
	}

	@Test
	public void valueLengthPredicatesAndAnInvalidLength() throws Exception {
		TestApp app = TestApp.build(tmp.getRoot(), new String[][] {
				{ "eq", LENGTH, "<Predicate>eq</Predicate><Value>3</Value>" },
				{ "neq", LENGTH, "<Predicate>neq</Predicate><Value>3</Value>" },
				{ "min", LENGTH, "<Predicate>min</Predicate><Value>3</Value>" },
				{ "bad", LENGTH, "<Predicate>max</Predicate><Value>2X</Value>" } });
		assertNull(check(app, "eq", "value=abc"));
		assertEquals("valueLength.eq", check(app, "eq", "value=ab"));
		assertEquals("valueLength.neq", check(app, "neq", "value=abc"));
		assertNull(check(app, "neq", "value=ab"));
		// An empty value is shorter than the minimum of 3.
		assertEquals("valueLength.min", check(app, "min", "value="));
		assertNull(check(app, "min", "value=abcd"));
		try {
			// The length "2X" is not a number, so the rule fails and the error surfaces when the
			// step runs.
			app.run("bad", "value=x");
			fail("an invalid length fails when the rule is created");
		} catch (IllegalStateException e) {
			assertTrue(e.getCause() instanceof RTXException);
		}
	}

	private File writeFile(String name, long length) throws Exception {
		File file = new File(tmp.getRoot(), name);
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		// setLength gives the file its size without writing any data.
		raf.setLength(length);
		raf.close();
		return file;
	}
}
