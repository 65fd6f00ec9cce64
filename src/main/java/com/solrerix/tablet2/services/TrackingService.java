/*
 * Periodically reports the device's location to the server while a user is logged in. The static
 * EnableTracking methods create a temporary instance that fetches the server's tracking settings
 * and saves them into RestClientSettings. When tracking is on and either the user cannot change it
 * or has opted in, the callback stores the context, sets up the static alarm, PendingIntent and
 * LocationManager, and arranges for the service to start every five minutes. Each start runs
 * SendLogging and then stops itself. The static fields are shared across all instances, and
 * GetBestLocation returns null until SetupVariables has filled in the LocationManager.
 */
package com.solrerix.tablet2.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.PermissionsHelper;
import com.solrerix.android.core.UserSettings;
import com.solrerix.android.core.UserSettingsSQLRepository;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.core.IAction;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RestClientSettings;
import com.solrerix.rest.views.LocationTrackingView;
import com.solrerix.rest.views.LocationTrackingViewProvider;
import com.solrerix.tablet2.providers.SessionVariablesProvider;
import com.solrerix.tablet2.repositories.RestClientSettingsSQLRepository;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TrackingService extends Service 
{
	/**
	 * The static fields below are set only in SetupVariables, so they stay null until tracking has
	 * been enabled in this process.
	 */
	private static Context _thisContext;
	private static AlarmManager _alarm;
	private static PendingIntent _trackingIntent;
	private static LocationManager _locationManager;
	/**
	 * Captured once when the class loads, so it is the first alarm time on every later enable and
	 * is already in the past by then.
	 */
	private static Calendar cal = Calendar.getInstance();

	@Inject
	RestClientSettingsSQLRepository _clientSettingsRepository;
	@Inject
	FeedbackService _feedback;
	@Inject
	LocationTrackingViewProvider _locationTrackingViewProvider;
	@Inject
	LoggingService _logging;
	@Inject
	SessionVariablesProvider _sessionVars;
	@Inject
	UserSettingsSQLRepository _userSettingsSQLRepository;
	@Inject
	PermissionsHelper _permissions;
	
	private UserSettings _userSettings;
	
	/**
	 * Fields are injected by hand here, because the system and EnableTracking both create
	 * instances through this constructor. User settings are created if missing and then loaded for
	 * the session's user and client.
	 */
	public TrackingService()
	{
		AndroidHelperMethods.RoboInject(this);
		
		String user = _sessionVars.getCurrentUser();
		int clientID = _sessionVars.getCurrentClientID();
		
		_userSettingsSQLRepository.EnsureUserSettingsForCurrentUser(user, clientID);
		_userSettings = _userSettingsSQLRepository.GetBy(user, clientID);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// SendLogging only launches a background task, so stopping the service right away does not
		// wait for the upload to finish.
		super.onStartCommand(intent, flags, startId);
		SendLogging();
		stopSelf();	
	    return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}
	
	/**
	 * Returns 0 when no location is available, which cannot be told apart from a real latitude of
	 * zero.
	 */
	public double GetLatitude(){
		Location loc = GetBestLocation();
		if (loc != null)
		{
			return loc.getLatitude();
		}
		
		return 0;
	}
	
	public double GetLongitude(){
		Location loc = GetBestLocation();
		if (loc != null)
			return loc.getLongitude();
		return 0;
	}
	
	public void SendLogging(){
		Location loc = GetBestLocation();
		Boolean loggedIn = _sessionVars.IsLoggedIn();
		
		// Nothing is sent without a known location or when no user is logged in.
		if(loc != null && loggedIn)
		{
			final double latLocation = loc.getLatitude();
			final double longLocation = loc.getLongitude();
			final String deviceId = _sessionVars.getCurrentRestClient().DeviceIdentifier;
			final double accuracy = loc.getAccuracy();
			
			new FetchTask<RESTCallResult>(_thisContext)
			{
				@Override
				protected RESTCallResult Get() throws Exception {
					// Locale.US keeps the decimal point as a period, so 51.5 is sent as
					// "51.50000000" and an accuracy of 12.3 as "12.30".
					return _locationTrackingViewProvider.SendTracking(String.format(Locale.US, "%.8f", latLocation), String.format(Locale.US, "%.8f", longLocation), deviceId, String.format(Locale.US, "%.2f", accuracy));
				}
				
				@Override
				protected void resultReceived(FetchTaskResult<RESTCallResult> result){
					if(result.Error != null)
					{
						_feedback.InformUser("Unable to send tracking info. See log for details.");
						_logging.Log("Loading Activity", "Sending Location Tracking", result.Error);
						return;
					}
					else if(!result.Value.isSuccess() && result.Value.statusCode != 404)
					{
						_feedback.InformUser("Unable to send location tracking. Status code: " + result.Value.statusCode);
						return;
					}
				}
			}.executeInParallel();
			
		}
	}

	private Location GetBestLocation()
	{
		if (_locationManager == null)
			return null;
		
		// Returns null without reading any provider when location permission is missing.
		if (!PermissionsHelper.CheckLocationPermissions(_thisContext, 0, "GPS")) {
			_logging.Log("Tracking Service", "Permission needed to retrieve Location");
			return null;
		}
		
        Location location = null;
		
        // Takes the last known fix from each enabled provider and keeps the one whose accuracy
        // value is smallest, for example 8 m from gps over 30 m from network.
        List<String> providers = _locationManager.getProviders(true);
        for (String aProvider : providers) 
        {
        	try
        	{
	            Location newLocation = _locationManager.getLastKnownLocation(aProvider);
	
	            if (newLocation == null)
	                continue;
	           
	            if (location == null || newLocation.getAccuracy() < location.getAccuracy()) 
	                location = newLocation;
        	}
        	catch (SecurityException ex)
        	{
        		_logging.Log("Security Exception", "Location Permission", ex);
        	}
        }
        
        if (location != null)
        {
        	// Every successful lookup writes a Notes entry with the chosen fix, its source and the
        	// enabled providers.
        	_logging.Log("Location Provider",  "Lat: " + location.getLatitude() + "\n"
        			+ "Long: " + location.getLongitude() + "\n"
        			+ "Accuracy: " + location.getAccuracy() + "\n"
        			+ "Speed: " + location.getSpeed() + "\n"
        			+ "Collected at: " + new Date(location.getTime()).toString() + "\n"
        			+ "Source: " + location.getProvider() + "\n"
        			+ "Enabled Providers: " + _locationManager.getProviders(true).toString());
        }
         
        return location;
	}
	
	public static void EnableTracking(final Context activity)
	{
		// The temporary instance exists only to run the settings fetch with its injected fields;
		// scheduling happens in the callback after the result arrives.
		TrackingService temp = new TrackingService();
		temp.EnsureTrackingIsEnabled(activity, () ->
		{	
			_thisContext = activity;
			SetupVariables();
		
			// Cancelling first removes any schedule for this PendingIntent before it is set again,
			// at 5 * 60 * 1000 = 300000 ms intervals.
			_alarm.cancel(_trackingIntent);
			_alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
				5 * 60 * 1000, _trackingIntent);
		});
	}

	/**
	 * Same as the overload above, but runs the caller's callback after the alarm is scheduled, and
	 * only when tracking turns out to be enabled.
	 */
	public static void EnableTracking(final Context activity, IAction callback)
	{
		TrackingService temp = new TrackingService();
		
		temp.EnsureTrackingIsEnabled(activity, () ->
		{
			_thisContext = activity;
			SetupVariables();
			
			_alarm.cancel(_trackingIntent);
			_alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
					5 * 60 * 1000, _trackingIntent);
			callback.Do();
		});
	}
	
	public static void DisableTracking(){
		try
		{
			if(_locationManager != null)
				_locationManager.addGpsStatusListener(null);
		}
		catch (SecurityException | UnsupportedOperationException ex)
		{ }

		// The alarm can be cancelled only after SetupVariables has created both objects.
		if(_alarm != null && _trackingIntent != null)
			_alarm.cancel(_trackingIntent);
	}

	/**
	 * Each system object is created the first time it is needed and then reused; request code 0
	 * with the same Intent gives the same PendingIntent every time.
	 */
	private static void SetupVariables(){
		
		if(_trackingIntent == null)
		{
			Intent trackingIntent = new Intent(_thisContext, TrackingService.class);
			_trackingIntent = PendingIntent.getService(_thisContext, 0, trackingIntent, PendingIntent.FLAG_IMMUTABLE);	
		}
		
		if(_alarm == null)
			_alarm = (AlarmManager) _thisContext.getSystemService(_thisContext.ALARM_SERVICE);
		
		if(_locationManager == null)
			_locationManager = (LocationManager) _thisContext.getSystemService(LOCATION_SERVICE);
	}
	
	private void EnsureTrackingIsEnabled(final Context activity, final IAction callback)
	{		
		// Without permission nothing is fetched, so stored settings stay unchanged and the
		// callback never runs.
		if (!PermissionsHelper.CheckLocationPermissions(activity, 0, "GPS")) {
			_logging.Log("Tracking Service", "Permission needed to retrieve Location");
			return;
		}
		
		LocationManager myLocationManager = (LocationManager) activity.getSystemService(LOCATION_SERVICE);
		// Read before the fetch starts, and used later only to log a warning; tracking is still
		// scheduled when GPS is off.
		boolean gpsEnabled = myLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		
		RESTTask<LocationTrackingView> fetch = new RESTTask<LocationTrackingView>(activity) {
			
			@Override
			protected RESTCallResult<LocationTrackingView> Get() throws Exception {
				
				return _locationTrackingViewProvider.GetTracking();
			}
			
			@Override
			protected void resultReceived(FetchTaskResult<RESTCallResult<LocationTrackingView>> result) {
				// On a thrown error the stored settings are not touched.
				if(result.Error != null)
				{
					_feedback.InformUser("Unable to fetch tracking info. See log for details.");
					_logging.Log("Loading Activity", "Fetching Location Tracking", result.Error);
					return;
				}
				
				_userSettings = _userSettingsSQLRepository.GetBy(_sessionVars.getCurrentUser(), _sessionVars.getCurrentClientID());
				RestClientSettings restClientSettings = _clientSettingsRepository.GetByPrimaryKey(_userSettings.ClientID);
				// Both flags are reset to false first, so any result that is not a success,
				// including a 404, is saved as tracking disabled.
				restClientSettings.LocationTrackingEnabled = false;
				restClientSettings.CanEditLocationTracking = false;
				
				if(result.Value.isSuccess())
				{
					restClientSettings.LocationTrackingEnabled = result.Value.Content.LocationTrackingEnabled;
					restClientSettings.CanEditLocationTracking = result.Value.Content.CanEditLocationTracking;
					if(restClientSettings.LocationTrackingEnabled)
					{
						// Example: enabled and editable with TrackLocation false means the
						// callback is skipped and no alarm is scheduled.
						if(!restClientSettings.CanEditLocationTracking || _userSettings.TrackLocation)
						{
							if(!gpsEnabled)
							{
								_logging.Log("Loading Activity", "Gps is turned off, so tracking is not going to work correctly");
							}
							
							if(callback != null)
							{
								callback.Do();
							}
						}
					}
				}
				else if(result.Value.statusCode != 404)
				{
					_feedback.InformUser("Unable to fetch location tracking. See log for details.");
				}
				
				// Runs for every result without a thrown error, so the saved flags always match
				// the latest server response.
				_clientSettingsRepository.Update(restClientSettings);
			}
		};
		
		fetch.executeInParallel();
	}
}
