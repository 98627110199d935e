package com.cyderex.rtx;

/**
 * Stand-in for the runtime host's exception for a user who may not reach a module: it names the
 * module (and the module to go to instead).
 */
public class RTXPermissionException extends RTXException {

	private static final long serialVersionUID = 1L;

	private final String moduleId;

	private final String targetModuleId;

	public RTXPermissionException(String message, String moduleId, String targetModuleId) {
		super(message);
		this.moduleId = moduleId;
		this.targetModuleId = targetModuleId;
	}

	public String toString() {
		return super.toString() + " [module: " + moduleId + ", target: " + targetModuleId + "]";
	}
}
