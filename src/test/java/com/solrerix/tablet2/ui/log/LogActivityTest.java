/*
 * Drives the log screen end to end under Robolectric, against a back-end server that is started
 * before each test and stopped after it. Each test seeds data through TestSession, then opens the
 * log from the client picker or the logged-in dashboard. The seeded data is a saved client,
 * LoggingService entries, a login, or cache and map rows. Tests then work the screen through menu
 * items and dialogs, checking tabs, list counts, the detail pane, the emailed file, repository
 * counts and the data inspector. The helpers click a menu item, answer the latest AlertDialog and
 * idle the main looper, so posted UI work runs before assertions. Results that arrive later are
 * polled with TestSession.WaitFor.
 */
package com.solrerix.tablet2.ui.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solrerix.rest.core.Module;
import com.solrerix.tablet2.AppStart;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.TestSession;
import com.solrerix.tablet2.caches.BusinessObjectCache;
import com.solrerix.tablet2.caches.BusinessObjectReference;
import com.solrerix.tablet2.gis.OfflineMapInfo;
import com.solrerix.tablet2.gis.repositories.OfflineMapInfoSQLRepository;
import com.solrerix.tablet2.repositories.DataLifeRepository;
import com.solrerix.tablet2.repositories.DataOwnerRepository;
import com.solrerix.tablet2.repositories.LogEntryRepository;
import com.solrerix.tablet2.repositories.OfflineCodedValueRepository;
import com.solrerix.tablet2.repositories.dataobjects.DataLife;
import com.solrerix.tablet2.repositories.dataobjects.OfflineCodedValue;
import com.solrerix.tablet2.services.LoggingService;
import com.solrerix.tablet2.ui.data.inspection.DataViewerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import backend.BackEndServer;

/**
 * The log screen as the picker and the dashboard open it, over entries the app's LoggingService
 * wrote, and the data inspector its tools open.
 */
