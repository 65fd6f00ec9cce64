/*
 * Wraps an online locator for forward and reverse geocoding. addressToLocation creates a locator
 * from the given URL and runs a find that asks for a single US candidate inside the supplied
 * search extent. It returns the result list only when the first candidate has a valid location,
 * and null otherwise. locationToAddress reverse-geocodes a point and wraps the returned address
 * fields together with the caller's category; a failed lookup yields null. Both methods are static
 * and share no state.
 */
package com.solrerix.tablet2.gis.services;

import android.content.Context;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.tasks.geocode.Locator;
import com.esri.core.tasks.geocode.LocatorFindParameters;
import com.esri.core.tasks.geocode.LocatorGeocodeResult;
import com.esri.core.tasks.geocode.LocatorReverseGeocodeResult;
import com.esri.core.tasks.geocode.LocatorServiceInfo;
import com.solrerix.rest.core.ShowInMapAddressData;
import com.solrerix.tablet2.gis.AddressAndCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeocodingService
{
	private final static String EMPTY_STRING = "";

	public static List<LocatorGeocodeResult> addressToLocation(String address, ShowInMapAddressData addressDetails, final SpatialReference spatialRef, String locatorURL, Envelope envlope, SpatialReference spatialReference) throws Exception
	{
		Map<String, String> addressFields = new HashMap<String, String>();

		String SingleLineFieldName = null;

		// Create the search parameters with the passed in addres
		Locator locator = Locator.createOnlineLocator(locatorURL);
		LocatorServiceInfo info = locator.getInfo();

		// Every branch stores its value under the same key. The value comes from
		// addressDetails.Street only when the service reports exactly one address field and
		// structured details are given; in every other case the free-text address is used.
		if (info != null && info.getAddressFields() != null && info.getAddressFields().size() == 1)
		{
			if (addressDetails != null)
			{
				SingleLineFieldName = "Single Line Input";
				addressFields.put(SingleLineFieldName, addressDetails.Street);
			}
			else
			{
				SingleLineFieldName = "Single Line Input";
				addressFields.put(SingleLineFieldName, address);
			}
		}
		else
		{
			SingleLineFieldName = "Single Line Input";
			addressFields.put(SingleLineFieldName, address);
		}

		// Without an output spatial reference no search is run, and the method falls through to
		// return null.
		if (spatialRef != null)
		{
			List<String> outFields = new ArrayList<String>();

			// These fields are requested back with each candidate, so callers can read the matched
			// address and its parts.
			outFields.add("Match_addr");
			outFields.add("Building");
			outFields.add("PreDir");
			outFields.add("StreetName");
			outFields.add("SufType");
			outFields.add("City");
			outFields.add("State");
			outFields.add("ZIP");

			// The find uses the raw address string and asks for at most one candidate. The
			// envelope's coordinates are read in spatialReference, while results come back in
			// spatialRef.
			LocatorFindParameters findParams = new LocatorFindParameters(address);
			findParams.setSourceCountry("USA");
			findParams.setMaxLocations(1);
			findParams.setSearchExtent(envlope, spatialReference);
			findParams.setOutSR(spatialRef);
			findParams.setOutFields(outFields);

			// The call blocks until the service answers, and its exceptions reach the caller
			// through the throws clause.
			List<LocatorGeocodeResult> foundLocations = locator.find(findParams);

			// Only the first candidate's location is checked; an empty list or an invalid location
			// both lead to null.
			if (foundLocations.size() > 0 && foundLocations.get(0).getLocation().isValid())
				return foundLocations;
		}

		return null;
	}

	public static AddressAndCategory locationToAddress(final Point point, final SpatialReference spatialRef, String locatorURL, String addressHint, Context context, String category) throws Exception
	{
		AddressAndCategory returnAndEmpty = null;

		Locator locator = Locator.createOnlineLocator("http://geocode.arcgis.com/arcgis/rest/services/World/GeocodeServer");
		LocatorReverseGeocodeResult addressResult;
		try
		{
			// Searches within a distance of 100 of the point and uses spatialRef for both the
			// input and the output; any failure returns null instead of throwing.
			addressResult = locator.reverseGeocode(point, 100, spatialRef, spatialRef);
		}
		catch (Exception ex)
		{
			return returnAndEmpty;
		}

		// The address fields are wrapped with "Match_addr" as the field name, along with the
		// caller's context and category.
		AddressAndCategory returnCol = new AddressAndCategory(context, addressResult.getAddressFields(), "Match_addr", category);

		return returnCol;
	}
}
