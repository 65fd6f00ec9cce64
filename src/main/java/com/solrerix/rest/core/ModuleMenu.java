/*
 * Holds one module menu as read from JSON and ignores unknown fields. @ArrayType names the element
 * type of Items for the project's deserializer. toString shows Label.
 */
package com.solrerix.rest.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrerix.core.serialization.ArrayType;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ModuleMenu implements Serializable
{
	static final long serialVersionUID = -2405723902618646236L;
	
	public int Order;
	public int ID;
	public String Label;
	
	@ArrayType(ModuleMenuItem.class)
	public ArrayList<ModuleMenuItem> Items;
	public int MenuItemCount;	
	

	@Override
	public String toString()
	{
		return Label;
	}

}
