// Stand-in for the mapping SDK (not served on any registry): the map view. It holds layers, extent, spatial reference,
// callout and tap listener, and converts between screen pixels and map coordinates from the extent and the view's
// size. It draws only a plain background.
package com.esri.android.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.esri.android.map.event.OnSingleTapListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.GeometryException;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View
{
    private static final double WEB_MERCATOR_HALF_WORLD = 20037508.342789244;

    private final List<Layer> _layers = new ArrayList<>();
    private final Callout _callout = new Callout(this);
    private LocationDisplayManager _locationDisplayManager;
    private OnSingleTapListener _onSingleTapListener;
    private Envelope _extent;
    private double _rotationAngle;

    public MapView(Context context)
    {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attributes)
    {
        super(context, attributes);
        setOnTouchListener(new MapOnTouchListener(context, this));
    }

    /** Adds layer on top of the others. */
    public void addLayer(Layer layer)
    {
        synchronized (_layers)
        {
            _layers.add(layer);
        }
        layer._map = this;
        postInvalidate();
    }

    public void removeLayer(Layer layer)
    {
        synchronized (_layers)
        {
            _layers.remove(layer);
        }
        postInvalidate();
    }

    public Layer[] getLayers()
    {
        synchronized (_layers)
        {
            return _layers.toArray(new Layer[0]);
        }
    }

    /** null when there is no layer at index. */
    public Layer getLayer(int index)
    {
        synchronized (_layers)
        {
            return index >= 0 && index < _layers.size() ? _layers.get(index) : null;
        }
    }

    public Callout getCallout()
    {
        return _callout;
    }

    public synchronized LocationDisplayManager getLocationDisplayManager()
    {
        if (_locationDisplayManager == null)
            _locationDisplayManager = new LocationDisplayManager(this);
        return _locationDisplayManager;
    }

    public void setOnSingleTapListener(OnSingleTapListener listener)
    {
        _onSingleTapListener = listener;
    }

    OnSingleTapListener getOnSingleTapListener()
    {
        return _onSingleTapListener;
    }

    public void setRotationAngle(double angle)
    {
        _rotationAngle = angle;
        postInvalidate();
    }

    /** The first layer's spatial reference that is known, else Web Mercator (102100). */
    public SpatialReference getSpatialReference()
    {
        for (Layer layer : getLayers())
            if (layer._spatialReference != null)
                return layer._spatialReference;
        return SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE);
    }

    /** The union of the layers' full extents, else the whole world in the map's spatial reference. */
    public Envelope getMaxExtent()
    {
        SpatialReference mapReference = getSpatialReference();
        Envelope max = new Envelope();
        for (Layer layer : getLayers())
        {
            Envelope full = layer.getFullExtent();
            if (full == null || full.isEmpty())
                continue;
            try
            {
                Envelope projected = (Envelope) GeometryEngine.project(full, layer._spatialReference, mapReference);
                max.merge(new Point(projected.getXMin(), projected.getYMin()));
                max.merge(new Point(projected.getXMax(), projected.getYMax()));
            }
            catch (GeometryException e)
            {
                // an extent that cannot be projected does not count
            }
        }
        if (!max.isEmpty())
            return max;
        if (mapReference.getID() == 4326)
            return new Envelope(-180, -90, 180, 90);
        return new Envelope(-WEB_MERCATOR_HALF_WORLD, -WEB_MERCATOR_HALF_WORLD, WEB_MERCATOR_HALF_WORLD, WEB_MERCATOR_HALF_WORLD);
    }

    /** The visible area as a polygon (the extent's four corners). */
    public Polygon getExtent()
    {
        Envelope e = currentExtent();
        Polygon polygon = new Polygon();
        polygon.startPath(new Point(e.getXMin(), e.getYMin()));
        polygon.lineTo(new Point(e.getXMin(), e.getYMax()));
        polygon.lineTo(new Point(e.getXMax(), e.getYMax()));
        polygon.lineTo(new Point(e.getXMax(), e.getYMin()));
        return polygon;
    }

    /** Shows the bounding box of geometry (a point is centred at the current scale). */
    public void setExtent(Geometry geometry)
    {
        if (geometry == null || geometry.isEmpty())
            return;
        Envelope e = new Envelope();
        geometry.queryEnvelope(e);
        Envelope current = currentExtent();
        double width = e.getXMax() - e.getXMin();
        double height = e.getYMax() - e.getYMin();
        if (width <= 0 && height <= 0)
        {
            width = current.getXMax() - current.getXMin();
            height = current.getYMax() - current.getYMin();
        }
        setExtentFitted(e.getCenterX(), e.getCenterY(), width, height);
    }

    public Point toMapPoint(Point screenPoint)
    {
        return toMapPoint((float) screenPoint.getX(), (float) screenPoint.getY());
    }

    /** Screen pixels (origin top left) to map coordinates. */
    public Point toMapPoint(float x, float y)
    {
        Envelope e = currentExtent();
        double resolutionX = (e.getXMax() - e.getXMin()) / Math.max(getWidth(), 1);
        double resolutionY = (e.getYMax() - e.getYMin()) / Math.max(getHeight(), 1);
        return new Point(e.getXMin() + x * resolutionX, e.getYMax() - y * resolutionY);
    }

    /** Map coordinates to screen pixels (origin top left). */
    public Point toScreenPoint(Point mapPoint)
    {
        Envelope e = currentExtent();
        double resolutionX = (e.getXMax() - e.getXMin()) / Math.max(getWidth(), 1);
        double resolutionY = (e.getYMax() - e.getYMin()) / Math.max(getHeight(), 1);
        return new Point((mapPoint.getX() - e.getXMin()) / resolutionX, (e.getYMax() - mapPoint.getY()) / resolutionY);
    }

    /** Moves the extent so it is centred on point (in map coordinates). */
    void centerAt(Point point)
    {
        Envelope e = currentExtent();
        _extent = new Envelope(point, e.getXMax() - e.getXMin(), e.getYMax() - e.getYMin());
        postInvalidate();
    }

    /** Moves the extent by dx, dy map units. */
    void pan(double dx, double dy)
    {
        Envelope e = currentExtent();
        _extent = new Envelope(e.getXMin() + dx, e.getYMin() + dy, e.getXMax() + dx, e.getYMax() + dy);
        postInvalidate();
    }

    private Envelope currentExtent()
    {
        if (_extent == null)
        {
            Envelope start = getMaxExtent();
            setExtentFitted(start.getCenterX(), start.getCenterY(), start.getXMax() - start.getXMin(), start.getYMax() - start.getYMin());
        }
        return _extent;
    }

    /** Grows width or height so the extent has the view's shape (one map unit per pixel either way). */
    private void setExtentFitted(double centerX, double centerY, double width, double height)
    {
        int w = getWidth();
        int h = getHeight();
        if (w > 0 && h > 0 && width > 0 && height > 0)
        {
            double resolution = Math.max(width / w, height / h);
            width = resolution * w;
            height = resolution * h;
        }
        _extent = new Envelope(new Point(centerX, centerY), width, height);
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(w, h, oldWidth, oldHeight);
        if (_extent != null)
            setExtentFitted(_extent.getCenterX(), _extent.getCenterY(), _extent.getXMax() - _extent.getXMin(), _extent.getYMax() - _extent.getYMin());
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.drawColor(Color.rgb(0xE8, 0xEC, 0xF0));
    }
}
