/*
 * Robolectric tests of offline upload. Each test gets its own BackEndServer, logs in, goes offline
 * through OfflineSteps and changes data on the device. It then presses the offline toolbar's
 * Upload (or Go Online) and polls the server's RecordStore or DocumentStore until the change
 * arrives. Saves, uploads and server replies finish later than the click that starts them, so each
 * check after an action waits through TestSession.WaitFor instead of reading once. When the server
 * holds a newer value or refuses one, the upload opens an issues popup, and its rows lead to a
 * conflict screen, the form or a discard prompt.
 */
package com.solrerix.tablet2.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.ActionMode;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.solrerix.tablet2.R;
import com.solrerix.tablet2.RecordFormJobsTest;
import com.solrerix.tablet2.RecordListJobsTest;
import com.solrerix.tablet2.RecordSelectionJobsTest;
import com.solrerix.tablet2.SignatureAndReportJobsTest;
import com.solrerix.tablet2.TestSession;
import com.solrerix.tablet2.repositories.OfflineDashboardRepository;
import com.solrerix.tablet2.repositories.OfflineDocumentsSQLRepository;
import com.solrerix.tablet2.repositories.OfflinePropertySetRepository;
import com.solrerix.tablet2.repositories.OfflineReportSQLRepository;
import com.solrerix.tablet2.ui.dashboard.DashboardActivity;
import com.solrerix.tablet2.ui.modules.FormActivity;
import com.solrerix.tablet2.ui.modules.SignatureCanvas;
import com.solrerix.tablet2.ui.modules.ViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import backend.BackEndServer;
import backend.DocumentStore;
import backend.RecordStore;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class UploadJobsTest {
    /**
     * A new server for each test; its stores are read back to learn what the upload really sent.
     */
    private BackEndServer _server;
    /**
     * The offline dashboard that GoOfflineAndOpen sets. The Upload button, Go Online and returned
     * results all go through it, so each test must call GoOfflineAndOpen or GoOfflineAndEdit
     * first.
     */
    private Activity _offline;

    @Before
    public void startServer() throws Exception {
        // Started before each test and stopped after it, so one test's server changes, such as
        // hydrant 5's Comments, are gone in the next.
        _server = BackEndServer.start(0);
    }

    @After
    public void stopServer() {
        TestSession.Stop(_server);
    }

    /** Goes offline and opens the hydrant's offline form through the quick lookup. */
    private FormActivity GoOfflineAndOpen(String hydrant) throws Exception {
        _offline = OfflineSteps.GoOffline(OfflineSteps.LogIn(_server));
        return OfflineSteps.QuickLookup(_offline, hydrant);
    }

    private void GoOfflineAndEdit(String hydrant, String property, String value) throws Exception {
        Save(GoOfflineAndOpen(hydrant), property, value);
    }

    private static void Save(FormActivity form, String property, String value) {
        RecordFormJobsTest.Type(form, property, value);
        // Clears toasts shown earlier, so the wait below can only pass on the Save Complete toast
        // from this save.
        ShadowToast.reset();
        // Calls the form's handler directly with a fake Save item instead of clicking a real menu.
        form.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        TestSession.WaitFor(() -> ShadowToast.showedToast("Save Complete"));
    }

    /** The offline toolbar's Upload; returns the issues popup's list once it shows. */
    private ListView UploadWithIssues() {
        _offline.findViewById(R.id.offline_upload_button).performClick();
        // First waits for a showing dialog that holds the issues list. The upload replies later,
        // so the latest dialog may be null or another dialog for a while.
        TestSession.WaitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.issues_list) != null);
        ListView issues = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.issues_list);
        // A second wait, because the list exists before its adapter has laid out any rows.
        TestSession.WaitFor(() -> issues.getChildCount() > 0);
        return issues;
    }

    private String Stored(int moduleId, int id, String property) {
        // String.valueOf turns a missing property (null) into the text "null", so the asserts
        // compare strings either way.
        return String.valueOf(RecordStore.of(_server).record(moduleId, id).get(property));
    }

    @Test
    public void uploadSendsAnEditAndANewWorkOrderWithItsAssets() throws Exception {
        GoOfflineAndEdit("HYD-0005", "Comments", "Cap replaced");
        // Row 1 of the dashboard list is the second dashboard, whose tree holds the Hydrants node.
        shadowOf((ListView) _offline.findViewById(R.id.dashList)).performItemClick(1);
        OfflineSteps.Tap(_offline, "Hydrants");
        ViewActivity view = TestSession.Next(_offline, ViewActivity.class);
        TestSession.WaitFor(() -> RecordListJobsTest.Rows(view) != null && RecordListJobsTest.Rows(view).getAdapter().getCount() > 0);
        // Selects hydrant rows 0 and 1. The create-work-order action becomes visible only once the
        // selection is in place, hence the wait.
        ActionMode bar = RecordSelectionJobsTest.Select(view, 0, 1);
        TestSession.WaitFor(() -> bar.getMenu().findItem(R.id.menu_views_create_wo).isVisible());
        bar.getMenu().performIdentifierAction(R.id.menu_views_create_wo, 0);
        FormActivity order = RecordFormJobsTest.Loaded(TestSession.Next(view, FormActivity.class));
        RecordFormJobsTest.Type(order, "Status", "OPEN");
        // Save types the Description and saves. Status was typed just before, so the new order is
        // saved with both values.
        Save(order, "Description", "Flush both");

        _offline.findViewById(R.id.offline_upload_button).performClick();

        // The new order is expected at id 13 with two child rows in module 14, one for each
        // selected hydrant. The asserts then check the offline edit to hydrant 5 and that the
        // first child row names HYD-0001.
        TestSession.WaitFor(() -> RecordStore.of(_server).childIds(48, 13, 14).size() == 2);
        assertEquals("Cap replaced", Stored(38, 5, "Comments"));
        assertEquals("Flush both", Stored(48, 13, "Description"));
        List<Integer> assets = RecordStore.of(_server).childIds(48, 13, 14);
        assertEquals("HYD-0001", Stored(14, assets.get(0), "AssetCommonID1"));
    }

    @Test
    public void goingOnlineUploadsCleansUpTheOfflineDataAndOpensTheLiveDashboard() throws Exception {
        GoOfflineAndEdit("HYD-0005", "Comments", "Cap replaced");

        shadowOf(_offline).clickMenuItem(R.id.GoOnline);
        // Confirms the prompt that Go Online shows; without this click nothing uploads.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The next started activity is the live dashboard. The offline one finishes, and its title
        // lacks Offline.
        DashboardActivity live = (DashboardActivity) TestSession.Next(_offline);
        assertFalse(live.getTitle().toString().contains("Offline"));
        assertTrue(_offline.isFinishing());
        assertEquals("Cap replaced", Stored(38, 5, "Comments"));
        // No offline dashboards stay stored for the user, which shows that going online removed
        // the offline copy.
        assertEquals(0, TestSession.Get(OfflineDashboardRepository.class).GetAllForCurrentUser().size());
    }

    @Test
    public void aConflictResolvedOnItsScreenIsSentWithTheNextUpload() throws Exception {
        GoOfflineAndEdit("HYD-0005", "Comments", "Cap replaced");
        // Another user, KLEE, changes the same field on the server after the offline copy was
        // taken, so the upload finds a conflict.
        RecordStore.of(_server).change(38, 5, "Comments", "Cap painted", "KLEE");

        ListView issues = UploadWithIssues();
        // The issue row shows the module and the record's common id.
        assertEquals("[Hydrants, HYD-0005]", OfflineSteps.Texts(issues).toString());
        shadowOf(issues).performItemClick(0);

        Activity resolve = TestSession.Next(_offline);
        // One checkbox for the local value and one for the server's, in that order, as the assert
        // two lines down shows.
        TestSession.WaitFor(() -> OfflineSteps.Find(resolve.findViewById(R.id.conflictComparer), CheckBox.class).size() == 2);
        assertTrue(OfflineSteps.Texts(resolve.findViewById(R.id.conflictComparer)).contains("KLEE"));
        List<CheckBox> boxes = OfflineSteps.Find(resolve.findViewById(R.id.conflictComparer), CheckBox.class);
        assertEquals("Cap replaced|Cap painted", boxes.get(0).getText() + "|" + boxes.get(1).getText());
        // Saving with neither box checked is refused with a toast, and the screen stays open.
        resolve.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        assertTrue(ShadowToast.showedToast("Please resolve all outstanding conflicts before attempting save."));
        boxes.get(0).setChecked(true);
        resolve.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        TestSession.WaitFor(resolve::isFinishing);
        // Robolectric does not pass a finished activity's result back by itself, so it is handed
        // to the offline dashboard here. The dashboard then sends the chosen value.
        shadowOf(_offline).receiveResult(resolve.getIntent(), shadowOf(resolve).getResultCode(), shadowOf(resolve).getResultIntent());

        // The checked local value, Cap replaced, replaces KLEE's Cap painted on the server.
        TestSession.WaitFor(() -> "Cap replaced".equals(Stored(38, 5, "Comments")));
    }

    @Test
    public void aDiscardedIssueDropsTheLocalChanges() throws Exception {
        GoOfflineAndEdit("HYD-0005", "Comments", "Cap replaced");
        RecordStore.of(_server).change(38, 5, "Comments", "Cap painted", "KLEE");
        ListView issues = UploadWithIssues();

        // The first issue row's remove button asks before discarding.
        issues.getChildAt(0).findViewById(R.id.issue_remove).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Discard Changes", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        TestSession.WaitFor(() -> issues.getAdapter().getCount() == 0);
        // No unsaved records remain on the device, and the server keeps KLEE's value.
        assertEquals(0, TestSession.Get(OfflinePropertySetRepository.class).getCountOfUnsavedRecords());
        assertEquals("Cap painted", Stored(38, 5, "Comments"));
    }

    @Test
    public void aRecordTheServerRefusesBecomesAnIssueThatShowsTheServersText() throws Exception {
        // BROKEN is not among GOOD, FAIR and POOR, so the server refuses the record instead of
        // storing it.
        GoOfflineAndEdit("HYD-0005", "Condition", "BROKEN");

        ListView issues = UploadWithIssues();
        assertEquals("[Hydrants, HYD-0005]", OfflineSteps.Texts(issues).toString());
        shadowOf(issues).performItemClick(0);

        // Tapping the issue opens the form and shows the server's text as a toast. The stored
        // Condition stays FAIR.
        TestSession.Next(_offline, FormActivity.class);
        TestSession.WaitFor(() -> ShadowToast.showedToast("Condition BROKEN is not one of GOOD, FAIR, POOR."));
        assertEquals("FAIR", Stored(38, 5, "Condition"));
    }

    @Test
    public void aWebLinkAddedOfflineIsSentWithTheUpload() throws Exception {
        FormActivity form = GoOfflineAndOpen("HYD-0005");
        // The Documents item shows only once the form has built its menu, so the click waits for
        // it.
        TestSession.WaitFor(() -> shadowOf(form).getOptionsMenu() != null && shadowOf(form).getOptionsMenu().findItem(R.id.documents).isVisible());
        shadowOf(form).clickMenuItem(R.id.documents);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_addweb).performClick();
        AlertDialog web = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) web.findViewById(R.id.txt_weburl)).setText("https://example.com/flushing-guide");
        ((EditText) web.findViewById(R.id.txt_webdesc)).setText("Flushing guide");
        web.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Upload is pressed only after the link is stored on the device as the one document ready
        // for upload.
        TestSession.WaitFor(() -> TestSession.Get(OfflineDocumentsSQLRepository.class).GetCountOfDocumentsReadyForUpload() == 1);

        _offline.findViewById(R.id.offline_upload_button).performClick();

        TestSession.WaitFor(() -> DocumentStore.of(_server).documents(38, 5).size() == 1);
        assertEquals("https://example.com/flushing-guide", DocumentStore.of(_server).documents(38, 5).get(0).Url);
    }

    /** Opens the offline form's popup through the menu item; returns its list once it shows two rows. */
    private static ListView OpenList(FormActivity form, int item, int list) {
        // The menu item shows only once the form's menu is built and the item is visible. The list
        // is returned only after it has laid out two rows.
        TestSession.WaitFor(() -> shadowOf(form).getOptionsMenu() != null && shadowOf(form).getOptionsMenu().findItem(item).isVisible());
        shadowOf(form).clickMenuItem(item);
        ListView rows = ShadowAlertDialog.getLatestAlertDialog().findViewById(list);
        TestSession.WaitFor(() -> rows.getAdapter() != null && rows.getChildCount() == 2);
        return rows;
    }

    /** Drawn with real pixels: the legacy graphics' PNG of the pad is too big for a SQLite cursor window. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSignatureCollectedOfflineIsSentWithTheUpload() throws Exception {
        ListView signatures = OpenList(GoOfflineAndOpen("HYD-0005"), R.id.signature, R.id.signatures_listview);
        SignatureCanvas pad = SignatureAndReportJobsTest.OpenPad(signatures);
        AlertDialog canvas = ShadowAlertDialog.getLatestAlertDialog();
        SignatureAndReportJobsTest.Draw(pad);
        canvas.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Moves the main looper's clock three seconds so delayed posted work runs. The latest
        // dialog at that point is then confirmed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The pad's dialog has closed before Upload is pressed.
        TestSession.WaitFor(() -> !canvas.isShowing());

        _offline.findViewById(R.id.offline_upload_button).performClick();

        TestSession.WaitFor(() -> DocumentStore.of(_server).signature(38, 5, 1) != null);
        // A PNG file's signature holds the letters PNG at bytes 1 to 3, so the stored signature is
        // a real PNG image.
        assertEquals("PNG", new String(DocumentStore.of(_server).signature(38, 5, 1).Png, 1, 3));
    }

    @Test
    public void aReportEmailQueuedOfflineIsSentWithTheUpload() throws Exception {
        ListView reports = OpenList(GoOfflineAndOpen("HYD-0005"), R.id.reports, R.id.reports_listview);
        // The first report row's email button opens the email dialog.
        reports.getChildAt(0).findViewById(R.id.report_email_button).performClick();
        AlertDialog email = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) email.findViewById(R.id.email_list_text)).setText("crew@example.com");
        ((EditText) email.findViewById(R.id.subject_text)).setText("Hydrant checked offline");
        email.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Upload waits until the email is queued on the device as the one report ready for upload.
        TestSession.WaitFor(() -> TestSession.Get(OfflineReportSQLRepository.class).GetCountOfReportsReadyForUpload() == 1);

        _offline.findViewById(R.id.offline_upload_button).performClick();

        TestSession.WaitFor(() -> DocumentStore.of(_server).emails().size() == 1);
        assertEquals("Hydrant checked offline", DocumentStore.of(_server).emails().get(0).Subject);
        // The email lists hydrant 5's record id, the record whose form queued it.
        assertEquals("[5]", DocumentStore.of(_server).emails().get(0).RecordIds.toString());
    }
}
