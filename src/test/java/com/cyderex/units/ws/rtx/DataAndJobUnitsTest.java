/*
 * Runs units of the example application through TestApp, each step being a unit id followed by
 * "unit.param=value" arguments, and checks the Map result of the chain it returns. Exports are
 * read by XPath over the XMLDocumentBean that a unit such as exportCatalog or catalogXml yields,
 * so an import is checked by exporting again after it. JUnit builds a new instance, and so a new
 * TestApp and session context, for every test. The job manager is disposed after every test.
 */
package com.cyderex.units.ws.rtx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.rtx.RTXJobManagerService;
import com.cyderex.units.ws.rtx.beans.XMLDocumentBean;

import example.Main.Chain;
import example.TestApp;

import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * The XML and JSON data units and the job units of the example application, on its database and
 * its session.
 */
public class DataAndJobUnitsTest {

	private final TestApp app;

	public DataAndJobUnitsTest() throws Exception {
		app = TestApp.example();
	}

	/**
	 * Runs after every test, failed ones included, so the job manager is disposed even when a
	 * scheduled-job assertion throws.
	 */
	@After
	public void stopJobs() {
		((RTXJobManagerService) app.mgr.getService("_job.manager")).dispose();
	}

	/**
	 * The chain's result is cast to Map, so a step whose result is not a Map must call app.run
	 * directly.
	 */
	private Map run(String... step) throws Exception {
		return (Map) ((Chain) app.run(step)).result;
	}

	/** The text of an XPath in the document of a unit's XMLDocumentBean. */
	private String xml(String unitId, String xpath) throws Exception {
		// valueOf returns a string for any XPath: count() comes back as "3", and a path matching
		// nothing as an empty string, which the job test polls on.
		return ((XMLDocumentBean) run(unitId)).getXmlDocument().valueOf(xpath);
	}

	@Test
	public void xmlOutExportsRowsAndRelationships() throws Exception {
		// Rows come out as Instance elements of Attribute children, and relationships as
		// Source/Target OID pairs, so product 3 is expected to link to category 2.
		assertEquals("3", xml("exportCatalog", "count(/Root/Entity[@id='Product']/Instance)"));
		assertEquals("15.00", xml("exportCatalog", "//Instance[Attribute[@id='productOID']='3']/Attribute[@id='price']"));
		assertEquals("2", xml("exportCatalog", "//Relationship[@id='Product2Category']/Instance[Source='3']/Target"));
	}

	@Test
	public void xmlInUpdatesAKnownKeyAndInsertsAnUnknownOne() throws Exception {
		Map bean = run("readImport");
		assertEquals("success", bean.get("resultCode"));
		// Import order is kept: OID 1 is the known key that was updated, and 4 is the new row
		// added after the three existing ones.
		assertArrayEquals(new Object[] { 1, 4 }, (Object[]) bean.get("productOIDArray"));
		// Exporting again shows the update (Dune now costs 8.50), the insert (four instances), and
		// the new product 4 linked to category 3.
		assertEquals("8.50", xml("exportCatalog", "//Instance[Attribute[@id='productName']='Dune']/Attribute[@id='price']"));
		assertEquals("4", xml("exportCatalog", "count(//Entity/Instance)"));
		assertEquals("3", xml("exportCatalog", "//Relationship/Instance[Source='4']/Target"));
	}

	@Test
	public void hierarchicalXmlOfTheDatabaseAndOfTheSession() throws Exception {
		assertEquals("Dune,Emma", xml("catalogXml", "concat(/Category/Instance[name='Books']/Product[@level='products']/Instance[1]/name, ',',"
				+ " /Category/Instance[name='Books']/Product/Instance[2]/name)"));
		run("createCart", "createCart.cartName=mine");
		// Repeated names form parallel arrays: pen with quantity 1 and ink with quantity 3, both
		// linked to cart 1.
		run("addCartItems", "addCartItems.itemName=pen", "addCartItems.itemName=ink", "addCartItems.quantity=1",
				"addCartItems.quantity=3", "addCartItems.CartItem2Cart.cartOID=1");
		// ink is expected as Instance[1] although pen was passed first, so the order of items here
		// is not the order in which they were added.
		assertEquals("ink:3", xml("cartsXml", "concat(/Cart/Instance[name='mine']/CartItem[@level='items']/Instance[1]/name, ':',"
				+ " /Cart/Instance/CartItem/Instance[1]/quantity)"));
	}

