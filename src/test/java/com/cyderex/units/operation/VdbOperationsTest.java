/*
 * Runs cart operations on volatile (session-held) entities and checks the objects directly in the
 * session. The constructor creates the carts "first" and "second", which get OIDs 1 and 2 and sit
 * at list indexes 0 and 1. Inputs given once apply to every object, repeated inputs pair up by
 * position, and a count mismatch fails the step without adding anything.
 */
package com.cyderex.units.operation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import example.Main.Chain;
import example.TestApp;
import example.model.Cart;
import example.model.CartItem;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class VdbOperationsTest {

	private final TestApp app;

	public VdbOperationsTest() throws Exception {
		app = TestApp.example();
		app.run("createCart", "createCart.cartName=first");
		app.run("createCart", "createCart.cartName=second");
	}

	private Map run(String... step) throws Exception {
		return (Map) ((Chain) app.run(step)).result;
	}

	/** The objects of a volatile entity in the session. */
	private List objects(String entityId) {
		// Each entity's objects are stored in the session under "com.cyderex.rtx.vdb." plus the
		// entity id, in creation order.
		return (List) app.session.get("com.cyderex.rtx.vdb." + entityId);
	}

	@Test
	public void bulkCreateConnectedByTargetKeys() throws Exception {
		Map out = run("addCartItems", "addCartItems.itemName=pen", "addCartItems.itemName=ink", "addCartItems.quantity=1",
				"addCartItems.quantity=3", "addCartItems.CartItem2Cart.cartOID=2");
		assertArrayEquals(new Object[] { 1, 2 }, (Object[]) out.get("cartItemOIDArray"));
		CartItem ink = (CartItem) objects("CartItem").get(1);
		assertEquals("ink", ink.getName());
		assertEquals(Integer.valueOf(3), ink.getQuantity());
		Cart second = (Cart) objects("Cart").get(1);
		assertSame(second, ink.getCart());
		assertEquals(2, second.getItems().size());
		out = run("addCartItems", "addCartItems.itemName=a", "addCartItems.itemName=b", "addCartItems.quantity=1",
				"addCartItems.quantity=2", "addCartItems.quantity=3");
		assertEquals("error", out.get("resultCode"));
		assertEquals(2, objects("CartItem").size());
	}

	@Test
	public void bulkModifySelectedByKeys() throws Exception {
		run("addCartItems", "addCartItems.itemName=pen", "addCartItems.itemName=ink", "addCartItems.itemName=pad",
				"addCartItems.CartItem2Cart.cartOID=1");
		Map out = run("modifyCartItems", "modifyCartItems.key=3", "modifyCartItems.key=1", "modifyCartItems.quantity=5",
				"modifyCartItems.quantity=6", "modifyCartItems.CartItem2Cart.cartOID=2");
		assertArrayEquals(new Object[] { "3", "1" }, (Object[]) out.get("cartItemOIDArray"));
		List items = objects("CartItem");
		assertEquals(Integer.valueOf(6), ((CartItem) items.get(0)).getQuantity());
		assertEquals(null, ((CartItem) items.get(1)).getQuantity());
		assertEquals(Integer.valueOf(5), ((CartItem) items.get(2)).getQuantity());
		assertEquals("pad", ((CartItem) items.get(2)).getName());
		Cart first = (Cart) objects("Cart").get(0);
		assertEquals(1, first.getItems().size());
		assertTrue(((Cart) objects("Cart").get(1)).getItems().contains(items.get(2)));
	}
}
