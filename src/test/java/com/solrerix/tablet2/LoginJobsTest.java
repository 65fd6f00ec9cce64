package com.solrerix.tablet2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.solrerix.android.core.UserSettingsSQLRepository;
import com.solrerix.tablet2.providers.SessionVariablesProvider;
import com.solrerix.tablet2.ui.PreloadingActivity;
import com.solrerix.tablet2.ui.dashboard.DashboardActivity;
import com.solrerix.tablet2.ui.login2.ClientPickerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.BackEndServer;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    private BackEndServer _server;

    @Before
    public void startServer() throws Exception {
        _server = BackEndServer.start(0);
    }

    @After
    public void stopServer() {
        TestSession.Stop(_server);
    }

    private static void WaitForToast(String part) {
        // The null check covers the time before any toast has been shown.
        TestSession.WaitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(part));
    }

    @Test
    public void logInPreloadsAndOpensTheDashboard() throws Exception {
        Activity dashboard = TestSession.LogIn(_server, "JDOE", "Field2024");
        assertTrue(dashboard instanceof DashboardActivity);
        ListView dashboards = dashboard.findViewById(R.id.dashList);
        // The dashboard list fills after the activity opens, so its count is waited for.
        TestSession.WaitFor(() -> dashboards.getAdapter() != null && dashboards.getAdapter().getCount() == 2);
        SessionVariablesProvider session = TestSession.Get(SessionVariablesProvider.class);
        assertTrue(session.IsLoggedIn());
        // The default category is read from the saved settings for this user and the current
        // client.
        assertEquals("INSP", TestSession.Get(UserSettingsSQLRepository.class).GetBy("JDOE", session.getCurrentClientID()).DefaultCategory);
        // The session's getter is itself the wait condition, passing once it reports true.
        TestSession.WaitFor(session::getWorkOrderViewToOpenPopup);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        TestSession.SaveClient(_server, "Stand-in");
        Activity picker = AppStart.Launch();
        TestSession.EnterLogin(picker, "JDOE", "Wrong2024");
        WaitForToast("invalid username or password");
        // No activity was started: the login stays on the picker.
        assertNull(shadowOf(picker).getNextStartedActivity());
        assertFalse(TestSession.Get(SessionVariablesProvider.class).IsLoggedIn());
    }

    @Test
    public void serverOlderThan16IsRefused() throws Exception {
        _server.getStore().setLatestVersion(15.5);
        TestSession.SaveClient(_server, "Stand-in");
        Activity picker = AppStart.Launch();
        shadowOf((ListView) picker.findViewById(R.id.client_list)).performItemClick(0);
        // Picks the saved client and connects without entering credentials; the refusal comes from
        // connecting.
        picker.findViewById(R.id.client_connect).performClick();
        WaitForToast("Version: 15.5 is not compatible");
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // Either no dialog at all or one without the username field: the login dialog never
        // opened.
        assertTrue(latest == null || latest.findViewById(R.id.credentials_username) == null);
    }

    @Test
    public void preloadPathAnsweringAnErrorLogsOutToThePicker() throws Exception {
        _server.getStore().urls().put("Modules", "UI/NoSuchModules/");
        TestSession.SaveClient(_server, "Stand-in");
        Activity picker = AppStart.Launch();
        TestSession.EnterLogin(picker, "JDOE", "Field2024");
        Activity preloader = TestSession.Next(picker);
        WaitForToast("Unable to fetch module list");
        assertTrue(TestSession.Next(preloader) instanceof ClientPickerActivity);
        assertFalse(TestSession.Get(SessionVariablesProvider.class).IsLoggedIn());
        // Settling lets late work run; after that the preloader must not have started a second
        // activity.
        TestSession.Settle();
        assertNull(shadowOf(preloader).getNextStartedActivity());
    }

    @Test
    public void startingAgainWhenLoggedInGoesStraightToThePreloader() throws Exception {
        TestSession.LogIn(_server, "JDOE", "Field2024");
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Built directly instead of through Launch, which would follow every started activity past
        // the picker.
        Activity picker = Robolectric.buildActivity(ClientPickerActivity.class, launch).setup().get();
        assertTrue(TestSession.Next(picker) instanceof PreloadingActivity);
    }

    @Test
    public void thePreloaderWithoutALoginOpensThePickerAndLoadsNothing() throws Exception {
        TestSession.SaveClient(_server, "Stand-in");
        Activity preloader = Robolectric.buildActivity(PreloadingActivity.class).setup().get();

        // Without a login the preloader finishes at once and opens the picker.
        assertTrue(preloader.isFinishing());
        assertTrue(TestSession.Next(preloader) instanceof ClientPickerActivity);
        TestSession.Finish();
        assertNull(shadowOf(preloader).getNextStartedActivity());
    }

    @Test
    public void logOutEndsTheSessionAndReturnsToThePicker() throws Exception {
        Activity dashboard = TestSession.LogIn(_server, "JDOE", "Field2024");
        shadowOf(dashboard).clickMenuItem(R.id.menu_logout);
        assertTrue(TestSession.Next(dashboard) instanceof ClientPickerActivity);
        assertFalse(TestSession.Get(SessionVariablesProvider.class).IsLoggedIn());
        assertTrue(_server.getTokens().sessions().get(0).isLoggedOut());
    }

    @Test
    public void expiredTokenAsksToSignInAgainAndTheCallGoesOn() throws Exception {
        // A zero lifetime expires the first token at once; the lifetime is restored once that
        // session exists, so the token from signing in again stays valid.
        _server.getTokens().setLifetimeSeconds(0);
        TestSession.SaveClient(_server, "Stand-in");
        Activity picker = AppStart.Launch();
        TestSession.EnterLogin(picker, "JDOE", "Field2024");
        TestSession.WaitFor(() -> _server.getTokens().sessions().size() == 1);
        _server.getTokens().setLifetimeSeconds(3600);
        Activity preloader = TestSession.Next(picker);
        // Waits for the sign-in dialog, recognised by its username field.
        TestSession.WaitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.credentials_username) != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's base context is the preloader, so the prompt shows over the activity whose
        // call failed.
        assertEquals(preloader, ((ContextWrapper) dialog.getContext()).getBaseContext());
        ((EditText) dialog.findViewById(R.id.credentials_password)).setText("Field2024");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestSession.Next(preloader) instanceof DashboardActivity);
        // Two sessions: the first login and the second sign-in.
        assertEquals(2, _server.getTokens().sessions().size());
    }

    @Test
    public void samlSignInStoresTheTokenAndOpensThePreloader() throws Exception {
        TestSession.SaveClient(_server, "Stand-in");
        Activity picker = AppStart.Launch();
        View samlButton = TestSession.OpenLogin(picker).findViewById(R.id.credentials_SAML_button);
        // The SAML button becomes visible some time after the login dialog opens, hence the wait.
        TestSession.WaitFor(() -> samlButton.getVisibility() == View.VISIBLE);
        samlButton.performClick();
        TestSession.WaitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.saml_web_view) != null);
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.saml_web_view);

        // The user signs in on the page; the WebView hands the page's redirect to its client.
        HttpURLConnection form = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read.
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        form.getOutputStream().write("Initials=JDOE&Password=Field2024".getBytes(StandardCharsets.UTF_8));
        assertEquals(302, form.getResponseCode());
        // The client returning true means it handles the redirect itself instead of letting the
        // page load it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, form.getHeaderField("Location")));

        assertTrue(TestSession.Next(picker) instanceof PreloadingActivity);
        SessionVariablesProvider session = TestSession.Get(SessionVariablesProvider.class);
        assertTrue(session.IsLoggedIn());
        // The current user is set later than the login flag, so it is waited for.
        TestSession.WaitFor(() -> "JDOE".equals(session.getCurrentUser()));
    }
}
