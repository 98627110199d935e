/*
 * Runs the example database operations (create, bulk import, modify, HQL bulk modify and stored
 * procedures) through TestApp steps and checks the rows with HQL queries. Each query opens its own
 * Hibernate session, so it reads only what the operation left in the database. The example data
 * starts with three products (OIDs 1 to 3), so the first new product gets OID 4. Inputs given once
 * apply to every object, while repeated inputs pair up by position.
 */
package com.cyderex.units.operation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.db.HibernateService;

import example.Main.Chain;
import example.TestApp;
import example.model.Product;

import java.io.File;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.hibernate.Session;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DbOperationsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit makes a new instance for each test method, so each test gets a freshly built example
	 * app and its database.
	 */
	private final TestApp app;

	public DbOperationsTest() throws Exception {
		app = TestApp.example();
	}

	/**
	 * Unwraps the result map of the chain's last step, which holds resultCode and the output
	 * arrays.
	 */
	private Map run(String... step) throws Exception {
		return (Map) ((Chain) app.run(step)).result;
	}

	/** The rows of an HQL query on the example database. */
	private List query(String hql) {
		// The session is closed in the finally block whether or not list() throws, so no query
		// leaves a session open.
		Session session = ((HibernateService) app.mgr.getService("db1.hibernate", HibernateService.class)).openSession();
		try {
			return session.createQuery(hql).list();
		} finally {
			session.close();
		}
	}

	@Test
	public void createWithPhotoCategoryAndTags() throws Exception {
		File photo = tmp.newFile("cover.png");
		FileUtils.writeStringToFile(photo, "png", "UTF-8");
		// An "@" prefix turns the input into the file at that path, so photo becomes a BLOB. The
		// two tag values both attach to the one product.
		Map out = run("createProduct", "createProduct.productName=Solaris", "createProduct.price=12.5",
				"createProduct.photo=@" + photo.getPath(), "createProduct.category=Books", "createProduct.tag=new",
				"createProduct.tag=sale");
		assertEquals("success", out.get("resultCode"));
		assertArrayEquals(new Object[] { 4 }, (Object[]) out.get("productOIDArray"));
		// The photo file holds the three characters "png", so the stored BLOB is 3 bytes long.
		assertEquals(3, ((RTXBLOBData) ((Object[]) out.get("photoArray"))[0]).getLength());
		Object[] row = (Object[]) query("select p.price, p.category.name, p.photoRef, count(t) from example.model.Product p"
				+ " join p.tags t where p.name = 'Solaris' group by p.price, p.category.name, p.photoRef").get(0);
		// The price input 12.5 comes back as 12.50 because the column keeps two decimals.
		assertEquals(new BigDecimal("12.50"), row[0]);
		assertEquals("Books", row[1]);
		assertEquals("png", FileUtils.readFileToString(app.mgr.getBLOBService().getFile((String) row[2]), "UTF-8"));
		// count(t) over the joined tags is a Long: one row per tag, so the two tag inputs give 2L.
		assertEquals(2L, row[3]);
	}

	@Test
	public void bulkImportReplacesAllProducts() throws Exception {
		Map out = run("importProducts", "importProducts.productName=X", "importProducts.productName=Y",
				"importProducts.price=1", "importProducts.price=2", "importProducts.category=Music");
		// Two names with two prices make two products, OIDs 4 and 5, and the single category value
		// goes to both.
		assertArrayEquals(new Object[] { 4, 5 }, (Object[]) out.get("productOIDArray"));
		assertEquals(Arrays.asList(new Object[] { "X", "Y" }),
				query("select p.name from example.model.Product p where p.category.name = 'Music' order by p.oid"));
		// Only the two imported products remain, so the import removed the three example products
		// first.
		assertEquals(2, query("from example.model.Product").size());
	}

	@Test
	public void bulkImportWithOneEntityBean() throws Exception {
		// one bean applies to every object, as a one-element input array does
		Product bean = new Product();
		bean.setName("P");
		// A local context is built by hand so that an entity bean object can be passed, which
		// string inputs cannot carry.
		Map ctx = ContextFactory.createNewLocalContext();
		ctx.put("importProducts.entityBeans", new Object[] { bean });
		// One bean with two categories yields two products named P, one in each category, sorted
		// here as Books then Music.
		ctx.put("importProducts.category", new String[] { "Music", "Books" });
		Map out = (Map) app.mgr.executeChain("importProducts", ctx, app.session, null);
		assertArrayEquals(new Object[] { 4, 5 }, (Object[]) out.get("productOIDArray"));
		assertEquals(Arrays.asList(new Object[] { "Books", "Music" }),
				query("select p.category.name from example.model.Product p where p.name = 'P' order by p.category.name"));
	}

	@Test
	public void failuresRollBackTheirObjects() throws Exception {
		// a product without its mandatory name: the one before it is rolled back too, the delete stays
		Map out = run("importProducts", "importProducts.productName=Z", "importProducts.productName=$$NULL$$");
		assertEquals("error", out.get("resultCode"));
		assertEquals(0, query("from example.model.Product").size());
		// Two names against three prices is an error, and no product is left behind.
		out = run("importProducts", "importProducts.productName=A", "importProducts.productName=B",
				"importProducts.price=1", "importProducts.price=2", "importProducts.price=3");
		assertEquals("error", out.get("resultCode"));
		assertEquals("error", run("createProduct", "createProduct.price=1").get("resultCode"));
		assertEquals(0, query("from example.model.Product").size());
	}

	@Test
	public void modifyByKeysWithRoles() throws Exception {
		// Keys 1 and 2 both take price 11, category 2 and tag 1. Product 3 keeps its price of
		// 15.00, as the next queries show.
		Map out = run("modifyProduct", "modifyProduct.oid=1", "modifyProduct.oid=2", "modifyProduct.price=11",
				"modifyProduct.Product2Category.categoryOID=2", "modifyProduct.Product2Tag.tagOID=1");
		assertEquals(2, ((Object[]) out.get("productOIDArray")).length);
		assertEquals(Arrays.asList(new Object[] { "Dune", "Emma", "Abbey Road" }),
				query("select p.name from example.model.Product p where p.category.name = 'Music' order by p.oid"));
		assertEquals(Arrays.asList(new Object[] { new BigDecimal("11.00"), new BigDecimal("11.00"), new BigDecimal("15.00") }),
				query("select p.price from example.model.Product p order by p.oid"));
		assertEquals(Arrays.asList(new Object[] { "new", "new", "new" }),
				query("select t.name from example.model.Product p join p.tags t order by p.oid"));
	}

	@Test
	public void hqlBulkModifyInChunks() throws Exception {
		// Adds product 4 to Books, so Books then holds keys 1, 2 and 4.
		run("createProduct", "createProduct.productName=Solaris", "createProduct.category=Books");
		// three keys, at most two a statement
		Map out = run("setCategoryPrice", "setCategoryPrice.category=Books", "setCategoryPrice.price=5");
		// The keys come back as strings, in key order. Product 3, which is not in Books, keeps
		// 15.00.
		assertEquals(Arrays.asList((Object[]) out.get("productOIDArray")), Arrays.asList(new Object[] { "1", "2", "4" }));
		assertEquals(Arrays.asList(new Object[] { new BigDecimal("5.00"), new BigDecimal("5.00"), new BigDecimal("15.00"),
				new BigDecimal("5.00") }), query("select p.price from example.model.Product p order by p.oid"));
	}

	@Test
	public void storedProcedureModes() throws Exception {
		run("createProduct", "createProduct.productName=Solaris", "createProduct.price=2.60", "createProduct.category=Books");
		// Books has three products after the insert above. The amount 10 goes in and comes back
		// changed, as an output array.
		Map out = run("categoryTotal", "categoryTotal.category=Books", "categoryTotal.amount=10");
		assertArrayEquals(new Object[] { 3 }, (Object[]) out.get("productCount"));
		assertArrayEquals(new Object[] { new BigDecimal("18.00") }, (Object[]) out.get("amount"));
		assertArrayEquals(new Object[] { 1 }, (Object[]) run("productCount", "productCount.category=Music").get("count"));
		out = run("listProducts", "listProducts.category=Books");
		// listProducts returns one array per column, with rows ordered by name.
		assertArrayEquals(new Object[] { "Dune", "Emma", "Solaris" }, (Object[]) out.get("name"));
		assertArrayEquals(new Object[] { new BigDecimal("9.90"), new BigDecimal("7.50"), new BigDecimal("2.60") },
				(Object[]) out.get("price"));
		assertEquals("success", out.get("resultCode"));
		// Leaving out the category fails the step with an error message rather than an exception.
		out = run("categoryTotal", "categoryTotal.amount=10");
		assertEquals("error", out.get("resultCode"));
		assertTrue(((String) out.get("errorMessage")).contains("needs a category"));
	}
}
