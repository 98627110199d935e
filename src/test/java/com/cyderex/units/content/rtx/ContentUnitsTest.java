/*
 * Exercises the content units of the example app on product and category rows and on the session's
 * cart items. The constructor first adds two carts and four cart items. Each test runs a unit step
 * such as "productIndex/" with name=value inputs and checks the returned bean or map. A step with
 * a path after the slash, such as "/data.productName" or "/dataSize", returns that one value
 * instead of the bean. Most behaviours are checked on a product unit and on its cart item twin.
 * The field and checked helpers turn row sets and a form's checked keys into plain lists and
 * arrays for comparison.
 */
package com.cyderex.units.content.rtx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyderex.rtx.beans.BasicContentUnitBean;
import com.cyderex.units.content.rtx.beans.IndexUnitBean;
import com.cyderex.units.content.rtx.beans.MultiChoiceIndexUnitBean;
import com.cyderex.units.content.rtx.beans.PowerIndexUnitBean;

import example.Forms.Form;
import example.TestApp;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.junit.Test;

/** The content units of 002_rtx on the example database (db) and on cart items of the session (vdb). */
public class ContentUnitsTest {

	/**
	 * JUnit 4 builds a new test instance for each test method, so every test starts from the same
	 * two carts and four items and nothing carries over.
	 */
	private final TestApp app;

	/**
	 * The later cart item assertions depend on this setup. Items get keys 1 to 4 in the order pen,
	 * ink, pad, bow. Cart 1 is "mine" and cart 2 is "gifts".
	 */
	public ContentUnitsTest() throws Exception {
		app = TestApp.example();
		app.run("createCart", "createCart.cartName=mine");
		app.run("createCart", "createCart.cartName=gifts");
		// The repeated itemName, quantity and delivery inputs pair up by position, so pen gets
		// quantity 1, ink 3 and pad 2. The single cartOID input puts all three into the first
		// cart.
		app.run("addCartItems", "addCartItems.itemName=pen", "addCartItems.itemName=ink", "addCartItems.itemName=pad",
				"addCartItems.quantity=1", "addCartItems.quantity=3", "addCartItems.quantity=2", "addCartItems.delivery=2024-05-03",
				"addCartItems.delivery=2024-05-03", "addCartItems.delivery=2024-05-20", "addCartItems.CartItem2Cart.cartOID=1");
		// Bow, with quantity 3, goes into the second cart, giving four items across two carts.
		app.run("addCartItems", "addCartItems.itemName=bow", "addCartItems.quantity=3", "addCartItems.CartItem2Cart.cartOID=2");
	}

	/** A field of each row (a map or a bean). */
	private static List field(Object rows, String name) throws Exception {
		// Reads one property from each row through PropertyUtils, which serves both map rows and
		// bean rows. rows must be a List or an Object[]; any other type fails the cast, and null
		// fails on the length read.
		List values = new ArrayList();
		Object[] array = rows instanceof List ? ((List) rows).toArray() : (Object[]) rows;
		for (int i = 0; i < array.length; i++) {
			values.add(PropertyUtils.getProperty(array[i], name));
		}
		return values;
	}

	@Test
	public void dataUnitsShowTheRowFound() throws Exception {
		// Product key 2 finds Emma. An unknown key 9, or no key at all, gives a bean with data
		// size 0. The cart item unit reads item 2, ink, from the session, and a missing item
		// leaves getData null.
		BasicContentUnitBean bean = (BasicContentUnitBean) app.run("productData/", "productData.oid=2");
		assertEquals("Emma", ((Map) bean.getData()).get("name"));
		assertEquals("Emma", app.run("productData/data.productName", "productData.oid=2"));
		assertEquals(0, ((BasicContentUnitBean) app.run("productData/", "productData.oid=9")).getDataSize());
		assertEquals(0, ((BasicContentUnitBean) app.run("productData/")).getDataSize());
		assertEquals("ink", app.run("cartItemData/data_itemName", "cartItemData.key=2"));
		bean = (BasicContentUnitBean) app.run("cartItemData/", "cartItemData.key=9");
		assertEquals(0, bean.getDataSize());
		assertNull(bean.getData());
	}

