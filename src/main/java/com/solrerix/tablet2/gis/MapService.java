/*
 * Deprecated description of one map service: its URL, token service and credentials, drawing
 * order, visibility, tiling and opacity. The ICanCreateLayer methods return the matching public
 * fields unchanged, and toString gives Name for display in lists.
 */
package com.solrerix.tablet2.gis;

import com.solrerix.tablet2.gis.ui.ICanCreateLayer;

@Deprecated
public class MapService implements ICanCreateLayer {
    public long MapLayerID;
    public int AutoNumber;
    public String Name;
    public String Url;
    public String TokenServiceUrl;
    public String UserName;
    public String Password;
    public int Order;
    public boolean IsVisible;
    public boolean IsTiled;
    public int Opacity;

    @Override
    public String toString() {
        return Name;
    }

    @Override
    public String Password() {
        return Password;
    }

    @Override
    public String TokenServiceUrl() {
        return TokenServiceUrl;
    }

    @Override
    public String UserName() {
        return UserName;
    }

    @Override
    public String Url() {
        return Url;
    }
}
