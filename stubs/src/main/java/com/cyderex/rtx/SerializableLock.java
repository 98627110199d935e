package com.cyderex.rtx;

import java.io.Serializable;

/**
 * Stand-in for the runtime host's lock object: a monitor that can be serialized with the object
 * holding it.
 */
public class SerializableLock implements Serializable {

	private static final long serialVersionUID = 1L;
}
