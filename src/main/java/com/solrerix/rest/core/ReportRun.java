/*
 * Request body for running, exporting or emailing a report; transient fields are kept for local
 * use and left out of Java serialization.
 */
package com.solrerix.rest.core;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportRun implements Serializable
{
	public String ReportId;
	public String DisplayType;
	public String CUID;
	public String SubjectLine;
	public String EmailList;
	public String SelectedIDs;
	public transient Integer AutoNumber;
	public transient int DataOwnerID;
	public transient String PostURL;
	public transient String NewOfflineIDs; // comma-separated list of integers
	public transient int DataLifeID;
	public String Sort;
	public String Filter;
	public transient boolean HasBeenUploaded;
	public String IsMobile;
	public String IsCre;

	public transient String ReportName;

	public void setNewOfflineIDs(ArrayList<Integer> newOfflineIDs)
	{
		// Joins the IDs with commas, e.g. [3, 7, 12] gives "3,7,12" and an empty list gives an
		// empty string.
		NewOfflineIDs = TextUtils.join(",", newOfflineIDs);
	}

	@Override
	public String toString()
	{
		// Returns the same text for every instance.
		return "I am a Report";
	}
}
