/*
 * Exposes a single integer map ID through GetMapID.
 */
package com.solrerix.tablet2.gis.ui;

public interface IHaveMapID {
	public int GetMapID();
}
