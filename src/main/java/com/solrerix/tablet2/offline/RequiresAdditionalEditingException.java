/*
 * Checked exception that SaveToServerSync throws when the server reports a custom error
 * description or conflicts.
 */
package com.solrerix.tablet2.offline;

public class RequiresAdditionalEditingException extends Exception
{
	public RequiresAdditionalEditingException(String msg)
	{
		super(msg);
	}
}
