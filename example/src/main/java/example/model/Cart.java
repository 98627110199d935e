package example.model;

import java.util.HashSet;
import java.util.Set;

/** A shopping cart, a volatile entity kept in the session. */
public class Cart {

	private Integer oid;

	private String name;

	private Set items = new HashSet();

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

	public Set getItems() {
		return items;
	}

	public void setItems(Set items) {
		this.items = items;
	}
}
