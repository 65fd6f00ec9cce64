/*
 * Checked exception thrown by ModuleViewProvider when a module has no default view definition URL.
 */
package com.solrerix.rest.views;

public class NoDefaultViewException extends Exception
{

}
