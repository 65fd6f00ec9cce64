// Stand-in for the mapping SDK (not served on any registry): the features a query found, iterated as Objects.
package com.esri.core.map;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FeatureResult implements Iterable<Object>
{
    private final List<Object> _features = new ArrayList<>();
    private final List<Field> _fields = new ArrayList<>();
    private final String _displayFieldName;

    public FeatureResult(List<? extends Feature> features, List<Field> fields, String displayFieldName)
    {
        _features.addAll(features);
        if (fields != null)
            _fields.addAll(fields);
        _displayFieldName = displayFieldName;
    }

    public long featureCount()
    {
        return _features.size();
    }

    @Override
    public Iterator<Object> iterator()
    {
        return _features.iterator();
    }

    public String getDisplayFieldName()
    {
        return _displayFieldName;
    }

    public List<Field> getFields()
    {
        return _fields;
    }
}
