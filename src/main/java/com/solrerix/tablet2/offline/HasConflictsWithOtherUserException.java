/*
 * Checked exception with no fields or constructors of its own.
 */
package com.solrerix.tablet2.offline;

public class HasConflictsWithOtherUserException extends Exception
{

}