	@Test
	public void indexUnitsListTheRowsWithTheCurrentOne() throws Exception {
		// Index units order rows by name, so product 1 (Dune) sits at index 1. "data[]" reads only
		// the current row. maxResults=2 caps the list at two rows. Cart items sort to bow, ink,
		// pad, pen, so item 2 (ink) is also at index 1.
		IndexUnitBean bean = (IndexUnitBean) app.run("productIndex/", "productIndex.current.productOID=1");
		assertEquals(Arrays.asList("Abbey Road", "Dune", "Emma"), field(bean.getData(), "name"));
		assertEquals(1, bean.getCurrentIndex());
		assertEquals("Dune", app.run("productIndex/data[].productName", "productIndex.current.productOID=1"));
		assertEquals(2, ((IndexUnitBean) app.run("productIndex/", "productIndex.maxResults=2")).getDataSize());
		bean = (IndexUnitBean) app.run("cartItemIndex/", "cartItemIndex.current.cartItemOID=2");
		assertEquals(Arrays.asList("bow", "ink", "pad", "pen"), field(bean.getData(), "name"));
		assertEquals(1, bean.getCurrentIndex());
		assertEquals(4, app.run("cartItemIndex/dataSize"));
	}

	@Test
	public void currentRowFallsBackToTheFirstOnlyWhenAsked() throws Exception {
		// An unknown product key falls back to index 0, and data[] then reads the first row. The
		// cart item units report -1 with no current key, and data[] then gives null. The power
		// index units split the same way.
		assertEquals(0, ((IndexUnitBean) app.run("productIndex/", "productIndex.current.productOID=9")).getCurrentIndex());
		assertEquals("Abbey Road", app.run("productIndex/data[].productName"));
		assertEquals(-1, ((IndexUnitBean) app.run("cartItemIndex/")).getCurrentIndex());
		assertNull(app.run("cartItemIndex/data[].itemName"));
		assertEquals(0, ((PowerIndexUnitBean) app.run("productPowerIndex/")).getCurrentIndex());
		assertEquals(-1, ((PowerIndexUnitBean) app.run("cartItemPowerIndex/")).getCurrentIndex());
	}

	@Test
	public void multiDataUnitsSplitTheRowsIntoArrays() throws Exception {
		// Multi-data units return one array per attribute, named after it with "Array" added. Rows
		// keep the unit's own order, here Dune, Emma, Abbey Road, so the price at index 1 is
		// Emma's 7.50. The CartItem2Cart prefix reaches each item's cart name through the role.
		Map bean = (Map) app.run("productColumns/");
		assertArrayEquals(new Object[] { "Dune", "Emma", "Abbey Road" }, (Object[]) bean.get("productNameArray"));
		assertEquals(new BigDecimal("7.50"), ((Object[]) bean.get("priceArray"))[1]);
		bean = (Map) app.run("cartItemColumns/");
		assertArrayEquals(new Object[] { 3, 3, 2, 1 }, (Object[]) bean.get("quantityArray"));
		assertArrayEquals(new Object[] { "mine", "gifts", "mine", "mine" }, (Object[]) bean.get("CartItem2Cart_cartNameArray"));
	}

