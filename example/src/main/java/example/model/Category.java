/*
 * Holds a node of a category tree, where parent and children form the tree and products hold its
 * contents; no code here keeps parent and children consistent.
 */
package example.model;

import java.util.HashSet;
import java.util.Set;

/** A product category; it holds products (one-to-many) and may lie in a parent category. */
public class Category {

	private Integer oid;

	private String name;

	private Set products = new HashSet();

	/**
	 * Stays null until set, as for a category with no parent.
	 */
	private Category parent;

	private Set children = new HashSet();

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

	public Set getProducts() {
		return products;
	}

	public void setProducts(Set products) {
		this.products = products;
	}

	public Category getParent() {
		return parent;
	}

	public void setParent(Category parent) {
		this.parent = parent;
	}

	public Set getChildren() {
		return children;
	}

	public void setChildren(Set children) {
		this.children = children;
	}
}
