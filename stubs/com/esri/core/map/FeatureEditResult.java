// Stand-in for the mapping SDK (not served on any registry): the outcome of one add, update or delete.
package com.esri.core.map;

import com.esri.core.io.EsriServiceException;

public class FeatureEditResult
{
    private final boolean _success;
    private final EsriServiceException _error;

    public FeatureEditResult(boolean success, EsriServiceException error)
    {
        _success = success;
        _error = error;
    }

    public boolean isSuccess()
    {
        return _success;
    }

    public EsriServiceException getError()
    {
        return _error;
    }
}
