/*
 * Collects the properties whose changes should re-raise another property, in argument order.
 */
package com.solrerix.core.binding;

import java.util.ArrayList;

public class DependencyList extends ArrayList<PropertyDef>
{
	public DependencyList(PropertyDef ... propertyDefs) {
		for (PropertyDef propertyDef : propertyDefs) {
	        add(propertyDef);
		}
	}
}
