// Stand-in for the mapping SDK (not served on any registry): a layer holding graphics under int ids.
package com.esri.android.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Graphics are only kept in an ordered map under ids counted up from 1, with a set of hidden ids
 * beside it. The SDK's graphics layer draws its graphics on the map, but nothing here is ever
 * rendered.
 */
public class GraphicsLayer extends Layer
{
    private final Map<Integer, Graphic> _graphics = new LinkedHashMap<>();
    private final Set<Integer> _hidden = new HashSet<>();
    private int _nextGraphicId = 1;

    public GraphicsLayer()
    {
        _initialized = true;
    }

    public synchronized int addGraphic(Graphic graphic)
    {
        int id = _nextGraphicId++;
        _graphics.put(id, graphic);
        return id;
    }

    /** null for an unknown id. */
    public synchronized Graphic getGraphic(int id)
    {
        return _graphics.get(id);
    }

    public synchronized int[] getGraphicIDs()
    {
        return _graphics.keySet().stream().mapToInt(Integer::intValue).toArray();
    }

    /** Keeps the graphic's symbol and attributes. */
    public synchronized void updateGraphic(int id, Geometry geometry)
    {
        Graphic old = _graphics.get(id);
        if (old != null)
            _graphics.put(id, new Graphic(geometry, old.getSymbol(), old.getAttributes()));
    }

    public synchronized void setGraphicVisible(int id, boolean visible)
    {
        if (visible)
            _hidden.remove(id);
        else if (_graphics.containsKey(id))
            _hidden.add(id);
    }

    public synchronized void removeGraphic(int id)
    {
        _graphics.remove(id);
        _hidden.remove(id);
    }

    public synchronized void removeAll()
    {
        _graphics.clear();
        _hidden.clear();
    }

    /** The service's extent when known, else the bounding box of the graphics. */
    @Override
    public synchronized Envelope getFullExtent()
    {
        if (_fullExtent != null)
            return _fullExtent;
        Envelope all = new Envelope();
        for (Graphic graphic : _graphics.values())
        {
            if (graphic.getGeometry() == null || graphic.getGeometry().isEmpty())
                continue;
            Envelope e = new Envelope();
            graphic.getGeometry().queryEnvelope(e);
            all.merge(new Point(e.getXMin(), e.getYMin()));
            all.merge(new Point(e.getXMax(), e.getYMax()));
        }
        return all;
    }
}
