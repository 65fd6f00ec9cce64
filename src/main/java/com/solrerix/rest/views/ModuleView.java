/*
 * Module view definition read from JSON. It holds permission flags, the module's labels and ids,
 * URLs for related resources, and lists of offline reports, signatures and tools. FormId is an
 * Integer and may be null, while AutoNumber and ModuleId default to 0 when absent.
 */
package com.solrerix.rest.views;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrerix.core.serialization.ArrayType;
import com.solrerix.rest.core.Report;
import com.solrerix.rest.core.Signature;
import com.solrerix.rest.toolkits.ToolkitView;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ModuleView implements Serializable
{
	/**
	 * Fixed stream identifier for Java serialization; changing it stops previously serialized
	 * instances from being read back.
	 */
	static final long serialVersionUID = 8866821359388448741L;
	public int AutoNumber;
	public int ModuleId;
	public String Label;
	public Integer FormId;
	public boolean CanAdd;
	public boolean CanEdit;
	public boolean CanDelete;
	public boolean CanAttachDocuments;
	public boolean CanViewToolkit;
	public boolean CanViewReports;
	public boolean CanCreateRequest;
	public boolean CanCreateWorkOrder;
	public boolean CanViewInMap;
	public boolean CanViewSecureFields;
	public boolean CanFilter;
	public boolean CanOpenInANewView;
	public boolean CanHaveSignature;

	public String URLUsedToFetch;
	public String Name;
	public String SignatureURL;
	public String ItemsUrl;
	public String ColumnsUrl;
	public String DataUrl;
	public String FormUrl;
	public String UrlForRootChildView;
	public String UrlForListOfConditionallyUnavailableTools;

	// Offline Reports
	public String ReportsURL;

	/**
	 * Records the element class, which the list's erased generic type does not carry at run time;
	 * the same holds for the two lists below.
	 */
	@ArrayType(Report.class)
	public ArrayList<Report> OfflineReports;

	@ArrayType(Signature.class)
	public ArrayList<Signature> AvailableSignatures;


	@ArrayType(ToolkitView.class)
	public ArrayList<ToolkitView> Tools;
}
