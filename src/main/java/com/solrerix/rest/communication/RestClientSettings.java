package com.solrerix.rest.communication;

public class RestClientSettings {
    
	public String Scheme = "https";
	public String Host;
	public String Name = "Live";
	/** Distinguishes between users Names that are hosted from multiple servers **/
	public String DeviceIdentifier;
	public boolean IsLastClientSelected = false;
	public int DefaultPageSize = 15;
    /**
     * Key used to look up the user's full-logging setting for this client.
     */
    public int AutoNumber;
    public String ApplicationPath = "SolrerixMobileServer";
    public int ShowInMapSearchPriority = 0;
    /** The last user that logged in for this client **/
    public String LastUserForClient;
    /** This tells the builds to let the user turn service logging on and off**/
    public boolean EnableFullLogging = false;
    //switch location tracking on and off
    public boolean LocationTrackingEnabled = false;
    //whether location tracking may be edited
    public boolean CanEditLocationTracking = false;
    public String DefaultCategory;
    
	@Override
	public String toString() {
		return Name;
	}
}