	@Test
	public void jsonExportAndImportByKey() throws Exception {
		assertEquals("[{\"oid\":3,\"name\":\"Abbey Road\",\"price\":15.00,\"released\":\"2024-06-01\",\"category\":{\"name\":\"Music\"}}]",
				String.valueOf(run("productsToJson", "productsToJson.productOID=3").get("jsonDocument")));
		Map bean = run("jsonToProducts", "jsonToProducts.jsonDocument=[{\"name\":\"Emma\",\"price\":5},"
				+ "{\"name\":\"Neuromancer\",\"price\":6.5,\"category\":{\"name\":\"Novels\"}}]");
		// Emma is matched to the existing OID 2; Neuromancer gets the new OID 4.
		assertArrayEquals(new Object[] { 2, 4 }, (Object[]) bean.get("productOID"));
		String json = String.valueOf(run("productsToJson", "productsToJson.productOID=2", "productsToJson.productOID=4").get("jsonDocument"));
		assertTrue(json, json.contains("\"name\":\"Emma\",\"price\":5.00"));
		// The price 6.5 comes back formatted as 6.50, and the date never given comes back as null.
		assertTrue(json, json.contains("\"name\":\"Neuromancer\",\"price\":6.50,\"released\":null,\"category\":{\"name\":\"Novels\"}"));
	}

	@Test
	public void jsonOfTheXsdMappingLinksEveryItemToItsCart() throws Exception {
		run("createCart", "createCart.cartName=mine");
		Map bean = run("jsonToCartItems", "jsonToCartItems.jsonDocument={\"name\":\"pen\",\"quantity\":2}",
				"jsonToCartItems.jsonDocument={\"name\":\"ink\",\"quantity\":1}", "jsonToCartItems.CartItem2Cart.cartOID=1");
		assertArrayEquals(new Object[] { 1, 2 }, (Object[]) bean.get("cartItemOID"));
		assertEquals("{\"name\":\"mine\",\"items\":[{\"name\":\"pen\",\"quantity\":2},{\"name\":\"ink\",\"quantity\":1}]}",
				String.valueOf(((Object[]) run("cartToJson", "cartToJson.cartOID=1").get("jsonDocument"))[0]));
	}

	@Test
	public void scheduledJobRunsItsChainUntilCancelled() throws Exception {
		Map bean = run("scheduleCategory", "scheduleCategory.seconds=1", "scheduleCategory.categoryName=Comics");
		assertEquals("categoryJob.1", bean.get("jobInstanceId"));
		// Polls at most 50 times, 100 ms apart (about 5 seconds), until the Comics category
		// appears.
		for (int i = 0; i < 50 && xml("catalogXml", "/Category/Instance[name='Comics']/oid").length() == 0; i++) {
			Thread.sleep(100);
		}
		// [1] takes the first Comics row, since a job that repeats every second may have inserted
		// more than one by now.
		assertEquals("6", xml("catalogXml", "/Category/Instance[name='Comics'][1]/oid"));
		assertEquals("success", run("cancelJob", "cancelJob.jobInstanceId=categoryJob.1").get("resultCode"));
		// A second cancel of the same id fails, and so does a blank id.
		assertEquals("error", run("cancelJob", "cancelJob.jobInstanceId=categoryJob.1").get("resultCode"));
		assertEquals("error", run("cancelJob", "cancelJob.jobInstanceId= ").get("resultCode"));
	}

	@Test
	public void scheduleWithoutTheParameterOfItsPolicyEndsInError() throws Exception {
		// Without the seconds parameter, no job instance id is returned.
		Map bean = run("scheduleCategory", "scheduleCategory.categoryName=Comics");
		assertEquals("error", bean.get("resultCode"));
		assertNull(bean.get("jobInstanceId"));
	}
}
