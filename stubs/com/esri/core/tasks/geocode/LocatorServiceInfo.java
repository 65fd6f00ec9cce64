// Stand-in for the mapping SDK (not served on any registry): what a geocode service describes about itself.
package com.esri.core.tasks.geocode;

import java.util.List;

public class LocatorServiceInfo
{
    private final List<Object> _addressFields;

    LocatorServiceInfo(List<Object> addressFields)
    {
        _addressFields = addressFields;
    }

    /** The names of the service's address input fields. */
    public List<Object> getAddressFields() { return _addressFields; }
}
