package com.solrerix.rest.communication;

import java.io.Serializable;

/**
 * Represents information about the server version and what features are available in that version.
 * Use this object to do version checking across the application to determine when features are turned on.
 *
 */
public class VersionInfo implements Serializable {
	
	/**
	 * Fixed so that stored serialized instances stay readable. Changing it breaks deserialization
	 * of existing ones.
	 */
	private static final long serialVersionUID = -2002987519862851702L;
	public double LatestVersion;
	public String Copyright;
	/**
	 * Boxed so that null means no service pack was reported.
	 */
	public Double LatestServicePack = null;
	
	/**
	 * Servers of version 16 and earlier respond with local date times
	 */
	public boolean ServerRequiresLocalDateTimes(){
		return LatestVersion <= 16;
	}
	
	/**
	 * Servers of version 16 and earlier still had the old .svc endpoints.
	 */
	public boolean RequiresSVC(){
		return LatestVersion <= 16;
	}
	
	/**
	 * Servers from version 16.5 provide a url for launching the mobile app.
	 */
	public boolean HasAppUrl(){
		return LatestVersion >= 16.5;
	}
	
	public boolean SupportsInlineMapEditing(){
		// Checks differ between >= and >. Version 17.0 enables inline editing but not reports,
		// while 17.1 enables both.
		return LatestVersion >= 17;
	}
	
	public boolean SupportsCanViewToolkit(){
		return LatestVersion >= 17;
	}
	
	public boolean SupportsMenu(){
		return LatestVersion >= 17;
	}
	
	public boolean CanFastLoadOfflineDashboards(){
		return LatestVersion >= 17;
	}
	
	public boolean SupportsReports(){
		return LatestVersion > 17;
	}
	
	public boolean SupportsTakeEverything(){
		return LatestVersion > 17;
	}
	
	public boolean SupportsFormSelectionFromToolkit(){
		return LatestVersion > 17;
	}

	public boolean SupportsIdentifyAdvancedShowInMap(){
        // Strict, so 17.5 itself returns false.
        return LatestVersion > 17.5;
    }

    public boolean SupportsCountEndPointForCodeTypes(){
        return LatestVersion > 18;
    }

    public boolean SupportsPromptForViewSelection(){
        return LatestVersion > 17.5;
    }
	
	public boolean SupportsOpenInNewView(){
		// Version 18.0 with SP1 is false because the check is strictly greater than 18. Version
		// 18.2 with SP1 is true.
		return  LatestVersion >= 18.5 || 
                (LatestVersion > 18 && LatestServicePack != null && LatestServicePack >= (double)1);
	}
	
	
	@Override
	public String toString() {
		String result = String.valueOf(LatestVersion);
		// A null or zero service pack is omitted. For example, 18.0 with SP 1.0 gives "18.0
		// SP1.0".
		if(LatestServicePack != null && LatestServicePack != 0){
			result += " SP" + LatestServicePack.toString();
		}
		return result;
	}
}
