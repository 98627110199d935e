/*
 * Holds a product with a BigDecimal price, a release date, a category link and a raw set of tags,
 * plus a photo kept in two fields, photoRef and photo. Setting one of those two does not touch the
 * other, so keeping them in step is left to the caller.
 */
package example.model;

import com.cyderex.rtx.RTXBLOBData;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/** A product: its category (many-to-one), its tags (many-to-many) and a photo (a BLOB kept as a file, whose path is photoRef). */
public class Product {

	private Integer oid;

	private String name;

	/**
	 * BigDecimal keeps prices exact, where a double would turn 0.1 + 0.2 into 0.30000000000000004.
	 */
	private BigDecimal price;

	private Date released;

	private String photoRef;

	private RTXBLOBData photo;

	private Category category;

	private Set tags = new HashSet();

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

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	public Date getReleased() {
		return released;
	}

	public void setReleased(Date released) {
		this.released = released;
	}

	public String getPhotoRef() {
		return photoRef;
	}

	public void setPhotoRef(String photoRef) {
		this.photoRef = photoRef;
	}

	public RTXBLOBData getPhoto() {
		return photo;
	}

	public void setPhoto(RTXBLOBData photo) {
		this.photo = photo;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public Set getTags() {
		return tags;
	}

	public void setTags(Set tags) {
		this.tags = tags;
	}
}
