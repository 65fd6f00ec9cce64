/*
 * Robolectric tests of location tracking. Logging in schedules a repeating alarm. When the alarm
 * fires, it starts TrackingService, which posts the last known location to the server, and logout
 * cancels the alarm. A user for whom the server turns tracking off gets no alarm. Before each
 * test, reflection clears the service's statics and fine location is granted, so the service may
 * read locations. The test fires the alarm by hand and builds and starts the requested service
 * through Robolectric, because Robolectric only records started services and does not run them.
 */
package com.solrerix.tablet2.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.solrerix.tablet2.AppStart;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.TestSession;
import com.solrerix.tablet2.providers.SessionVariablesProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;

import backend.BackEndServer;
import backend.DataStore;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {
    private BackEndServer _server;

    @Before
    public void start() throws Exception {
        // The service keeps its context, alarm and location managers in statics for the life of the
        // process; each test stands for a new process.
        for (String name : new String[] { "_thisContext", "_alarm", "_trackingIntent", "_locationManager" }) {
            // The fields are private statics, so setAccessible is needed. set(null, null) clears
            // the class's value rather than an instance's.
            Field field = TrackingService.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        _server = BackEndServer.start(0);
    }

    @After
    public void stopServer() {
        TestSession.Stop(_server);
    }

    /**
     * Logs in through the picker and returns the preloader, which turns tracking on.
     */
    private Activity LogInToThePreloader(String initials, String password) throws Exception {
        // The picker needs a saved client to log in to; the login opens the preloader as the next
        // activity.
        TestSession.SaveClient(_server, "Stand-in");
        Activity picker = AppStart.Launch();
        TestSession.EnterLogin(picker, initials, password);
        return TestSession.Next(picker);
    }

    @Test
    public void theAlarmPostsTheLastKnownLocationUntilLogout() throws Exception {
        Activity preloader = LogInToThePreloader("BSMITH", "Super2024");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(44.97);
        fix.setLongitude(-93.26);
        fix.setAccuracy(12.5f);
        Context app = RuntimeEnvironment.getApplication();
        // The fix is set before the alarm fires, because the service reads the last known GPS
        // location, not live updates.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Tracking is turned on from the preloader later than the login, so the alarm is awaited.
        TestSession.WaitFor(() -> alarms.peekNextScheduledAlarm() != null);
        // 5 * 60 * 1000 = 300000 ms, so the alarm repeats every five minutes.
        assertEquals(5 * 60 * 1000, alarms.peekNextScheduledAlarm().getIntervalMs());
        // From SDK 31 a PendingIntent must say whether it is mutable.
        assertTrue(shadowOf(alarms.peekNextScheduledAlarm().operation).isImmutable());
        // Moves on to the dashboard, which later has the logout menu.
        Activity dashboard = TestSession.Next(preloader);

        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Firing only records the service start. Its intent is taken here, and the service is
        // created and started with it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(TrackingService.class, started).create().startCommand(0, 1);
        // The report reaches the server later than startCommand, so the test waits for exactly one
        // report.
        TestSession.WaitFor(() -> _server.getStore().locationReports().size() == 1);
        DataStore.LocationReport report = _server.getStore().locationReports().get(0);
        assertEquals("BSMITH", report.Initials);
        assertEquals(44.97, report.Latitude, 1e-6);
        assertEquals(-93.26, report.Longitude, 1e-6);
        assertEquals(12.5, report.Accuracy, 1e-6);
        // The report carries the device id of the current REST client.
        assertEquals(TestSession.Get(SessionVariablesProvider.class).getCurrentRestClient().DeviceIdentifier, report.DeviceId);

        shadowOf(dashboard).clickMenuItem(R.id.menu_logout);
        TestSession.Next(dashboard);
        // Logout cancels the repeating alarm, so none is left scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void trackingTurnedOffByTheServerSetsNoAlarm() throws Exception {
        Activity preloader = LogInToThePreloader("TNEW", "Temp2024");
        TestSession.Next(preloader);
        // Lets pending work finish, so an alarm set late would still show before the check.
        TestSession.Settle();
        assertTrue(shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }
}
