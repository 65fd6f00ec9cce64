/*
 * Pairs a work order's auto number with its number, which toString shows; the empty constructor
 * leaves both null.
 */
package com.solrerix.tablet2.gis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkOrder implements Serializable
{

	public Integer  AutoNumber;
	public String WorkOrderNumber;

	public WorkOrder(){

	}

	public WorkOrder(int autoNumber, String workOrder){
		AutoNumber = autoNumber;
		WorkOrderNumber = workOrder;
	}

	@Override
	public String toString()
	{
		return WorkOrderNumber;
	}
}
