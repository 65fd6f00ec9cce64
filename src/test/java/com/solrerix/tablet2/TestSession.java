package com.solrerix.tablet2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcel;
import android.widget.EditText;
import android.widget.ListView;

import com.esri.core.geometry.RestSupport;
import com.solrerix.core.IFunc;
import com.solrerix.rest.communication.RestClientSettings;
import com.solrerix.tablet2.repositories.RestClientSettingsSQLRepository;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.ThreadPoolExecutor;

import backend.BackEndServer;
import roboguice.RoboGuice;

/**
 * Test steps the app's jobs share: a client saved for the back-end stand-in, waiting for the app's
 * background work, and logging in through the picker and the login dialog.
 */
public final class TestSession {
    private TestSession() {
    }

    public static <T> T Get(Class<T> type) {
        return RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(type);
    }

    public static RestClientSettings SaveClient(BackEndServer server, String name) {
        RestClientSettings client = new RestClientSettings();
        client.Name = name;
        client.Scheme = "http";
        client.Host = server.getHost();
        Get(RestClientSettingsSQLRepository.class).Add(client);
        return client;
    }

    /**
     * Runs the main looper until the condition holds, for at most 30 seconds.
     */
    public static void WaitFor(IFunc<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.Do())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting for the app");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * True when none of the app's work is running or queued: AsyncTask's pool (its serial executor hands
     * its tasks on to the pool from a pool thread), the stand-in mapping SDK's calls, and the main looper.
     * The threads are asked first, so a result one of them posted before it ended is seen in the looper.
     */
    private static boolean Idle() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() && RestSupport.idle()
                && shadowOf(Looper.getMainLooper()).isIdle();
    }

    /**
     * A condition that holds once Idle has held at three checks in a row: a task one thread hands to an
     * idle pool thread counts as running only once that thread has taken it.
     */
    private static IFunc<Boolean> IdleThrice() {
        int[] idleChecks = { 0 };
        return () -> (idleChecks[0] = Idle() ? idleChecks[0] + 1 : 0) >= 3;
    }

    /**
     * Runs the main looper until none of the app's work is left.
     */
    public static void Finish() {
        WaitFor(IdleThrice());
    }

    /**
     * Finishes the app's work, so that nothing of it ends in the next test, then stops the server.
     */
    public static void Stop(BackEndServer server) {
        Finish();
        server.stop();
    }

    /**
     * Runs the main looper for two seconds, so background work still under way ends.
     */
    public static void Settle() {
        long end = System.currentTimeMillis() + 2000;
        WaitFor(() -> System.currentTimeMillis() > end);
    }

    /**
     * Waits for the activity to start another one, then starts that one as the system would: with its own
     * copy of the intent and its extras (the system passes them on as a parcel). Its first frame, which
     * builds its options menu, comes a frame after it resumed on a device, where setup() would draw it at
     * once: the work it started gets up to two seconds to answer first (the form's menu reads the version
     * it fetches when created). Work that waits for the user, such as a login prompt, is not waited for.
     */
    public static Activity Next(Activity activity) {
        Intent[] started = new Intent[1];
        WaitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        Parcel parcel = Parcel.obtain();
        started[0].writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        try {
            Class<? extends Activity> type = Class.forName(copy.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, copy).create().start().postCreate(null).resume();
            IFunc<Boolean> idle = IdleThrice();
            long end = System.currentTimeMillis() + 2000;
            WaitFor(() -> idle.Do() || System.currentTimeMillis() > end);
            return controller.visible().topActivityResumed(true).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Next, for a start of the given activity class; starts of other classes before it are passed over (the
     * preloading screen can start the dashboard twice, see the report on PreloadingActivity).
     */
    public static <T extends Activity> T Next(Activity activity, Class<T> type) {
        while (true) {
            Activity next = Next(activity);
            if (type.isInstance(next))
                return type.cast(next);
        }
    }

    /**
     * Picks the first client, connects and returns the login dialog.
     */
    public static AlertDialog OpenLogin(Activity picker) {
        shadowOf((ListView) picker.findViewById(R.id.client_list)).performItemClick(0);
        picker.findViewById(R.id.client_connect).performClick();
        WaitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.credentials_username) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Picks the first client, connects and fills in the login dialog.
     */
    public static void EnterLogin(Activity picker, String initials, String password) {
        AlertDialog dialog = OpenLogin(picker);
        ((EditText) dialog.findViewById(R.id.credentials_username)).setText(initials);
        ((EditText) dialog.findViewById(R.id.credentials_password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Starts the app with one client for the server, logs in and returns the dashboard.
     */
    public static Activity LogIn(BackEndServer server, String initials, String password) throws Exception {
        SaveClient(server, "Stand-in");
        Activity picker = AppStart.Launch();
        EnterLogin(picker, initials, password);
        return Next(Next(picker));
    }
}
