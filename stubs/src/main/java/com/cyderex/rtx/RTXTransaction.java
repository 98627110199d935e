package com.cyderex.rtx;

/**
 * Stand-in for the runtime host's transaction: a value of the operation context that stands for
 * a running transaction, which its owner commits or rolls back, then disposes of.
 */
public interface RTXTransaction {

	void commit() throws RTXException;

	void rollback();

	void dispose();
}
