// Stand-in for the mapping SDK (not served on any registry): client of a geocode service.
// getInfo: GET {url}?f=json -> {addressFields: [{name}]}.
// find: GET {url}/findAddressCandidates SingleLine, maxLocations, outFields, outSR, searchExtent, sourceCountry
//   -> {candidates: [{address, location: {x, y}, score, attributes}]}.
// reverseGeocode: GET {url}/reverseGeocode location, distance, outSR -> {address: {field: value}, location}.
package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.RestSupport;
import com.esri.core.geometry.SpatialReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Locator
{
    private final String _url;

    private Locator(String url)
    {
        _url = url;
    }

    public static Locator createOnlineLocator(String url)
    {
        return new Locator(url);
    }

    public LocatorServiceInfo getInfo() throws Exception
    {
        JsonNode answer = RestSupport.get(_url, "", null, null);
        // Only the address field names are read from the answer here, whereas the SDK's service
        // info also carries candidate fields and the spatial reference.
        List<Object> fields = new ArrayList<>();
        for (JsonNode field : answer.path("addressFields"))
            fields.add(field.path("name").asText());
        return new LocatorServiceInfo(fields);
    }

    public List<LocatorGeocodeResult> find(LocatorFindParameters parameters) throws Exception
    {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("SingleLine", parameters._text);
        if (parameters._maxLocations > 0)
            params.put("maxLocations", String.valueOf(parameters._maxLocations));
        if (parameters._outFields != null)
            params.put("outFields", String.join(",", parameters._outFields));
        if (parameters._outSR != null)
            params.put("outSR", String.valueOf(parameters._outSR.getID()));
        if (parameters._searchExtent != null)
            params.put("searchExtent", RestSupport.toJson(parameters._searchExtent, parameters._searchExtentSR).toString());
        if (parameters._sourceCountry != null)
            params.put("sourceCountry", parameters._sourceCountry);

        JsonNode answer = RestSupport.get(_url, "/findAddressCandidates", params, null);
        List<LocatorGeocodeResult> results = new ArrayList<>();
        for (JsonNode candidate : answer.path("candidates"))
        {
            Point location = (Point) RestSupport.geometryFromJson(candidate.get("location"));
            results.add(new LocatorGeocodeResult(candidate.path("address").asText(null), location == null ? new Point() : location,
                    strings(candidate.get("attributes"))));
        }
        return results;
    }

    public LocatorReverseGeocodeResult reverseGeocode(Point location, double distance, SpatialReference inSR, SpatialReference outSR) throws Exception
    {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("location", RestSupport.toJson(location, inSR).toString());
        params.put("distance", String.valueOf(distance));
        if (outSR != null)
            params.put("outSR", String.valueOf(outSR.getID()));
        JsonNode answer = RestSupport.get(_url, "/reverseGeocode", params, null);
        // Only the address fields are kept here and the answer's location is not read, whereas the
        // SDK's reverse geocode result also gives that location.
        return new LocatorReverseGeocodeResult(strings(answer.get("address")));
    }

    private static Map<String, String> strings(JsonNode node)
    {
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : RestSupport.attributes(node).entrySet())
            result.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
        return result;
    }
}