	@Test
	public void scrollersShowABlockOfRows() throws Exception {
		// Scrollers show blocks of two rows. Three products give blockCount 2: block 1 holds Dune
		// and Emma, and block 2 holds Abbey Road alone, with firstRow 3 counted from 1. For the
		// four cart items, block 2 holds pad and pen.
		Map bean = (Map) app.run("productScroller/");
		assertEquals(Arrays.asList("Dune", "Emma"), field(bean.get("data"), "name"));
		assertEquals(2, bean.get("blockCount"));
		bean = (Map) app.run("productScroller/", "productScroller.block=2");
		assertEquals(Arrays.asList("Abbey Road"), field(bean.get("data"), "name"));
		assertEquals(3, bean.get("firstRow"));
		bean = (Map) app.run("cartItemScroller/", "cartItemScroller.block=2");
		assertEquals(Arrays.asList("pad", "pen"), field(bean.get("data"), "name"));
	}

	@Test
	public void blockNavigationStaysInRangeAndFollowsTheCurrentRow() throws Exception {
		// A block past the end, 7, is clamped to the last block, 2. A current row instead selects
		// the block holding it, so product 3 lands in block 2. Cart item 1, pen, is fourth by
		// name, so its block is the one holding pad and pen.
		assertEquals(2, ((Map) app.run("productScroller/", "productScroller.block=7")).get("currentBlock"));
		assertEquals(2, ((Map) app.run("productScroller/", "productScroller.current.productOID=3")).get("currentBlock"));
		assertEquals("Emma", app.run("productPowerIndex/data[].productName", "productPowerIndex.current.productOID=2"));
		Map bean = (Map) app.run("cartItemScroller/", "cartItemScroller.current.cartItemOID=1");
		assertEquals(Arrays.asList("pad", "pen"), field(bean.get("data"), "name"));
	}

	@Test
	public void powerIndexesShowABlockWithCheckBoxes() throws Exception {
		// The first block holds Abbey Road and Dune, keys 3 and 1, and the sale tag checks only
		// key 1. Without a preselecting input, "checked" is null. For cart items, name=pen checks
		// item 1 while block 2 shows pad and pen.
		PowerIndexUnitBean bean = (PowerIndexUnitBean) app.run("productPowerIndex/", "productPowerIndex.tag=sale");
		assertEquals(Arrays.asList("Abbey Road", "Dune"), field(bean.getData(), "name"));
		assertArrayEquals(new String[] { "3", "1" }, (String[]) bean.get("key"));
		assertArrayEquals(new String[] { "1" }, (String[]) bean.get("checked"));
		assertNull(((Map) app.run("productPowerIndex/")).get("checked"));
		bean = (PowerIndexUnitBean) app.run("cartItemPowerIndex/", "cartItemPowerIndex.name=pen", "cartItemPowerIndex.block=2");
		assertEquals(Arrays.asList("pad", "pen"), field(bean.getData(), "name"));
		assertArrayEquals(new String[] { "1" }, (String[]) bean.get("checked"));
	}

	@Test
	public void sortOrderSwitchesOnTheSameAttribute() throws Exception {
		// The sort state carries over between runs of the same app. Choosing the same attribute
		// again flips the order: the first price sort puts Emma (7.50) before Dune, and the
		// second, descending, puts Abbey Road first. A different attribute starts ascending again.
		// Two quantity sorts put ink and bow, the items with quantity 3, first. The category tree
		// is already ordered by name, so one sort on that attribute flips it to run from Poetry
		// down to Books.
		Map bean = (Map) app.run("productPowerIndex/", "productPowerIndex.sortAttribute=price");
		assertEquals(Arrays.asList("Emma", "Dune"), field(bean.get("data"), "name"));
		bean = (Map) app.run("productPowerIndex/", "productPowerIndex.sortAttribute=price");
		assertEquals(Arrays.asList("Abbey Road", "Dune"), field(bean.get("data"), "name"));
		assertEquals("descending", bean.get("sortOrder"));
		bean = (Map) app.run("productPowerIndex/", "productPowerIndex.sortAttribute=productName");
		assertEquals(Arrays.asList("Abbey Road", "Dune"), field(bean.get("data"), "name"));
		assertEquals("ascending", bean.get("sortOrder"));
		app.run("cartItemPowerIndex/", "cartItemPowerIndex.sortAttribute=quantity");
		bean = (Map) app.run("cartItemPowerIndex/", "cartItemPowerIndex.sortAttribute=quantity");
		assertEquals(Arrays.asList("ink", "bow"), field(bean.get("data"), "name"));
		bean = (Map) app.run("categoryTree/", "categoryTree.sortAttribute=categoryName");
		assertEquals(Arrays.asList("Poetry", "Novels", "Music", "Jazz", "Books"), field(bean.get("data"), "name"));
	}

