/*
 * Robolectric tests that drive the client settings screen the way a user would, both straight from
 * launch and from the client picker, and check the screen's toasts, dialogs and finishing as well
 * as what ends up in the client repository. Each test seeds rows through _clients, starts the app
 * with AppStart.Launch and follows started screens with TestSession.Next. Helpers tap a preference
 * row and type into its dialog, press a dialog button and then run the main looper, read the names
 * the picker lists, and pass a closed settings screen's result back to the picker before its list
 * is checked.
 */
package com.solrerix.tablet2.ui.login2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.solrerix.rest.communication.RestClientSettings;
import com.solrerix.tablet2.AppStart;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.TestSession;
import com.solrerix.tablet2.repositories.RestClientSettingsSQLRepository;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * The client settings screen as the picker opens it: add, edit, delete, email, help and back.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientSettingsJobsTest {
    /**
     * The tests seed clients and read back what the screens stored through this repository, so
     * GetCount and GetAll show the effect of each save or delete.
     */
    private final RestClientSettingsSQLRepository _clients = TestSession.Get(RestClientSettingsSQLRepository.class);

    /** The settings screen fetches the client's version in the background: it ends within the test. */
    @After
    public void finish() {
        TestSession.Finish();
    }

    /**
     * Taps the preference's row and enters the text in its dialog.
     */
    private static void Type(Activity settings, String key, String text) {
        // Each adapter row is a Preference, and the one whose key matches is clicked. The loop
        // does not stop at the first match, so a repeated key would be clicked more than once.
        ListView list = settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++)
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
                shadowOf(list).performItemClick(i);
        // Clicking an EditTextPreference opens its dialog. The text box there has the platform id
        // android.R.id.edit, and the positive button writes the text into the preference before
        // any Save.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        Answer(AlertDialog.BUTTON_POSITIVE);
    }

    private static void Save(Activity settings) {
        // The shadow fires the menu item directly, so no options menu has to be opened first.
        shadowOf(settings).clickMenuItem(R.id.menu_restclientsettings_save);
    }

    private static AlertDialog Answer(int button) {
        // Only the most recent alert dialog is pressed. Idling the main looper afterwards runs the
        // work the click posted, such as toasts, further dialogs or finish(), before the caller
        // asserts. The returned dialog is the one that was pressed, so callers can check its
        // title.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    private static ArrayList<String> Listed(Activity picker) {
        // Names come back in the adapter's order. Tests compare them as a string such as "[Field,
        // Training]", so order matters.
        ListView list = picker.findViewById(R.id.client_list);
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((RestClientSettings) list.getAdapter().getItem(i)).Name);
        return names;
    }

    /**
     * Opens the settings screen for the picker's row through its "settings" menu item.
     */
    private Activity Edit(Activity picker, int row) {
        // The row click selects which client the settings menu item opens, so row 1 is the second
        // client the test added.
        shadowOf((ListView) picker.findViewById(R.id.client_list)).performItemClick(row);
        shadowOf(picker).clickMenuItem(R.id.settings);
        return TestSession.Next(picker);
    }

    /**
     * Hands the closed settings screen's result back to the picker, as the system does.
     */
    private static void Return(Activity picker, Activity settings) {
        // The settings screen's original intent, result code and result intent go to the picker's
        // result handling, as the system would deliver them. The picker's list assertions that
        // follow depend on this step.
        shadowOf(picker).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
    }

    private void Client(String name) {
        RestClientSettings client = new RestClientSettings();
        client.Name = name;
        // Every seeded client gets this host. The email test looks for it in the message body, and
        // the back test checks that it is still stored.
        client.Host = "127.0.0.1:8089";
        _clients.Add(client);
    }

    @Test
    public void firstRunOpensTheAddScreenAndSaveStoresTheClient() throws Exception {
        // With no stored clients, launching goes straight to the settings screen instead of the
        // picker.
        Activity settings = AppStart.Launch();
        assertTrue(settings instanceof RESTClientSettingsActivity);

        Type(settings, "clientName", "Field");
        Type(settings, "clientHost", "127.0.0.1:8089");
        Save(settings);

        assertTrue(settings.isFinishing());
        RestClientSettings saved = _clients.GetAll().get(0);
        assertEquals("Field", saved.Name);
        assertEquals("127.0.0.1:8089", saved.Host);
        // No scheme was typed, so "https" is the value the screen saves by default.
        assertEquals("https", saved.Scheme);
    }

    @Test
    public void saveWithAnEmptyHostIsRefused() throws Exception {
        Activity settings = AppStart.Launch();
        // Only the name is entered, so Save is refused: a toast appears, the screen stays open and
        // nothing is stored.
        Type(settings, "clientName", "Field");
        Save(settings);

        assertEquals("Host required", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        assertEquals(0, _clients.GetCount());
    }

    @Test
    public void addFromThePickerMenuSavesANewClientThatThePickerLists() throws Exception {
        Client("Field");
        // One stored client is enough for launch to open the picker rather than the settings
        // screen.
        Activity picker = AppStart.Launch();

        shadowOf(picker).clickMenuItem(R.id.menu_clientlist_add);
        Activity settings = TestSession.Next(picker);
        Type(settings, "clientName", "Training");
        Type(settings, "clientHost", "127.0.0.1:9000");
        Save(settings);
        Return(picker, settings);

        assertEquals(2, _clients.GetCount());
        // The new client is listed after the existing one.
        assertEquals("[Field, Training]", Listed(picker).toString());
    }

    @Test
    public void editingTheSelectedClientRefusesATakenNameThenSaves() throws Exception {
        Client("Field");
        Client("Training");
        Activity picker = AppStart.Launch();

        Activity settings = Edit(picker, 1);
        // The screen opens filled in with the selected client, here "Training" from row 1.
        assertEquals("Training", ((EditTextPreference) ((PreferenceActivity) settings).findPreference("clientName")).getText());
        Type(settings, "clientName", "Field");
        Save(settings);
        // A name already used by another client is refused with a toast, and the screen stays open
        // for another try.
        assertEquals("A client with the name 'Field' already exists.", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());

        Type(settings, "clientName", "Night Crew");
        Save(settings);
        Return(picker, settings);

        assertEquals("[Field, Night Crew]", Listed(picker).toString());
        // The count stays at 2, so the rename updated the existing row instead of adding a new
        // one.
        assertEquals(2, _clients.GetCount());
    }

    @Test
    public void deleteAsksFirstThenRemovesTheClient() throws Exception {
        Client("Field");
        Client("Training");
        Activity picker = AppStart.Launch();

        Activity settings = Edit(picker, 1);
        shadowOf(settings).clickMenuItem(R.id.menu_restclientsettings_delete);
        // Still 2 rows after the delete item: nothing is removed until the confirmation dialog is
        // answered.
        assertEquals(2, _clients.GetCount());
        // The title checked belongs to the confirmation dialog that was pressed, not to anything
        // it opened.
        assertEquals("Are you sure?", shadowOf(Answer(AlertDialog.BUTTON_POSITIVE)).getTitle());
        Return(picker, settings);

        assertTrue(settings.isFinishing());
        assertEquals("[Field]", Listed(picker).toString());
    }

    @Test
    public void deletingTheOnlyClientIsRefused() throws Exception {
        Client("Field");
        Activity picker = AppStart.Launch();

        Activity settings = Edit(picker, 0);
        shadowOf(settings).clickMenuItem(R.id.menu_restclientsettings_delete);

        // With only one client, delete shows a "Cannot delete" notice instead. Pressing its
        // positive button removes nothing and leaves the screen open.
        assertEquals("Cannot delete", shadowOf(Answer(AlertDialog.BUTTON_POSITIVE)).getTitle());
        assertEquals(1, _clients.GetCount());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void emailAsksForNameAndAgencyThenOpensAMailChooser() throws Exception {
        Client("Field");
        Activity settings = Edit(AppStart.Launch(), 0);

        shadowOf(settings).clickMenuItem(R.id.menu_restclientsettings_email);
        // Three prompts come one after another, each with an EditText as its view: first name,
        // last name, then agency. "Jane" and "Doe" end up as "Jane Doe" in the subject.
        for (String answer : new String[] { "Jane", "Doe", "Kent County" }) {
            ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(answer);
            Answer(AlertDialog.BUTTON_POSITIVE);
        }

        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mailto data is decoded first, so the checks below see plain spaces rather than
        // percent codes.
        String text = Uri.decode(mail.getData().toString());
        assertTrue(text, text.startsWith("mailto:?subject=Client Settings for Jane Doe"));
        assertTrue(text, text.contains("Host: 127.0.0.1:8089") && text.contains("Agency: Kent County"));
    }

    @Test
    public void helpOpensItsPage() throws Exception {
        Client("Field");
        Activity settings = Edit(AppStart.Launch(), 0);

        shadowOf(settings).clickMenuItem(R.id.menu_restclientsettings_help);

        Intent help = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // Only the action and the http scheme are checked; the page address itself is not.
        assertEquals("http", help.getData().getScheme());
    }

    @Test
    public void backWithUnsavedChangesAsksFirst() throws Exception {
        Client("Field");
        Activity settings = Edit(AppStart.Launch(), 0);

        Type(settings, "clientHost", "127.0.0.1:9000");
        // Back with an unsaved host change does not close the screen; it waits on a dialog.
        settings.onBackPressed();
        assertFalse(settings.isFinishing());

        assertEquals("Unsaved Changes", shadowOf(Answer(AlertDialog.BUTTON_POSITIVE)).getTitle());
        assertTrue(settings.isFinishing());
        // The positive answer closes the screen without saving, so the stored host keeps the
        // seeded value.
        assertEquals("127.0.0.1:8089", _clients.GetAll().get(0).Host);
    }
}
