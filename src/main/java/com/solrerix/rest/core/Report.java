/*
 * Report entry as listed by the server, mapped by Jackson with unknown JSON fields ignored; the
 * boolean flags describe the report's kind and what the user may do with it.
 */
package com.solrerix.rest.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Report implements Serializable
{
	public int AutoNumber;
	public String CUID;
	public String ReportName;
	public String DownloadURL;
	public String ReportType;
	public String ReportDescription;
	public String OpenQuickReportType;
	/**
	 * Boxed Integer fields may stay null when the JSON omits them, unlike the int fields, which
	 * stay 0.
	 */
	public Integer QuickReportAutoNumber;
	public String ReportFile;
	public Integer ReportGroupID;
	public String ReportGroupDisplayName;

	public boolean IsCustomReport;
	public boolean IsMobile;
	public boolean IsQuickReport;
	public boolean CanEdit;
	public boolean CanDelete;
	public boolean IsCreConfigured;
	public boolean IsCre;
	public boolean IsOriginallyQuickReport;

	public boolean PromptForFileDelete;

	public int ModuleID;
}
