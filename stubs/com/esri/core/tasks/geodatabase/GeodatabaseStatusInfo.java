// Stand-in for the mapping SDK (not served on any registry): the state of a geodatabase generation.
package com.esri.core.tasks.geodatabase;

public class GeodatabaseStatusInfo
{
    public enum Status
    {
        COMPLETED("Completed");

        private final String _value;

        Status(String value)
        {
            _value = value;
        }

        public String getValue()
        {
            return _value;
        }
    }

    private final Status _status;

    GeodatabaseStatusInfo(Status status)
    {
        _status = status;
    }

    public Status getStatus()
    {
        return _status;
    }
}
