/*
 * Toggles the map's GPS display through a cycle on successive calls: off, then auto-pan to the
 * location, then navigation mode that rotates the map, then off again. The cycle state is held in
 * _currentMode, _locService and _hasLocated on this singleton. A listener installed on the map's
 * LocationDisplayManager projects each GPS fix into the map's spatial reference and publishes it
 * in the static CurrentLocation. In off or LOCATION mode, it also zooms around the first fix that
 * falls inside layer 0's full extent. RemoveLocatorUpdates stops tracking without changing the
 * mode, while ResetState clears only the mode.
 */
package com.solrerix.tablet2.gis.services;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MenuItem;

import com.esri.android.map.LocationDisplayManager;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.android.core.PermissionsHelper;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.core.ILoggingService;
import com.solrerix.tablet2.R;

@Singleton
public class LocatorService
{
	final LocationManager _locationManager;
	private FeedbackService _feedback;
	private ILoggingService _logging;
	/**
	 * Width and height of the envelope the map zooms to, before conversion into map units.
	 */
	private static final double SEARCH_RADIUS = 1;
	private static final int REQUEST_FINE_LOCATION_PERMISSON = 0;
	/**
	 * Stays false until the listener has handled one fix after tracking starts; it gates the
	 * one-time zoom so later fixes do not keep resetting the extent.
	 */
	private boolean _hasLocated = false;
	private Context _context;

	/**
	 * Null means off; LOCATION and NAVIGATION are the two on states that GetCurrentGPSLocation
	 * cycles through.
	 */
	private LocationDisplayManager.AutoPanMode _currentMode = null;
	/**
	 * The last GPS fix projected into the active map's spatial reference, shared through a static
	 * field; it is not cleared when tracking stops.
	 */
	public static Point CurrentLocation;
	/**
	 * The map's display manager, captured when tracking starts. It is null until the first start,
	 * so the NAVIGATION branch relies on an earlier call having set it.
	 */
	LocationDisplayManager _locService;

	@Inject
	public LocatorService(Context context, FeedbackService feedback, ILoggingService logging) {
		_feedback = feedback;
		_logging = logging;
		_locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		_context = context;
	}

	/**
	 * Clears only the mode, so the next GetCurrentGPSLocation call starts in LOCATION; a running
	 * listener and display manager are left as they are.
	 */
	public void ResetState()
	{
		 _currentMode = null;
	}

