package com.cyderex.rtx;

/**
 * Stand-in for the runtime host's transaction: a value of the operation context that stands for
 * a running transaction.
 */
public interface RTXTransaction {
}
