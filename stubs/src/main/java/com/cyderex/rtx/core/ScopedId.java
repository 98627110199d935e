package com.cyderex.rtx.core;

import java.io.Serializable;

/**
 * Stand-in for the runtime host's scoped id: an id, qualified by the module context it lives in.
 */
public final class ScopedId implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String value;

	private ScopedId(String value) {
		this.value = value;
	}

	public static ScopedId of(String id) {
		return new ScopedId(id);
	}

	public static ScopedId of(String id, ModuleContext mc) {
		return new ScopedId(mc == null || mc.isEmpty() ? id : mc.getContextValue(".") + "/" + id);
	}

	public boolean equals(Object o) {
		return o instanceof ScopedId && ((ScopedId) o).value.equals(value);
	}

	public int hashCode() {
		return value.hashCode();
	}

	public String toString() {
		return value;
	}
}
