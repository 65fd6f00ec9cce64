/*
 * Base class for map callouts. Subclasses supply the geometry, attributes, detail layer and
 * service ID. CreateGraphic combines them into an ArcGIS Graphic and builds a default symbol in
 * the given color from the geometry type when none is passed.
 */
package com.solrerix.tablet2.gis.ui;

import android.graphics.Color;

import com.esri.core.geometry.Geometry;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.CompositeSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.Symbol;
import com.solrerix.tablet2.gis.MapServiceDetailLayer;

import java.util.ArrayList;
import java.util.Map;

public abstract class OpenMapCalloutBase
{
    private int _graphicID;

    public abstract Geometry GetGeometry();

    public abstract Map<String, Object> GetAttributes();

    public abstract MapServiceDetailLayer GetDetailLayer(MapViewModel viewModel);

    public abstract Object GetCommonIDFieldFromDetailLayer(MapServiceDetailLayer info);

    /**
     * Returns 0, boxed, until SetGraphicID has been called.
     */
    public Integer GetGraphicID() {
        return _graphicID;
    }

    public void SetGraphicID(int value) {
        _graphicID = value;
    }

    public Graphic CreateGraphic(Symbol symbol, int color)
    {
        // A supplied symbol is used as is, and the color is then ignored.
        if (symbol == null)
            symbol = CreateSymbol(color);

        Graphic graphic = new Graphic(GetGeometry(), symbol, GetAttributes());

        return graphic;
    }

    private Symbol CreateSymbol(int color)
    {
        Symbol symbol = null;
        // GetGeometry is called again here, so it must return a non-null geometry.
        switch (GetGeometry().getType()) {
            case POINT:
                SimpleMarkerSymbol outerCircle = new SimpleMarkerSymbol(Color.TRANSPARENT, 50, SimpleMarkerSymbol.STYLE.CIRCLE); // hole to see point
                outerCircle.setOutline(new SimpleLineSymbol(color, 10)); // color and line width
                SimpleMarkerSymbol innerPoint = new SimpleMarkerSymbol(color, 20, SimpleMarkerSymbol.STYLE.CIRCLE); // inner point of same color
                ArrayList<Symbol> symbolList = new ArrayList<Symbol>();
                symbolList.add(outerCircle);
                symbolList.add(innerPoint);
                symbol = new CompositeSymbol(symbolList);
                break;
            // Polygons get a solid fill in the color. Polylines and any other geometry type get a
            // 6-wide line.
            case POLYGON:
                symbol = new SimpleFillSymbol(color);
                break;
            case POLYLINE:
            default:
                symbol = new SimpleLineSymbol(color, 6);
                break;
        }

        return symbol;
    }

    public abstract Integer GetServiceID();

    public abstract boolean ClearsGraphics();
}
