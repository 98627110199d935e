package com.cyderex.rtx.db;

/**
 * Stand-in for the runtime host's expander of a query's text (e.g. by a dynamic sort).
 */
public interface IQueryTextExpander {

	String expand(String queryText);
}
