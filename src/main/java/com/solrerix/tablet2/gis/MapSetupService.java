/*
 * One service entry of a map setup, read with unknown JSON properties ignored, carrying its URLs,
 * credentials, display settings and detail layers. It meets ICanCreateLayer by returning its
 * public fields as they are, and toString gives Name.
 */
package com.solrerix.tablet2.gis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrerix.core.serialization.ArrayType;
import com.solrerix.tablet2.gis.ui.ICanCreateLayer;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MapSetupService implements Serializable, ICanCreateLayer
{
	static final long serialVersionUID = 1;
	public int AutoNumber;
	public String Name;
	public String Url;
	public String TokenServiceUrl;
	public String UserName;
	public String Password;
	public boolean IsTiled;
	public float Opacity;
	public boolean VisibleByDefault;
	public int Order;
	public int ServiceId;
	@ArrayType(MapServiceDetailLayer.class)
	public ArrayList<MapServiceDetailLayer> MapServiceLayerList;
	public String ItemsUrl;
	public boolean DisableIdentify;
	public String OfflineUrl;
	public String UrlForFeatureServiceForEditing;
	public int MapID;

	@Override
	public String toString()
	{
		return Name;
	}

	@Override
	public String Password()
	{
		return Password;
	}

	@Override
	public String TokenServiceUrl()
	{
		return TokenServiceUrl;
	}

	@Override
	public String UserName()
	{
		return UserName;
	}

	@Override
	public String Url()
	{
		return Url;
	}

	// Redlining layers use reserved auto numbers below -999995
	public boolean isRedliningLayer()
	{
		// The test is strict, so -999995 itself is not a redlining number, while -999996 is.
		return this.AutoNumber < -999995;
	}
}
