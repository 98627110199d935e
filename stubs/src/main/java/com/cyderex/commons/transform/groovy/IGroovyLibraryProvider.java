package com.cyderex.commons.transform.groovy;

/**
 * Stand-in for the maker's provider of the script libraries that Groovy scripts are compiled with.
 */
public interface IGroovyLibraryProvider {
}
