// Stand-in for the mapping SDK (not served on any registry): a named set of default attributes for new features.
package com.esri.core.map;

import java.util.LinkedHashMap;
import java.util.Map;

public class FeatureTemplate
{
    public enum DRAWING_TOOL
    {
        NONE,
        POINT,
        LINE,
        POLYGON,
        FREEHAND
    }

    private final String _name;
    private final String _description;
    private final Map<String, Object> _prototype = new LinkedHashMap<>();
    private final DRAWING_TOOL _drawingTool;

    public FeatureTemplate(String name, String description, Map<String, Object> prototype, DRAWING_TOOL drawingTool)
    {
        _name = name;
        _description = description;
        if (prototype != null)
            _prototype.putAll(prototype);
        _drawingTool = drawingTool;
    }

    public String getName()
    {
        return _name;
    }

    public String getDescription()
    {
        return _description;
    }

    /** The template's own attribute map; changes to it stay in the template. */
    public Map<String, Object> getPrototype()
    {
        return _prototype;
    }

    public DRAWING_TOOL getDrawingTool()
    {
        return _drawingTool;
    }
}