	@Test
	public void hierarchicalIndexesNestChildrenUnderTheirParents() throws Exception {
		// Top-level categories run by name, and each category map holds its products under
		// "proddata". Books, at index 0, holds Dune and Emma; Music, at index 2, holds Abbey Road.
		// Carts hold their items under "itemdata": gifts has bow and mine has ink, pad and pen.
		Object[] categories = (Object[]) ((PowerIndexUnitBean) app.run("categoryTree/")).getData();
		assertEquals(Arrays.asList("Books", "Jazz", "Music", "Novels", "Poetry"), field(categories, "name"));
		assertEquals(Arrays.asList("Dune", "Emma"), field(((Map) categories[0]).get("proddata"), "name"));
		assertEquals(Arrays.asList("Abbey Road"), field(((Map) categories[2]).get("proddata"), "name"));
		Object[] carts = (Object[]) ((PowerIndexUnitBean) app.run("cartTree/")).getData();
		assertEquals(Arrays.asList("gifts", "mine"), field(carts, "name"));
		assertEquals(Arrays.asList("bow"), field(((Map) carts[0]).get("itemdata"), "name"));
		assertEquals(Arrays.asList("ink", "pad", "pen"), field(((Map) carts[1]).get("itemdata"), "name"));
	}

	@Test
	public void multiChoiceIndexesCheckThePreselectedKeys() throws Exception {
		// Every key, 1 to 3, is listed. Only keys matched by the preselecting input are checked:
		// tag=new checks product 3, and with no input getChecked is null. quantity=3 checks items
		// 2 and 4, ink and bow.
		MultiChoiceIndexUnitBean bean = (MultiChoiceIndexUnitBean) app.run("productChoice/", "productChoice.tag=new");
		assertArrayEquals(new String[] { "1", "2", "3" }, bean.getKey());
		assertArrayEquals(new String[] { "3" }, bean.getChecked());
		assertNull(((MultiChoiceIndexUnitBean) app.run("productChoice/")).getChecked());
		bean = (MultiChoiceIndexUnitBean) app.run("cartItemChoice/", "cartItemChoice.quantity=3");
		assertArrayEquals(new String[] { "2", "4" }, bean.getChecked());
	}

	/** The checked keys of an index unit's form, shown with the given inputs. */
	private String[] checked(String unit, String... inputs) throws Exception {
		// The step array is the "<unit>/form" step followed by the inputs. The result is the
		// "<unit>Checked" entry of the shown form's bean.
		String[] step = new String[inputs.length + 1];
		step[0] = unit + "/form";
		System.arraycopy(inputs, 0, step, 1, inputs.length);
		return (String[]) ((Form) app.run(step)).bean.get(unit + "Checked");
	}

