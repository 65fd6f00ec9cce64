/*
 * Robolectric tests of the live dashboard. After login they check which dashboards and frames
 * show, what each frame's plugin does when tapped, and what each item of the options menu opens.
 * The plugins checked are data drill, asset tree, time summary, RSS, URL and quick lookup. The
 * text helpers walk the views under the detail holder with OfflineSteps.Find and count only shown
 * views. Navigation is checked from the recorded intent: Started takes it off Robolectric's queue,
 * while peek leaves it there so TestSession.Next can build the activity and its contents can be
 * awaited.
 */
package com.solrerix.tablet2.ui.dashboard;

import static com.solrerix.tablet2.offline.OfflineSteps.Find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.preference.ListPreference;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.solrerix.android.core.UserSettingsSQLRepository;
import com.solrerix.android.core.ui.LazyTreeViewItem;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.RecordFormJobsTest;
import com.solrerix.tablet2.TestSession;
import com.solrerix.tablet2.offline.OfflineSteps;
import com.solrerix.tablet2.ui.dashboard.rss.RSSItemView;
import com.solrerix.tablet2.ui.dashboard.timesummary.TimeSummaryView;
import com.solrerix.tablet2.ui.log.LogActivity;
import com.solrerix.tablet2.ui.login2.ClientPickerActivity;
import com.solrerix.tablet2.ui.login2.RESTClientSettingsActivity;
import com.solrerix.tablet2.ui.modules.FormActivity;
import com.solrerix.tablet2.ui.modules.ViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import backend.BackEndServer;
import backend.RecordStore;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class DashboardJobsTest {
    /**
     * A new server for each test, so a record one test changes or adds is gone in the next.
     */
    private BackEndServer _server;
    private Activity _dashboard;

    @Before
    public void startServer() throws Exception {
        _server = BackEndServer.start(0);
    }

    @After
    public void stopServer() {
        TestSession.Stop(_server);
    }

    private View Holder() {
        return _dashboard.findViewById(R.id.dashboard_detailViewHolder);
    }

    /** The shown text views' texts under the dashboard holder, in order. */
    private List<String> Texts() {
        // Keeps duplicates, so a test can count how often a text shows, such as one Refresh for
        // each frame.
        List<String> texts = new ArrayList<>();
        for (TextView t : Find(Holder(), TextView.class))
            if (t.isShown())
                texts.add(t.getText().toString());
        return texts;
    }

    /** Logs in and waits until the first dashboard shows the text. */
    private void OpenDashboard(String waitFor) throws Exception {
        _dashboard = TestSession.LogIn(_server, "JDOE", "Field2024");
        // The first dashboard's frames load later than the login, so the wait names a text that
        // only a loaded frame shows.
        TestSession.WaitFor(() -> Texts().contains(waitFor));
    }

    private LazyTreeViewItem<?, ?> Node(String text) {
        return OfflineSteps.Node(Holder(), text);
    }

    private void Expand(String text) {
        Node(text).findViewById(R.id.lazytree_expand).performClick();
    }

    static void Tap(View root, String text) {
        // Works on any root, such as a dialog's decor view, not only the dashboard holder.
        OfflineSteps.Node(root, text).findViewById(R.id.lazytree_text).performClick();
    }

    private void Tap(String text) {
        Tap(Holder(), text);
    }

    private TextView Text(String text) {
        // Returns the first shown match. The error lists every shown text, so a failing test tells
        // what was on screen.
        for (TextView t : Find(Holder(), TextView.class))
            if (t.isShown() && text.equals(t.getText().toString()))
                return t;
        throw new AssertionError("No text " + text + " in " + Texts());
    }

    private Intent Started() {
        // Removes the intent from Robolectric's queue, so the next call sees the following start.
        // It returns null when nothing was started.
        return shadowOf(_dashboard).getNextStartedActivity();
    }

    private void AssertView(Intent intent, String dataUrl, int moduleId, String gridId, String title) {
        assertEquals(ViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(dataUrl, intent.getStringExtra("dataUrl"));
        // A missing int extra reads as 0, so an intent without a module id fails this check.
        assertEquals(moduleId, intent.getIntExtra("moduleID", 0));
        assertEquals(gridId, intent.getStringExtra("gridID"));
        assertEquals(title, intent.getStringExtra("title"));
    }

    private void AssertBrowser(Intent intent, String url) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void choosingADashboardShowsItsFrames() throws Exception {
        OpenDashboard("Hydrant Lookup");
        ListView dashboards = _dashboard.findViewById(R.id.dashList);
        // The user has two dashboards.
        assertEquals(2, dashboards.getAdapter().getCount());
        List<String> texts = Texts();
        assertEquals(0, texts.indexOf("Crew News"));
        // Crew News is the first text, and Refresh shows twice, once for each of the first
        // dashboard's two frames.
        assertEquals(2, Collections.frequency(texts, "Refresh"));

        shadowOf(dashboards).performItemClick(1);
        TestSession.WaitFor(() -> Texts().contains("Hydrants"));
        // The second dashboard has exactly one frame: its title, its Refresh and the Hydrants
        // node.
        assertEquals(List.of("Water Assets", "Refresh", "Hydrants"), Texts());
    }

    @Test
    public void refreshReloadsTheFramesPlugins() throws Exception {
        OpenDashboard("My Work Orders (6)");
        // Assigns work order 1 to JDOE, a change made by BSMITH, so My Work's count rises from 6
        // to 7 only once the frame refreshes.
        RecordStore.of(_server).change(48, 1, "AssignedTo", "JDOE", "BSMITH");

        // Two levels above the My Work title is the frame that holds that title's Refresh button.
        View work = (View) Text("My Work").getParent().getParent();
        work.findViewById(R.id.frame_refresh).performClick();
        Node("My Work Orders (7)");
        // After the reload the frame still holds one time summary, not a second copy.
        assertEquals(1, Find(work, TimeSummaryView.class).size());
    }

    @Test
    public void rssShowsItsEntriesUpToMaxFeedsAndATitleOpensTheBrowser() throws Exception {
        OpenDashboard("New sign stock arrived");
        List<RSSItemView> entries = Find(Holder(), RSSItemView.class);
        // Two entries show, one for each entry the frame may show.
        assertEquals(2, entries.size());
        // The entry's description is passed to its WebView as HTML, unchanged.
        String description = shadowOf(Find(entries.get(0), WebView.class).get(0)).getLastLoadDataWithBaseURL().data;
        assertEquals("<p>Crews flush hydrants on <b>Oak Ave</b> and <b>Cedar Ln</b> all week.</p>", description);

        Text("Hydrant flushing starts Monday").performClick();
        // The title opens the browser at the server's base URL with the entry's page path added.
        AssertBrowser(Started(), _server.getBaseUrl() + "Pages/flushing");
    }

    @Test
    public void urlPluginTitleOpensItsAddress() throws Exception {
        OpenDashboard("Safety Manual");
        Text("Safety Manual").performClick();
        AssertBrowser(Started(), _server.getBaseUrl() + "Pages/safety");
    }

    @Test
    public void dataDrillShowsCountsAndANodeOpensItsView() throws Exception {
        OpenDashboard("Work Orders (12)");
        Expand("Work Orders (12)");
        // The counts add up: IN PROGRESS 2 + CLOSED 3 + OPEN 7 = 12 work orders.
        Node("IN PROGRESS (2)");
        Node("CLOSED (3)");
        Expand("OPEN (7)");
        Tap("2 (2)");
        // The 2 node under OPEN covers work orders 1 and 7. Its title joins the node, its parent
        // and the root. Peek leaves the intent for Next.
        AssertView(shadowOf(_dashboard).peekNextStartedActivity(), "Work/WorkOrder/?Ids=1,7", 48, "Shared/Views/101/", "2 - OPEN - Work Orders");
        TextView count = TestSession.Next(_dashboard).findViewById(R.id.activity_view_recordcount);
        // The view shows 2 of the 12 work orders.
        TestSession.WaitFor(() -> "Count: 2 of 12".equals(count.getText().toString()));
    }

    @Test
    public void aDataDrillNodeWithoutAViewIgnoresTaps() throws Exception {
        OpenDashboard("Work Orders (12)");
        Tap("Work Orders (12)"); // the root heading has no view
        // Settles pending work before checking, so a late start would be caught.
        TestSession.Settle();
        assertNull(Started());
    }

    @Test
    public void assetTreeNodeOpensItsView() throws Exception {
        OpenDashboard("Hydrant Lookup");
        // The asset tree is on the second dashboard.
        shadowOf((ListView) _dashboard.findViewById(R.id.dashList)).performItemClick(1);
        Expand("Hydrants");
        Expand("POOR");
        Tap("HYD-0010");
        // The leaf HYD-0010 opens hydrant module 38 filtered to record 10, with a title joined
        // from the leaf, its POOR group and Hydrants.
        AssertView(Started(), "Water/Hydrant/?Ids=10", 38, "Shared/Views/201/", "HYD-0010 - POOR - Hydrants");
    }

    @Test
    public void timeSummaryChildWithADataUrlOpensTheWorkOrderView() throws Exception {
        OpenDashboard("My Work Orders (6)");
        // Text fails when no shown text matches, so this call asserts that the Time Summary frame
        // is there.
        Text("Time Summary");
        Expand("My Work Orders (6)");
        Expand("CLOSED (3)");
        Tap("2024-07-09 (1)");
        Intent intent = Started();
        assertEquals(ViewActivity.class.getName(), intent.getComponent().getClassName());
        // The date node opens the work order view for the single work order it counts, id 6.
        assertEquals("Work/WorkOrder/?Ids=6", intent.getStringExtra("dataUrl"));
        assertEquals(48, intent.getIntExtra("moduleID", 0));
    }

    /** Types the text into the quick lookup, taps Go, checks the view it starts and returns that view's count. */
    private String LookUp(String text) {
        ((EditText) _dashboard.findViewById(R.id.txt_lookup_value)).setText(text);
        _dashboard.findViewById(R.id.btn_lookup_go).performClick();
        // The typed text is added as is after Find=, and the view title stays Hydrant Lookup.
        AssertView(shadowOf(_dashboard).peekNextStartedActivity(), "Water/Hydrant/?Find=" + text, 38, "Shared/Views/201/", "Hydrant Lookup");
        TextView count = TestSession.Next(_dashboard).findViewById(R.id.activity_view_recordcount);
        // The count is filled only once the view has loaded, so the wait is for any text.
        TestSession.WaitFor(() -> count.getText().length() > 0);
        return count.getText().toString();
    }

    @Test
    public void quickLookupOpensTheViewForTheTypedValue() throws Exception {
        OpenDashboard("Hydrant Lookup");
        // The lookup finds 1 of the 36 hydrants.
        assertEquals("Count: 1 of 36", LookUp("HYD-0005"));
    }

    @Test
    public void quickLookupWithEmptyTextOpensTheWholeDataSet() throws Exception {
        OpenDashboard("Hydrant Lookup");
        // With empty text the URL ends in Find= with nothing after it, and all 36 hydrants show.
        assertEquals("Count: 36 of 36", LookUp(""));
    }

    // ---- the dashboard's menu ----

    @Test
    public void modulesMenuOpensAModuleFromTheTreeAndFromTheRecentList() throws Exception {
        OpenDashboard("Hydrant Lookup");
        shadowOf(_dashboard).clickMenuItem(R.id.menu_modules);
        AlertDialog modules = ShadowAlertDialog.getLatestAlertDialog();
        // Module groups open by tapping in the dialog's own tree, so its decor view is the root.
        Tap(modules.getWindow().getDecorView(), "Work");
        Tap(modules.getWindow().getDecorView(), "Work Orders");
        Intent intent = Started();
        assertEquals(ViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(48, intent.getIntExtra("moduleID", 0));
        // Opening a module closes the dialog.
        assertFalse(modules.isShowing());

        shadowOf(_dashboard).clickMenuItem(R.id.menu_modules);
        ListView recent = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.module_list_recent);
        // The module just opened is now the only entry in the recent list.
        TestSession.WaitFor(() -> recent.getAdapter() != null && recent.getAdapter().getCount() == 1);
        assertEquals("Work Orders", recent.getAdapter().getItem(0).toString());
        shadowOf(recent).performItemClick(0);
        assertEquals(48, Started().getIntExtra("moduleID", 0));
    }

    @Test
    public void menusMenuOpensAViewOrANewRecordForm() throws Exception {
        OpenDashboard("Hydrant Lookup");
        // A spare menu is built so the test can wait until the activity makes Menus visible before
        // clicking it.
        Menu menu = new PopupMenu(_dashboard, Holder()).getMenu();
        _dashboard.onCreateOptionsMenu(menu);
        TestSession.WaitFor(() -> menu.findItem(R.id.menu_menus).isVisible());
        shadowOf(_dashboard).clickMenuItem(R.id.menu_menus);
        View menus = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        Tap(menus, "Daily Work");
        Tap(menus, "Open Work Orders");
        // A view reached from Menus carries no data URL, only the module, grid and title.
        AssertView(Started(), null, 48, "Shared/Views/103/", "Open Work Orders");

        shadowOf(_dashboard).clickMenuItem(R.id.menu_menus);
        View again = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        Tap(again, "Inspections");
        Tap(again, "New Hydrant");
        FormActivity form = RecordFormJobsTest.Loaded(TestSession.Next(_dashboard, FormActivity.class));
        // The new-record entry opens a form with that form path instead of a view.
        assertEquals("Shared/Forms/302/", form.getIntent().getStringExtra("solrerix.com.formActivity.formPath"));
        RecordFormJobsTest.Type(form, "HydrantId", "HYD-0037");
        form.onOptionsItemSelected(new RoboMenuItem(R.id.save));

        TestSession.WaitFor(() -> ShadowToast.showedToast("Save Complete"));
        // The new hydrant is stored as record 37, after the existing 36.
        assertEquals("HYD-0037", RecordStore.of(_server).record(38, 37).get("HydrantId"));
    }

    @Test
    public void settingsFromTheDashboardShowTheUsersSettingsAndSaveThem() throws Exception {
        OpenDashboard("Hydrant Lookup");
        shadowOf(_dashboard).clickMenuItem(R.id.menu_settings);
        Intent intent = Started();
        assertTrue(intent.getBooleanExtra("fromDashboard", false));
        // Opened from the dashboard, the screen reports that it came from the dashboard and does
        // not allow edits. The connection category is absent.
        assertFalse(intent.getBooleanExtra("allowEdit", true));
        RESTClientSettingsActivity settings = Robolectric.buildActivity(RESTClientSettingsActivity.class, intent).setup().get();
        ListPreference category = (ListPreference) settings.findPreference("clientCategory");
        // The category choices load later, so the wait is for all six entries.
        TestSession.WaitFor(() -> category.getEntries() != null && category.getEntries().length == 6);
        assertNull(settings.findPreference("connectionCategory"));
        assertEquals("JDOE Settings for Stand-in", settings.getTitle().toString());

        category.setValue("REPAIR");
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.menu_restclientsettings_save));
        assertTrue(settings.isFinishing());
        int client = intent.getIntExtra("AutoNumber", 0);
        // The saved default category is stored for JDOE under the client number that the intent
        // carries.
        assertEquals("REPAIR", TestSession.Get(UserSettingsSQLRepository.class).GetBy("JDOE", client).DefaultCategory);
    }

    @Test
    public void supportAndHelpOpenTheBrowser() throws Exception {
        OpenDashboard("Hydrant Lookup");
        shadowOf(_dashboard).clickMenuItem(R.id.menu_Support);
        AssertBrowser(Started(), "http://support.fieldwise.example");
        shadowOf(_dashboard).clickMenuItem(R.id.menu_help);
        AssertBrowser(Started(), "http://help.fieldwise.example/webhelp/mobile/android/mobile/latest/full/#27099.htm");
    }

    @Test
    public void logMenuOpensTheLog() throws Exception {
        OpenDashboard("Hydrant Lookup");
        shadowOf(_dashboard).clickMenuItem(R.id.menu_log);
        assertEquals(LogActivity.class.getName(), Started().getComponent().getClassName());
    }

    @Test
    public void exitMenuClosesWithTheExitResult() throws Exception {
        OpenDashboard("Hydrant Lookup");
        shadowOf(_dashboard).clickMenuItem(R.id.menu_exit);
        assertTrue(_dashboard.isFinishing());
        // The dashboard finishes with the exit result code.
        assertEquals(ClientPickerActivity.ACTIVITY_RESULT_EXIT, shadowOf(_dashboard).getResultCode());
    }

    @Test
    public void backAsksThenExits() throws Exception {
        OpenDashboard("Hydrant Lookup");
        _dashboard.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to exit?", shadowOf(ask).getMessage().toString());
        // Back only asks; the dashboard finishes once the answer is yes.
        assertFalse(_dashboard.isFinishing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSession.WaitFor(() -> _dashboard.isFinishing());
    }
}
