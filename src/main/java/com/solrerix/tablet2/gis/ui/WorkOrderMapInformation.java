package com.solrerix.tablet2.gis.ui;

import com.solrerix.rest.core.ModuleBusinessObject;

import java.util.ArrayList;

/**
 * Work order information for displaying on the map.
*/
public class WorkOrderMapInformation {
	/** ID of the work order*/
	public int WorkOrderID;
	
	/** Common ID of the work order.*/
	public String WorkOrderCommonID;
	
	/** Assets of the work order*/
	public ArrayList<ModuleBusinessObject> WorkOrderAssets = new ArrayList<ModuleBusinessObject>();
}
