/*
 * Describes the crop unit's single blob-typed form field. Its name is fixed as "Image", its id and
 * owning unit are set once at construction, and it is neither localized nor backed by an indexed
 * list property.
 */
package com.cyderex.units.store.cropimageunit;

import com.cyderex.rtx.RTXFormUnitField;
import com.cyderex.rtx.RTXFormUnitService;

public class ImageField implements RTXFormUnitField {

	private final String id;
	private final RTXFormUnitService unit;
	
	public ImageField(String id, RTXFormUnitService unit) {
		this.id = id;
		this.unit = unit;
	}
	
	public String getId() {
		return this.id;
	}

	public String getName() {
		return "Image";
	}

	public String getType() {
		return "blob";
	}

	public boolean isLocalized() {
		return false;
	}

	public String getIndexedListProperty() {
		return null;
	}

	public RTXFormUnitService getUnitService() {
		return this.unit;
	}

}
