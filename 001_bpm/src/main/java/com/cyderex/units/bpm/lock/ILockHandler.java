package com.cyderex.units.bpm.lock;

import com.cyderex.rtx.RTXException;

/**
 * Named locks that serialize the engine's work on a process instance, a message, a signal or the
 * metadata.
 */
public interface ILockHandler {

	/** Takes the lock; with wait, waits until it is free, else gives false when it is taken. */
	boolean obtainLock(String name, boolean wait) throws RTXException;

	void releaseLock(String name) throws RTXException;

	void dispose();
}
