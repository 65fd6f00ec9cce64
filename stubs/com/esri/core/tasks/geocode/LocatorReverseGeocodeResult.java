// Stand-in for the mapping SDK (not served on any registry): the address found at a location.
package com.esri.core.tasks.geocode;

import java.util.Map;

public class LocatorReverseGeocodeResult
{
    private final Map<String, String> _addressFields;

    LocatorReverseGeocodeResult(Map<String, String> addressFields)
    {
        _addressFields = addressFields;
    }

    public Map<String, String> getAddressFields() { return _addressFields; }
}