	public void GetCurrentGPSLocation(MapView map, final MenuItem item)
	{
		// check for permission if we dont have it request permission
		if (!PermissionsHelper.CheckLocationPermissions(_context, REQUEST_FINE_LOCATION_PERMISSON, "GPS"))
			return;

		try
		{

			// if gps currently enabled turn it off.
			if (_currentMode == LocationDisplayManager.AutoPanMode.NAVIGATION)
			{
				// Third step of the cycle: removes the listener's updates, stops the display
				// manager, resets the rotation and returns without restarting.
				_currentMode = null;
				item.setIcon(R.drawable.gpsoff_32);
				if ((_locService).getLocationListener() != null){
					_locationManager.removeUpdates(_locService.getLocationListener());
				}

				// turn it off
				(_locService).stop();
				(_locService).setLocationListener(null);
				_hasLocated = false;
				map.setRotationAngle(0);

				return;
			}

			(_locService) = map.getLocationDisplayManager();

			// From off, the next call enables LOCATION; from LOCATION, it switches to NAVIGATION.
			if (_currentMode == null)
			{
				// enable only location only
				_currentMode = LocationDisplayManager.AutoPanMode.LOCATION;
				item.setIcon(R.drawable.gps_32);
				(_locService).setAutoPanMode(LocationDisplayManager.AutoPanMode.LOCATION);
			}
			else
			{
				// enable navigation (rotates map)
				_currentMode = LocationDisplayManager.AutoPanMode.NAVIGATION;
				item.setIcon(R.drawable.tracking);
				(_locService).setAutoPanMode(LocationDisplayManager.AutoPanMode.NAVIGATION);
			}
			(_locService).setAccuracyCircleOn(true);
			// Cleared so the newly installed listener zooms once, on its first handled fix.
			_hasLocated = false;

			LocationListener locationListener = new LocationListener()
			{
				public void onLocationChanged(Location locFromGps)
				{
					// create a point representing the location from the gps

					final double locationX = locFromGps.getLatitude();
					final double locationY = locFromGps.getLongitude();

					// The bounds test compares the projected fix against layer 0's full extent.
					Envelope fullExtent = map.getLayer(0).getFullExtent();

					// The point's x is the longitude and its y the latitude.
					Point currentLocation = new Point(locationY, locationX);

					try
					{
						CurrentLocation = (Point) GeometryEngine.project(currentLocation, SpatialReference.create(4326), map.getSpatialReference());
						if (_currentMode == null || _currentMode == LocationDisplayManager.AutoPanMode.LOCATION)
						{	

							// The comparisons are strict, so a fix lying exactly on an edge counts
							// as outside and triggers the warning.
							if ((CurrentLocation.getY() < fullExtent.getYMax()) && (CurrentLocation.getY() > fullExtent.getYMin())
									&& (CurrentLocation.getX() < fullExtent.getXMax()) && (CurrentLocation.getX() > fullExtent.getXMin()))
							{
								// The extent change is posted through the Activity's
								// runOnUiThread, so the injected context must be an Activity;
								// otherwise the cast throws and lands in the catch below.
								if (!_hasLocated)
								{
									((Activity)_context).runOnUiThread(() ->
									{
										final Unit mapUnit = map.getSpatialReference().getUnit();
										// SEARCH_RADIUS of 1 in the unit made from code 9035 is
										// converted into the map's unit, and the envelope of that
										// width and height is centred on the fix.
										double factor = Unit.convertUnits(SEARCH_RADIUS, Unit.create(9035), mapUnit);
										map.setExtent(new Envelope(CurrentLocation, factor, factor));

									});
								}
							}
							else
							{
								// The user is warned on every fix outside the extent, not only the
								// first.
								_feedback.InformUser("The current position is outside the bounds of the map.");
								_logging.Log("Map", "Locator Service", "Location Service cannot provide a current location.", "The current position is outside the bounds of the map.");
							}
						}
						// Set after any successful projection, including in NAVIGATION mode and
						// for out-of-bounds fixes. As a result, if the first fix is outside the
						// map, a later in-bounds fix does not zoom.
						_hasLocated = true;
					}
					catch(Exception ex)
					{
						_feedback.InformUser("The Location Service cannot provide a current location for the active map.");
						_logging.Log("Locator Service", "Location Service cannot provide a current location.", ex);
					}
				}

				public void onProviderDisabled(String provider){}


				public void onProviderEnabled(String provider) {}


				public void onStatusChanged(String provider, int status, Bundle extras) {}
			};
			(_locService).setLocationListener(locationListener);

			(_locService).start();
		}
		catch (Exception locEx)
		{
			// Covers failures while getting or starting the display manager; failures inside the
			// listener are caught there.
			_feedback.InformUser("Location Service is currently unavailable.");
			_logging.Log("Locator Service", "Location Service Unavailable", locEx);
		}
	}

	public boolean CheckForActiveGPS()
	{
		// Reports whether the device's GPS provider is switched on, regardless of whether tracking
		// is running.
		return _locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ;
	}

	public void RemoveLocatorUpdates()
	{
		// Returns at once when tracking never started or has already been stopped.
		if ((_locService) == null || (_locService).getLocationListener() == null)
			return;

		// turn it off
		if ((_locService).getLocationListener() != null)
			_locationManager.removeUpdates((_locService).getLocationListener());
		(_locService).stop();
		(_locService).setLocationListener(null);
		_hasLocated = false;
	}

	public boolean CurrentlyEnabled()
	{
		// True in both the LOCATION and NAVIGATION modes.
		return _currentMode != null;
	}
}
