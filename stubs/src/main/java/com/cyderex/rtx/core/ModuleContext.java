package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationContextService;
import com.cyderex.rtx.RTXService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Stand-in for the runtime host's module context: the ids of the module instance units the
 * request is nested in, outermost first. Its text form (also its toString) joins them with dots.
 */
public class ModuleContext implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List ids;

	private transient RTXManager manager;

	private ModuleContext(List ids, RTXManager manager) {
		this.ids = ids;
		this.manager = manager;
	}

	public static ModuleContext provideEmpty() {
		return new ModuleContext(new ArrayList(), null);
	}

	/** The context of a text form such as "mi1.mi2" (a trailing dot is ignored); blank gives the empty one. */
	public static ModuleContext provideNew(String value, RTXManager manager) {
		List ids = new ArrayList();
		String[] parts = StringUtils.split(value, ".");
		for (int i = 0; parts != null && i < parts.length; i++) {
			ids.add(parts[i]);
		}
		return new ModuleContext(ids, manager);
	}

	/** The parent context (or the empty one) with the module instance unit added. */
	public static ModuleContext provideNew(ModuleContext parent, RTXService moduleInstance) {
		List ids = parent == null ? new ArrayList() : new ArrayList(parent.ids);
		ids.add(moduleInstance.getId());
		return new ModuleContext(ids, moduleInstance.getManager());
	}

	public boolean isEmpty() {
		return ids.isEmpty();
	}

	public String lastId() {
		return ids.isEmpty() ? null : (String) ids.get(ids.size() - 1);
	}

	public void removeLast() {
		if (!ids.isEmpty()) {
			ids.remove(ids.size() - 1);
		}
	}

	public String[] getModuleInstanceUnitIds() {
		return (String[]) ids.toArray(new String[ids.size()]);
	}

	public String getContextValue(String separator) {
		return StringUtils.join(ids.iterator(), separator);
	}

	/** The module that protects the innermost module instance, or null. */
	public String getProtectedModuleId() {
		RTXOperationContextService ocs = manager == null || isEmpty() ? null : manager.getOperationContextService(lastId());
		return ocs == null ? null : ocs.getProtectedModuleId();
	}

	/**
	 * Whether reaching the page or unit leaves this context. The pages that the host reaches
	 * this way (a site view's home page, an area's default page) lie in no module instance, so
	 * any context but the empty one is left.
	 */
	public boolean contextChanged(RTXService service) {
		return !isEmpty();
	}

	public String toString() {
		return getContextValue(".");
	}
}
