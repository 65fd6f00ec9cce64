/*
 * Deprecated record that ties a user and client to one map setup service's checked state, checked
 * by default.
 */
package com.solrerix.tablet2.gis;

@Deprecated
public class MapLayer {
    public int ID;
    public String UserName;
    public int ClientID;
    public String MapSetupServiceName;
    public boolean CheckedState = true;
}
