// Stand-in for the mapping SDK (not served on any registry): a map layer. Layers that read a service become
// INITIALIZED once its description has arrived; listeners hear that on the main thread.
package com.esri.android.map;

import android.os.Handler;
import android.os.Looper;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

import java.util.concurrent.atomic.AtomicLong;

public abstract class Layer
{
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    protected long _id = NEXT_ID.getAndIncrement();
    protected String _name;
    protected Envelope _fullExtent;
    protected SpatialReference _spatialReference;
    protected boolean _initialized;
    MapView _map;
    private boolean _visible = true;
    private OnStatusChangedListener _statusListener;

    public long getID()
    {
        return _id;
    }

    public String getName()
    {
        return _name;
    }

    public boolean isVisible()
    {
        return _visible;
    }

    public void setVisible(boolean visible)
    {
        _visible = visible;
    }

    public Envelope getFullExtent()
    {
        return _fullExtent;
    }

    /** A layer that is already initialized reports INITIALIZED to the new listener at once (posted). */
    public void setOnStatusChangedListener(OnStatusChangedListener listener)
    {
        _statusListener = listener;
        if (_initialized && listener != null)
            runOnMainThread(() -> listener.onStatusChanged(this, OnStatusChangedListener.STATUS.INITIALIZED));
    }

    /** Called by subclasses once their service description is read. */
    protected void initialized()
    {
        runOnMainThread(() -> {
            _initialized = true;
            if (_statusListener != null)
                _statusListener.onStatusChanged(this, OnStatusChangedListener.STATUS.INITIALIZED);
        });
    }

    /** Called by subclasses when their service description could not be read. */
    protected void initializationFailed()
    {
        runOnMainThread(() -> {
            if (_statusListener != null)
                _statusListener.onStatusChanged(this, OnStatusChangedListener.STATUS.INITIALIZATION_FAILED);
        });
    }

    /** The spatial reference graphics of this layer are in: the map's, else the layer's own. */
    protected SpatialReference displaySpatialReference()
    {
        return _map != null ? _map.getSpatialReference() : _spatialReference;
    }

    protected static void runOnMainThread(Runnable work)
    {
        new Handler(Looper.getMainLooper()).post(work);
    }
}
