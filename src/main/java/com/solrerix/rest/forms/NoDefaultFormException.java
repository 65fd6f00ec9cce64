/*
 * Checked exception type with no members of its own.
 */
package com.solrerix.rest.forms;

public class NoDefaultFormException extends Exception {

}
