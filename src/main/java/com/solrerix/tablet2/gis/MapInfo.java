package com.solrerix.tablet2.gis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrerix.android.core.ContextApplication;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.tablet2.gis.providers.MapSetupProvider;

import java.io.Serializable;
import java.util.ArrayList;

import roboguice.RoboGuice;

/**
 * Per-user map state: map ids, extent bounds, and deactivated layer names kept as a single
 * delimited string.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MapInfo implements Serializable
{

	static final long serialVersionUID = 1;

	public int ID;
	public String UserName;
	public int MapID;
	public int BaseMapID;
	public int ClientID;
	public double XMin;
	public double YMin;
	public double XMax;
	public double YMax;
	public String DeactivatedLayers;

	/**
	 * The map setup saved as MapID, looked up in the map setup list (GetAll answers from its cache
	 * once the list has loaded). Null when the list can't be had or the map is no longer in it.
	 */
	public MapSetup getMapSetup()
	{
		try
		{
			RESTCallResult<ArrayList<MapSetup>> all = RoboGuice.getInjector(ContextApplication.getAppContext()).getInstance(MapSetupProvider.class).GetAll();
			return all.isSuccess() ? Linq.FirstOrNull(all.Content, (MapSetup setup) -> setup.AutoNumber == this.MapID) : null;
		}
		catch (NoNetworkException e)
		{
			return null;
		}
	}

	/**
	 * A layer name containing this sequence would split into several entries when read back.
	 */
	public static String DEACTIVATED_LAYERS_DELIMETER = "~!~";

	/**
	 * null clears the stored value. Otherwise null and empty names are dropped before joining.
	 */
	public void setDeactivatedLayers(ArrayList<String> value)
	{
		if (value == null)
			this.DeactivatedLayers = null;
		else
		{
			ArrayList<String> list = Linq.Distinct(value, (String c) -> c);
			Linq.Remove(list, (String c) -> c == null || c.equals(""));
			this.DeactivatedLayers = Linq.Join(list, DEACTIVATED_LAYERS_DELIMETER);
		}
	}

	public ArrayList<String> getDeactivatedLayers()
	{
		if (this.DeactivatedLayers == null)
			return null;

		ArrayList<String> returnList = Linq.ToList(Linq.Split(this.DeactivatedLayers, DEACTIVATED_LAYERS_DELIMETER));
		return returnList;
	}

	/**
	 * Appends directly, without the filtering done in setDeactivatedLayers.
	 */
	public void AddDeactivatedLayer(String servicename)
	{
		if (this.DeactivatedLayers == null)
			this.DeactivatedLayers = servicename;
		else
			this.DeactivatedLayers += DEACTIVATED_LAYERS_DELIMETER + servicename;
	}

	public void RemoveDeactivatedLayer(String servicename)
	{
		ArrayList<String> list = getDeactivatedLayers();
		if (list != null)
		{
			// Every equal entry is dropped before the string is rebuilt.
			Linq.Remove(list, (String c) -> servicename == null ? c == null : servicename.equals(c));
			setDeactivatedLayers(list);
		}
	}
}