	@Test
	public void checksSurviveARefreshOfOtherInputs() throws Exception {
		// the preselection is refreshed only when one of its own inputs is renewed
		checked("productChoice", "productChoice.tag=new");
		// Submitting keys 1 and 2 replaces the preselection. A later form with no inputs keeps
		// them, while a new tag input recomputes the preselection to key 1.
		app.run("productChoice/submit", "productChoiceChecked=1", "productChoiceChecked=2");
		assertArrayEquals(new String[] { "1", "2" }, checked("productChoice"));
		assertArrayEquals(new String[] { "1" }, checked("productChoice", "productChoice.tag=sale"));
		checked("productPowerIndex", "productPowerIndex.tag=sale");
		app.run("productPowerIndex/submit", "productPowerIndexChecked=2");
		// A sort change is not one of the preselection's inputs, so the submitted key 2 stays
		// checked. The cart item units below keep their submitted keys in the same way.
		assertArrayEquals(new String[] { "2" }, checked("productPowerIndex", "productPowerIndex.sortAttribute=price"));
		checked("cartItemChoice", "cartItemChoice.quantity=3");
		app.run("cartItemChoice/submit", "cartItemChoiceChecked=1");
		assertArrayEquals(new String[] { "1" }, checked("cartItemChoice"));
		checked("cartItemPowerIndex", "cartItemPowerIndex.name=pen");
		app.run("cartItemPowerIndex/submit", "cartItemPowerIndexChecked=2");
		assertArrayEquals(new String[] { "2" }, checked("cartItemPowerIndex", "cartItemPowerIndex.sortAttribute=quantity"));
	}

	@Test
	public void calendarsShowTheMonthWithTheRowsOfEachDay() throws Exception {
		// The calendar holds one DateBean per day of the shown month, 29 here. daysOfWeek[0] gives
		// the weekday of the first day, and monthNames is indexed from 0, so index 1 is "Feb".
		// currentMonth=3 switches to a 30-day month.
		Map bean = (Map) app.run("calendar/", "calendar.inputDate=2024-02-10");
		assertEquals(29, ((DateBean[]) bean.get("date")).length);
		assertEquals(Calendar.THURSDAY, ((int[]) bean.get("daysOfWeek"))[0]);
		assertEquals("Feb", ((String[]) bean.get("monthNames"))[1]);
		bean = (Map) app.run("calendar/", "calendar.inputDate=2024-02-10", "calendar.currentMonth=3");
		assertEquals(30, ((DateBean[]) bean.get("date")).length);
		// Day index 2, the third day, holds Dune and Emma, and day index 3 has no rows. "date[]"
		// reads the day of the input date.
		DateBean[] days = (DateBean[]) ((Map) app.run("productCalendar/", "productCalendar.inputDate=2024-05-10")).get("date");
		assertEquals(Arrays.asList("Dune", "Emma"), field(days[2].getData(), "name"));
		assertEquals(0, days[3].getDataSize());
		assertEquals(Date.valueOf("2024-05-10"), app.run("productCalendar/date[].date", "productCalendar.inputDate=2024-05-10"));
		// The cart item calendar places rows by the constructor's delivery inputs: pen and ink on
		// the third day and pad on the twentieth.
		days = (DateBean[]) ((Map) app.run("cartItemCalendar/", "cartItemCalendar.inputDate=2024-05-10")).get("date");
		assertEquals(Arrays.asList("pen", "ink"), field(days[2].getData(), "name"));
		assertEquals(Arrays.asList("pad"), field(days[19].getData(), "name"));
	}

	@Test
	public void emptyResultsGiveBeansWithoutRows() throws Exception {
		// A fresh app without the constructor's carts and items gives cart units zero-size beans,
		// null data and a null data[] value rather than errors. A calendar month with no rows
		// still builds its day beans, each with data size 0.
		TestApp empty = TestApp.example();
		assertEquals(0, ((IndexUnitBean) empty.run("cartItemIndex/")).getDataSize());
		assertNull(empty.run("cartItemIndex/data[].itemName"));
		assertNull(((Map) empty.run("cartItemScroller/")).get("data"));
		assertEquals(0, ((PowerIndexUnitBean) empty.run("cartTree/")).getDataSize());
		assertEquals(0, empty.run("cartItemColumns/dataSize"));
		Map bean = (Map) empty.run("productCalendar/", "productCalendar.inputDate=2024-07-01");
		assertNull(bean.get("data"));
		assertEquals(0, ((DateBean[]) bean.get("date"))[0].getDataSize());
	}
}
