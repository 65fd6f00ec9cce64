// Stand-in for the mapping SDK (not served on any registry): a feature subtype with its templates.
package com.esri.core.map;

public class FeatureType
{
    private final FeatureTemplate[] _templates;

    public FeatureType(FeatureTemplate[] templates)
    {
        _templates = templates;
    }

    public FeatureTemplate[] getTemplates()
    {
        return _templates;
    }
}
