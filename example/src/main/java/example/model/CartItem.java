/*
 * Holds one line of a Cart, naming the cart it sits in and a raw set of other items it relates to;
 * setting cart does not add the item to that cart's items, so keeping both sides in step is left
 * to the caller.
 */
package example.model;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/** An item of a cart, a volatile entity kept in the session; it may be related to other items. */
public class CartItem {

	private Integer oid;

	private String name;

	private Integer quantity;

	private Date delivery;

	private Cart cart;

	private Set related = new HashSet();

	public Integer getOid() {
		return oid;
	}

	public void setOid(Integer oid) {
		this.oid = oid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getQuantity() {
		return quantity;
	}

	public void setQuantity(Integer quantity) {
		this.quantity = quantity;
	}

	public Date getDelivery() {
		return delivery;
	}

	public void setDelivery(Date delivery) {
		this.delivery = delivery;
	}

	public Cart getCart() {
		return cart;
	}

	public void setCart(Cart cart) {
		this.cart = cart;
	}

	public Set getRelated() {
		return related;
	}

	public void setRelated(Set related) {
		this.related = related;
	}

	/**
	 * Shows the item by its name alone, so it returns null when no name is set.
	 */
	public String toString() {
		return name;
	}
}
