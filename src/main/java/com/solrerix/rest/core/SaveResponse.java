/*
 * Result of a save: the saved record, or the conflict choices the server returns.
 */
package com.solrerix.rest.core;

import com.solrerix.core.serialization.ArrayType;

import java.util.ArrayList;

public class SaveResponse
{
	public ModuleBusinessObject Object;

	@ArrayType(ConflictChoice.class)
	public ArrayList<ConflictChoice> Conflicts;
}
