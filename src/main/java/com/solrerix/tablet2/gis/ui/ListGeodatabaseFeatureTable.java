/*
 * Wraps a geodatabase feature table; toString returns the table's feature service layer name,
 * which is the text a list adapter shows.
 */
package com.solrerix.tablet2.gis.ui;

import com.esri.core.geodatabase.GeodatabaseFeatureTable;

class ListGeodatabaseFeatureTable {
	GeodatabaseFeatureTable GeodatabaseFeatureTable;
	
	public ListGeodatabaseFeatureTable(GeodatabaseFeatureTable table) {
		GeodatabaseFeatureTable = table;
	}
	
	@Override
	public String toString() {
		return GeodatabaseFeatureTable.getFeatureServiceLayerName();
	}
}
