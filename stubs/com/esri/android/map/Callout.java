// Stand-in for the mapping SDK (not served on any registry): the map's pop-up: a content view shown at a map point.
// It is not drawn; it holds its content, point, style and whether it is shown.
package com.esri.android.map;

import android.view.View;

import com.esri.core.geometry.Point;

public class Callout
{
    private final MapView _map;
    private View _content;
    private Point _coordinates;
    private CalloutStyle _style = new CalloutStyle();
    private boolean _shown;

    Callout(MapView map)
    {
        _map = map;
    }

    public void setContent(View content)
    {
        _content = content;
    }

    public void setCoordinates(Point coordinates)
    {
        _coordinates = coordinates;
    }

    public CalloutStyle getStyle()
    {
        return _style;
    }

    public void setStyle(CalloutStyle style)
    {
        _style = style;
    }

    public void show()
    {
        _shown = true;
        _map.postInvalidate();
    }

    public void show(Point coordinates)
    {
        _coordinates = coordinates;
        show();
    }

    public void move(Point coordinates)
    {
        _coordinates = coordinates;
        _map.postInvalidate();
    }

    public void hide()
    {
        _shown = false;
        _map.postInvalidate();
    }

    public void refresh()
    {
        if (_content != null)
            _content.requestLayout();
        _map.postInvalidate();
    }
}