@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {
    /**
     * Server for the current test; startServer creates it and stopServer hands it to
     * TestSession.Stop after every test, so no state carries between tests.
     */
    private BackEndServer _server;

    @Before
    public void startServer() throws Exception {
        _server = BackEndServer.start(0);
    }

    @After
    public void stopServer() {
        TestSession.Stop(_server);
    }

    /**
     * Writes an exception entry, then a note, and opens the log from the picker with its client
     * selected; waits for the tabs.
     */
    private Activity OpenLog(boolean withEntries) throws Exception {
        TestSession.SaveClient(_server, "Stand-in");
        // With false nothing is logged, so the log opens empty; clearingAnEmptyLog relies on that
        // to see a single tab and no rows.
        if (withEntries) {
            LoggingService logging = TestSession.Get(LoggingService.class);
            // This entry carries a throwable and the next does not; the tab test expects them
            // under Exceptions and Notes, which is what produces three tabs.
            logging.Log("Login", "Client Provider", new IllegalStateException("No route"));
            logging.Log("Sync note", "Uploaded 3 records");
        }
        Activity picker = AppStart.Launch();
        // Only one client was saved above, so row 0 is that client; it must be selected before the
        // log menu item is clicked.
        shadowOf((ListView) picker.findViewById(R.id.client_list)).performItemClick(0);
        shadowOf(picker).clickMenuItem(R.id.menu_log);
        return Shown(TestSession.Next(picker));
    }

    private static Activity Shown(Activity log) {
        // Waits until at least one tab exists and the list view is in the layout, because callers
        // index into both right after this returns.
        TestSession.WaitFor(() -> log.getActionBar().getTabCount() > 0 && log.findViewById(android.R.id.list) != null);
        return log;
    }

    private static ListView Entries(Activity log) {
        return log.findViewById(android.R.id.list);
    }

    /**
     * Presses the given button on the most recently shown dialog, then idles the main looper so
     * work the handler posted runs before the caller asserts.
     */
    private static void Answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Picks the named entry of the Tools dialog; returns the names it offered.
     */
    private static String Tool(Activity log, String name) {
        shadowOf(log).clickMenuItem(R.id.tools);
        AlertDialog tools = ShadowAlertDialog.getLatestAlertDialog();
        // Each offered name is followed by ';'; a dialog offering only the inspector yields "Open
        // Data Inspector;".
        StringBuilder offered = new StringBuilder();
        int chosen = -1;
        for (int i = 0; i < tools.getListView().getCount(); i++) {
            offered.append(tools.getListView().getAdapter().getItem(i)).append(';');
            // When no entry equals name, chosen stays -1.
            if (name.equals(tools.getListView().getAdapter().getItem(i)))
                chosen = i;
        }
        shadowOf(tools).clickOnItem(chosen);
        ShadowLooper.idleMainLooper();
        return offered.toString();
    }

    /**
     * Collects a view tree's text depth-first: a TextView gives its text plus a newline, a
     * ViewGroup concatenates its children in order, and any other view gives an empty string.
     */
    private static String Text(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText() + "\n";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text.append(Text(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }

    @Test
    public void tabsPerCategoryAndAListWithADetailPane() throws Exception {
        Activity log = OpenLog(true);

        ActionBar bar = log.getActionBar();
        // One tab is "All"; the other two are one tab per category that has entries.
        assertEquals(3, bar.getTabCount());
        assertEquals("All", bar.getTabAt(0).getText());
        assertEquals("Exceptions", bar.getTabAt(1).getText());
        assertEquals("Notes", bar.getTabAt(2).getText());
        // The All tab shows both entries.
        assertEquals(2, Entries(log).getCount());

        // Position 1 holds the Login exception, which was written first, so the list shows the
        // newest entry on top.
        shadowOf(Entries(log)).performItemClick(1);
        assertEquals(View.VISIBLE, log.findViewById(R.id.logentry_detailcontainer).getVisibility());
        assertEquals("Login", ((TextView) log.findViewById(R.id.logentry_header)).getText().toString());
        assertTrue(((TextView) log.findViewById(R.id.logentry_details)).getText().toString().contains("No route"));

        // Switching to Notes filters the list down to the single note.
        bar.selectTab(bar.getTabAt(2));
        ShadowLooper.idleMainLooper();
        assertEquals(1, Entries(log).getCount());
    }

    @Test
    public void emailWritesTheSelectedEntryToLogTxtAndOffersItToAMailApp() throws Exception {
        Activity log = OpenLog(true);
        // Position 0 is the newer entry, the note; that is why log.txt holds the note line and not
        // the exception line.
        shadowOf(Entries(log)).performItemClick(0);

        shadowOf(log).clickMenuItem(R.id.menu_log_email);
        // The email item first asks for confirmation; the chooser is started only after the
        // positive answer.
        Answer(AlertDialog.BUTTON_POSITIVE);
        Intent[] chooser = new Intent[1];
        // The one-element array lets the lambda store the intent it polled, since a lambda cannot
        // assign a local variable.
        TestSession.WaitFor(() -> (chooser[0] = shadowOf(log).getNextStartedActivity()) != null);

        // The started intent is a chooser, and the actual send intent travels in its EXTRA_INTENT.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.solrerix.tablet2.fileprovider/logs/log.txt", stream.toString());
        // Left open: closing a provider's stream needs java.io opened to Robolectric on Java 17.
        InputStream in = log.getContentResolver().openInputStream(stream);
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        // The file opens with the server version line; rejecting "Unknown" shows the version was
        // fetched from the running server.
        assertTrue(text, text.startsWith("Server Version: ") && !text.startsWith("Server Version: Unknown"));
        // Entries are written as "category, header", and only the selected entry is included.
        assertTrue(text, text.contains("Notes, Sync note"));
        assertFalse(text, text.contains("Exceptions, Login"));
    }

    @Test
    public void clearAsksThenDeletesEveryEntryAndCloses() throws Exception {
        Activity log = OpenLog(true);

        shadowOf(log).clickMenuItem(R.id.menu_log_clear);
        // Opening Clear deletes nothing by itself; the count stays 2 until the dialog is
        // confirmed.
        assertEquals(2, TestSession.Get(LogEntryRepository.class).GetCount());
        Answer(AlertDialog.BUTTON_POSITIVE);

        assertEquals(0, TestSession.Get(LogEntryRepository.class).GetCount());
        assertTrue(log.isFinishing());
    }

    @Test
    public void clearingAnEmptyLog() throws Exception {
        Activity log = OpenLog(false);
        // With no entries, the bar shows a single tab.
        assertEquals(1, log.getActionBar().getTabCount());
        assertEquals(0, Entries(log).getCount());

        shadowOf(log).clickMenuItem(R.id.menu_log_clear);
        Answer(AlertDialog.BUTTON_POSITIVE);

        assertEquals(0, TestSession.Get(LogEntryRepository.class).GetCount());
        assertTrue(log.isFinishing());
    }

    @Test
    public void dataInspectorListsTheRepositoriesAndShowsTheRowsOfOne() throws Exception {
        Activity log = OpenLog(true);

        // Without a login, Data Inspector is the only tool offered; compare the five tools offered
        // once logged in below.
        assertEquals("Open Data Inspector;", Tool(log, "Open Data Inspector"));
        Activity inspector = TestSession.Next(log);
        assertTrue(inspector instanceof DataViewerActivity);
        ListView repositories = inspector.findViewById(R.id.data_viewer_repositories);
        // The Log repository is found by its label, not a fixed position, so the order of
        // repositories in the inspector does not matter.
        int logTable = -1;
        for (int i = 0; i < repositories.getCount(); i++)
            if ("Log".equals(repositories.getAdapter().getItem(i)))
                logTable = i;
        shadowOf(repositories).performItemClick(logTable);

        TextView title = inspector.findViewById(R.id.data_viewer_title);
        // The title shows the repository name and row count once the rows load; the two rows are
        // the two entries OpenLog wrote.
        TestSession.WaitFor(() -> title.getText().toString().equals("Log (2 rows)"));
        ListView rows = inspector.findViewById(R.id.data_viewer_rows);
        assertEquals(2, rows.getCount());
        // Builds the first row's view straight from the adapter so its labels can be searched as
        // text.
        String row = Text(rows.getAdapter().getView(0, null, rows));
        assertTrue(row, row.contains("Header:") && row.contains("Login"));
    }

    @Test
    public void loggedInToolsClearOfflineCachesMapDataAndRecentRecords() throws Exception {
        Activity dashboard = TestSession.LogIn(_server, "JDOE", "Field2024");
        DataLifeRepository lives = TestSession.Get(DataLifeRepository.class);
        // Two cached programs owned by the current client; only Hydrants gets a coded value below.
        DataLife hydrants = Life(lives, "Hydrants");
        Life(lives, "Valves");
        OfflineCodedValue value = new OfflineCodedValue();
        value.CodeValue = "H1";
        value.DataLifeID = hydrants.ID;
        value.DataOwnerID = hydrants.DataOwnerID;
        OfflineCodedValueRepository values = TestSession.Get(OfflineCodedValueRepository.class);
        values.Add(value);
        // One map-info row, so clearing map data has something to delete.
        TestSession.Get(OfflineMapInfoSQLRepository.class).Add(new OfflineMapInfo());
        Module module = new Module();
        module.ModuleID = 7;
        BusinessObjectCache recents = TestSession.Get(BusinessObjectCache.class);
        recents.WriteCache(dashboard, new BusinessObjectReference(3, module));

        shadowOf(dashboard).clickMenuItem(R.id.menu_log);
        Activity log = Shown(TestSession.Next(dashboard));

        // Once logged in, the Tools dialog offers these five entries in this order.
        assertEquals("Open Data Inspector;Clear ALL Offline Inventory Caches;Clear an Offline Inventory Cache;"
                + "Clear ALL Offline Map Data;Clear Recent Records List;", Tool(log, "Clear an Offline Inventory Cache"));
        AlertDialog which = ShadowAlertDialog.getLatestAlertDialog();
        // The follow-up dialog lists one item per cached program, here the two created above.
        assertEquals(2, which.getListView().getCount());
        shadowOf(which).clickOnItem(0);
        // Clearing one cache leaves one program life, and the Hydrants coded value is gone with
        // it.
        TestSession.WaitFor(() -> lives.GetLivesForOfflineProgramCaches().size() == 1);
        assertEquals(0, values.GetCount());

        Tool(log, "Clear ALL Offline Inventory Caches");
        TestSession.WaitFor(() -> lives.GetLivesForOfflineProgramCaches().isEmpty());

        Tool(log, "Clear ALL Offline Map Data");
        // Both conditions are polled together: the map rows are deleted and a toast beginning with
        // the recommendation is shown.
        TestSession.WaitFor(() -> TestSession.Get(OfflineMapInfoSQLRepository.class).GetCount() == 0
                && String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("It is recommended"));

        Tool(log, "Clear Recent Records List");
        TestSession.WaitFor(() -> recents.ReadCache(log).isEmpty());
    }

    /**
     * Adds a refresh-on-expiration DataLife for the current client's owner, stores the ID that Add
     * returns on the object, and returns it so coded values can point at it.
     */
    private static DataLife Life(DataLifeRepository lives, String program) {
        DataLife life = new DataLife();
        life.DataOwnerID = TestSession.Get(DataOwnerRepository.class).GetCurrentClientAsOwner().ID;
        life.ExpirationTypeID = DataLifeRepository.ExpirationType_RefreshOnExpiration;
        life.CachedProgram = program;
        life.ID = lives.Add(life);
        return life;
    }
}
