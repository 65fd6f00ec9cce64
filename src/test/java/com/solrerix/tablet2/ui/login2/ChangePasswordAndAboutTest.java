/*
 * Tests the dashboard's Change Password and About dialogs against a back-end server; each test
 * starts a server, logs in, and the server is stopped afterwards. Password changes are checked in
 * the UI, through toasts and whether the dialog stays open. They are also checked in the server's
 * store, where checkPassword is expected to return non-null for the password in force and null
 * otherwise. The server version in About arrives after the dialog opens, so it is polled, while
 * the local fields are read at once.
 */
package com.solrerix.tablet2.ui.login2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.solrerix.tablet2.R;
import com.solrerix.tablet2.TestSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.BackEndServer;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordAndAboutTest {
    private BackEndServer _server;
    /**
     * The dashboard that LogIn returned; every test opens its dialogs from this activity's menu.
     */
    private Activity _dashboard;

    @Before
    public void logIn() throws Exception {
        _server = BackEndServer.start(0);
        _dashboard = TestSession.LogIn(_server, "JDOE", "Field2024");
    }

    @After
    public void stopServer() {
        TestSession.Stop(_server);
    }

    /**
     * The toast for a server answer comes after a round trip, so it is polled rather than checked
     * once.
     */
    private static void WaitForToast(String text) {
        TestSession.WaitFor(() -> ShadowToast.showedToast(text));
    }

    /**
     * Opens the dashboard's Change Password, fills it in and presses Okay.
     */
    private AlertDialog ChangePassword(String current, String new1, String new2) {
        shadowOf(_dashboard).clickMenuItem(R.id.change_password);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The username field is filled in with the logged-in user before anything is typed.
        assertEquals("JDOE", ((TextView) dialog.findViewById(R.id.credentials_username)).getText().toString());
        ((EditText) dialog.findViewById(R.id.current_password)).setText(current);
        ((EditText) dialog.findViewById(R.id.new_password1)).setText(new1);
        ((EditText) dialog.findViewById(R.id.new_password2)).setText(new2);
        // Presses the positive button without idling the looper or waiting; each caller decides
        // what to wait for.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void changePasswordSendsTheNewPassword() {
        AlertDialog dialog = ChangePassword("Field2024", "Spring2025", "Spring2025");
        WaitForToast("Password has been changed.");
        // On success the dialog closes and the store accepts the new password.
        assertTrue(!dialog.isShowing());
        assertNotNull(_server.getStore().checkPassword("JDOE", "Spring2025"));
    }

    @Test
    public void passwordRulesShowFromTheLink() {
        shadowOf(_dashboard).clickMenuItem(R.id.change_password);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.findViewById(R.id.view_password_requirements).performClick();
        // The rules open in a second dialog, detected as a latest dialog that is no longer the
        // prompt.
        TestSession.WaitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != prompt);
        String rules = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // Rules are separated by blank lines written as CRLF pairs.
        assertTrue(rules, rules.startsWith("Must be at least 8 characters long.\r\n\r\nMust contain a digit."));
    }

    @Test
    public void differentNewPasswordsAreNotSent() {
        AlertDialog dialog = ChangePassword("Field2024", "Spring2025", "Spring2026");
        // The mismatch is caught on the device: the toast is already shown without waiting, and
        // the old password still holds on the server.
        assertTrue(ShadowToast.showedToast("The new password do not match.."));
        assertTrue(dialog.isShowing());
        assertNotNull(_server.getStore().checkPassword("JDOE", "Field2024"));
    }

    @Test
    public void wrongCurrentPasswordKeepsTheDialog() {
        AlertDialog dialog = ChangePassword("Wrong2024", "Spring2025", "Spring2025");
        WaitForToast("Unable to change password. This may be due to an invalid username or password.");
        // A rejected change leaves the dialog open so the user can correct the input.
        assertTrue(dialog.isShowing());
        assertNull(_server.getStore().checkPassword("JDOE", "Spring2025"));
    }

    @Test
    public void aboutShowsTheAppAndServerVersions() {
        shadowOf(_dashboard).clickMenuItem(R.id.menu_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        // Version, build and memory fields are set when the dialog opens.
        assertEquals("Version: 1.0", ((TextView) about.findViewById(R.id.textView5)).getText().toString());
        assertEquals("Build: 1", ((TextView) about.findViewById(R.id.versionCode)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.memory)).getText().toString().startsWith("Memory Class: "));
        TextView server = about.findViewById(R.id.RESTVersion);
        TestSession.WaitFor(() -> server.getText().toString().equals("Server Version: 18.5 SP1.0"));
    }
}
