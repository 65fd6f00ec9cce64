// Stand-in for the mapping SDK (not served on any registry): follows the device location. start() asks the platform
// LocationManager (from the map's context) for GPS and network updates and passes each location on to the listener;
// with an auto-pan mode the map is also centred on it.
package com.esri.android.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.GeometryException;
import com.esri.core.geometry.Point;

import java.util.List;

/**
 * Keeps the auto-pan mode and the accuracy-circle flag but draws no location symbol and no
 * accuracy circle, which the SDK's manager shows on the map. With a mode set, each fix only
 * recentres the map before reaching the listener.
 */
public class LocationDisplayManager
{
    public enum AutoPanMode
    {
        LOCATION,
        /**
         * NAVIGATION centres the map just as LOCATION does here. The SDK's navigation mode also
         * turns the map toward the direction of travel.
         */
        NAVIGATION
    }

    private final MapView _map;
    private LocationListener _listener;
    private AutoPanMode _autoPanMode;
    private boolean _accuracyCircleOn;
    private boolean _started;

    private final LocationListener _forwarder = new LocationListener()
    {
        @Override
        public void onLocationChanged(Location location)
        {
            if (_autoPanMode != null)
            {
                try
                {
                    Point wgs84 = new Point(location.getLongitude(), location.getLatitude());
                    _map.centerAt(GeometryEngine.project(wgs84.getX(), wgs84.getY(), _map.getSpatialReference()));
                }
                catch (GeometryException e)
                {
                    // the map's reference cannot be reached from WGS84; no panning
                }
            }
            LocationListener listener = _listener;
            if (listener != null)
                listener.onLocationChanged(location);
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            LocationListener listener = _listener;
            if (listener != null)
                listener.onProviderEnabled(provider);
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            LocationListener listener = _listener;
            if (listener != null)
                listener.onProviderDisabled(provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }
    };

    LocationDisplayManager(MapView map)
    {
        _map = map;
    }

    public void setLocationListener(LocationListener listener)
    {
        _listener = listener;
    }

    public LocationListener getLocationListener()
    {
        return _listener;
    }

    public void setAutoPanMode(AutoPanMode mode)
    {
        _autoPanMode = mode;
    }

    public void setAccuracyCircleOn(boolean on)
    {
        _accuracyCircleOn = on;
    }

    /** Needs the location permission (the platform throws SecurityException without it). */
    public void start()
    {
        LocationManager manager = locationManager();
        if (manager == null || _started)
            return;
        List<String> providers = manager.getAllProviders();
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER })
            if (providers.contains(provider))
                manager.requestLocationUpdates(provider, 1000L, 0f, _forwarder, Looper.getMainLooper());
        _started = true;
    }

    public void stop()
    {
        LocationManager manager = locationManager();
        if (manager != null)
            manager.removeUpdates(_forwarder);
        _started = false;
    }

    private LocationManager locationManager()
    {
        return (LocationManager) _map.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
