/*
 * Holds a named tag with a raw set of products; adding a product here does not add the tag to that
 * Product's tags.
 */
package example.model;

import java.util.HashSet;
import java.util.Set;

/** A tag of products (many-to-many). */
public class Tag {

	private Integer oid;

	private String name;

	private Set products = new HashSet();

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
}
