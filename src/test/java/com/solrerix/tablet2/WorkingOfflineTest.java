/*
 * Checks the app's offline mode under Robolectric. Each test logs in against a fresh back-end
 * server and goes offline through OfflineSteps. It then opens offline lists, forms, lookups and
 * menus, and compares what is kept on the device with what the server's record store still holds.
 * Hydrants and OpenPriorityTwo reach a list from the offline dashboard held in _offline, and
 * Listed waits until that list has rows. Save, Close and AssertReadyToSave carry an edit through
 * to the toolbar's count of changes ready to upload. Local changes are read from the repositories
 * that the app's injector returns.
 */
package com.solrerix.tablet2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.solrerix.android.core.OfflineObjectKey;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.tablet2.offline.OfflineObjectController;
import com.solrerix.tablet2.offline.OfflineSteps;
import com.solrerix.tablet2.repositories.OfflineObjectKeyRepository;
import com.solrerix.tablet2.repositories.OfflineValueLookupManualEntryRepository;
import com.solrerix.tablet2.repositories.dataobjects.OfflineValueLookupManualEntry;
import com.solrerix.tablet2.ui.modules.FormActivity;
import com.solrerix.tablet2.ui.modules.ViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;
import backend.BackEndServer;
import backend.RecordStore;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class WorkingOfflineTest {
    private BackEndServer _server;
    /**
     * The offline dashboard, set by GoOffline or by the module-list test; every helper that taps
     * the dashboard needs it set first.
     */
    private Activity _offline;

    @Before
    public void startServer() throws Exception {
        // The saved client takes its host from server.getHost(), so the app reaches whatever
        // address start(0) ends up on.
        _server = BackEndServer.start(0);
    }

    @After
    public void stopServer() {
        // Waits for all of the app's work to end before stopping the server, so nothing runs on
        // into the next test.
        TestSession.Stop(_server);
    }

    private void GoOffline() throws Exception {
        // LogIn returns the online dashboard and GoOffline the offline one, which is kept for the
        // helpers below.
        _offline = OfflineSteps.GoOffline(OfflineSteps.LogIn(_server));
    }

    /** The offline list the Inspections dashboard's Hydrants tree opens (every hydrant). */
    private ViewActivity Hydrants() {
        // Item 1 of the dashboard list opens the Inspections dashboard, whose tree holds the
        // Hydrants node.
        shadowOf((ListView) _offline.findViewById(R.id.dashList)).performItemClick(1);
        OfflineSteps.Tap(_offline, "Hydrants");
        return Listed(TestSession.Next(_offline, ViewActivity.class));
    }

    /** The offline list of the work orders drill's OPEN, priority 2 node. */
    private ViewActivity OpenPriorityTwo() {
        // Node labels carry their counts, so they must match the downloaded data exactly: 12 work
        // orders, 7 of them OPEN, 2 of those with priority 2.
        OfflineSteps.Expand(_offline, "Work Orders (12)");
        OfflineSteps.Expand(_offline, "OPEN (7)");
        OfflineSteps.Tap(_offline, "2 (2)");
        return Listed(TestSession.Next(_offline, ViewActivity.class));
    }

    private static ViewActivity Listed(ViewActivity view) {
        // Waits until the list exists and has at least one row; an empty offline list fails the
        // wait after 30 seconds.
        TestSession.WaitFor(() -> RecordListJobsTest.Rows(view) != null && RecordListJobsTest.Rows(view).getAdapter().getCount() > 0);
        return view;
    }

    static String Row(ViewActivity view, int position, String property) {
        // Items of an offline list are OfflineObjectController objects, whose values are read by
        // property name as strings.
        return ((OfflineObjectController) RecordListJobsTest.Rows(view).getAdapter().getItem(position)).getPropertyValue(property);
    }

    private static String Pages(ViewActivity view) {
        // The paging text is trimmed and compared as page/pages, for example 1/3.
        return ((TextView) view.findViewById(R.id.widget_paging_text)).getText().toString().trim();
    }

    private static void Save(FormActivity form) {
        form.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        // showedToast is true if the toast was shown at any point, not only if it is the latest
        // one.
        TestSession.WaitFor(() -> ShadowToast.showedToast("Save Complete"));
    }

    /** Back from the form to the list, as the user does. */
    private static void Close(FormActivity form, ViewActivity view) {
        RecordFormJobsTest.Back(form);
        RecordFormJobsTest.Return(form, view);
    }

    /** Brings the dashboard back to the front and waits for the offline toolbar's count of changes ready to upload. */
    private void AssertReadyToSave(String count) {
        // The count is read as text and polled, for example "1" after one saved edit or new record
        // and "0" once local changes are discarded.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(_offline);
        TextView ready = _offline.findViewById(R.id.save_count);
        TestSession.WaitFor(() -> count.equals(ready.getText().toString()));
    }

    private static List<OfflineObjectKey> Created(int moduleId) {
        // Keys of records made offline this session for one module id, read from the device's key
        // repository; tests check the server store separately to show nothing reached it.
        return Linq.Where(TestSession.Get(OfflineObjectKeyRepository.class).GetAll(), k -> k.ModuleID == moduleId && k.WasRecordCreatedThisSession);
    }

    @Test
    public void aTreeOpensAnOfflineListThatPagesSearchesAndCounts() throws Exception {
        GoOffline();
        ViewActivity view = Hydrants();
        // 15 rows and pages 1/3 mean the list pages through the downloaded hydrants 15 at a time,
        // so the next page starts at HYD-0016.
        assertEquals(15, RecordListJobsTest.Rows(view).getAdapter().getCount());
        assertEquals("1/3", Pages(view));

        view.findViewById(R.id.widget_paging_next).performClick();
        TestSession.WaitFor(() -> "HYD-0016".equals(Row(view, 0, "HydrantId")) && "2/3".equals(Pages(view)));

        ((SearchView) shadowOf(view).getOptionsMenu().findItem(R.id.menu_find).getActionView()).setQuery("cedar", true);
        // Searching "cedar" narrows the list to 7 rows on one page; searching "hyd" matches the
        // hydrants again and returns to page 1 of 3.
        TestSession.WaitFor(() -> RecordListJobsTest.Rows(view).getAdapter().getCount() == 7 && "1/1".equals(Pages(view)));
        assertEquals("HYD-0002", Row(view, 0, "HydrantId"));

        ((SearchView) shadowOf(view).getOptionsMenu().findItem(R.id.menu_find).getActionView()).setQuery("hyd", true);
        TestSession.WaitFor(() -> "HYD-0001".equals(Row(view, 0, "HydrantId")) && "1/3".equals(Pages(view)));
    }

    @Test
    public void aFormEditIsKeptLocallyAndCountedAsReadyToSave() throws Exception {
        GoOffline();
        ViewActivity view = OpenPriorityTwo();
        assertEquals(2, RecordListJobsTest.Rows(view).getAdapter().getCount());
        FormActivity form = RecordFormJobsTest.OpenRow(view, 0);
        assertEquals("WO-2024-0001", form.getTitle().toString());

        RecordFormJobsTest.Type(form, "Description", "Flush hydrant twice");
        Save(form);
        Close(form, view);

        // The list shows the new description while the server's record keeps the old text, so the
        // edit stayed on the device and is counted as one change.
        TestSession.WaitFor(() -> "Flush hydrant twice".equals(Row(view, 0, "Description")));
        assertEquals("Flush hydrant", RecordStore.of(_server).record(48, 1).get("Description"));
        AssertReadyToSave("1");
    }

    @Test
    public void aNewRecordIsMadeLocally() throws Exception {
        GoOffline();
        ViewActivity view = Hydrants();
        view.onOptionsItemSelected(new RoboMenuItem(R.id.menu_views_add));
        FormActivity form = RecordFormJobsTest.Loaded(TestSession.Next(view, FormActivity.class));

        RecordFormJobsTest.Type(form, "HydrantId", "HYD-0037");
        RecordFormJobsTest.Type(form, "Street", "900 Main St");
        Save(form);
        Close(form, view);

        // The new hydrant is listed first and has one key marked created this session, while the
        // server's store holds 36 records.
        TestSession.WaitFor(() -> "HYD-0037".equals(Row(view, 0, "HydrantId")));
        assertEquals(1, Created(38).size());
        assertEquals(36, RecordStore.of(_server).records(38).size());
        AssertReadyToSave("1");
    }

    @Test
    public void aRequiredFieldLeftEmptyOfflineIsRefused() throws Exception {
        GoOffline();
        ViewActivity view = Hydrants();
        view.onOptionsItemSelected(new RoboMenuItem(R.id.menu_views_add));
        FormActivity form = RecordFormJobsTest.Loaded(TestSession.Next(view, FormActivity.class));
        RecordFormJobsTest.Type(form, "Street", "900 Main St");

        // Saving without a HydrantId is refused at once: the toast is read without a wait, the
        // view model isn't left busy and no key is created.
        form.onOptionsItemSelected(new RoboMenuItem(R.id.save));

        assertTrue(ShadowToast.showedToast("Hydrant is required"));
        assertFalse(form.ViewModel.getIsBusy());
        assertEquals(0, Created(38).size());
    }

    @Test
    public void aNewWorkOrderIsMadeLocallyFromTheSelectedRecords() throws Exception {
        GoOffline();
        ViewActivity view = Hydrants();
        ActionMode bar = RecordSelectionJobsTest.Select(view, 0, 1);
        // Selecting two rows makes the action bar's create-work-order item visible, which is
        // polled for before it is invoked.
        TestSession.WaitFor(() -> bar.getMenu().findItem(R.id.menu_views_create_wo).isVisible());

        bar.getMenu().performIdentifierAction(R.id.menu_views_create_wo, 0);

        FormActivity form = RecordFormJobsTest.Loaded(TestSession.Next(view, FormActivity.class));
        assertEquals("Category|MAINT-HYD|Hydrant Maintenance", RecordFormJobsTest.Shown(RecordFormJobsTest.Input(form, "CategoryCode")));
        TestSession.WaitFor(() -> RecordFormJobsTest.ChildButtons(form).size() == 2);
        assertEquals("[Assets (2), Locations (0)]", RecordFormJobsTest.ChildButtons(form).toString());
        // One work order key and two asset keys, one per selected hydrant, are created locally,
        // while the server still has 12 work orders.
        assertEquals(1, Created(48).size());
        List<String> assets = new ArrayList<>();
        for (OfflineObjectKey asset : Created(14))
            assets.add(asset.AssetCommonId);
        assertEquals("[HYD-0001, HYD-0002]", assets.toString());
        assertEquals(12, RecordStore.of(_server).records(48).size());
    }

    @Test
    public void lookupsUseTheDownloadedValuesAndAnUnknownTypedValueIsKeptAsAManualValue() throws Exception {
        GoOffline();
        ViewActivity view = OpenPriorityTwo();
        FormActivity form = RecordFormJobsTest.OpenRow(view, 0);

        OfflineSteps.Find(RecordFormJobsTest.Input(form, "CategoryCode"), ImageButton.class).get(0).performClick();
        // The lookup's dialog is read through its whole view tree, which lists only the downloaded
        // categories.
        View categories = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        OfflineSteps.Node(categories, "Repair");
        assertEquals("[Category, Clear Category, Inspection, Maintenance, Repair]", OfflineSteps.Texts(categories).toString());
        OfflineSteps.Tap(categories, "Repair");
        assertEquals("Category|REPAIR|Repair", RecordFormJobsTest.Shown(RecordFormJobsTest.Input(form, "CategoryCode")));

        // KLEE is typed rather than picked; after the save it is shown without a description and
        // kept as one manual entry for AssignedTo.
        RecordFormJobsTest.Type(form, "AssignedTo", "KLEE");
        Save(form);

        assertEquals("Assigned To|KLEE", RecordFormJobsTest.Shown(RecordFormJobsTest.Input(form, "AssignedTo")));
        List<OfflineValueLookupManualEntry> manual = TestSession.Get(OfflineValueLookupManualEntryRepository.class).GetAll();
        assertEquals(1, manual.size());
        assertEquals("AssignedTo=KLEE", manual.get(0).Property + "=" + manual.get(0).Value);
    }

    @Test
    public void deleteDiscardsTheLocalChanges() throws Exception {
        GoOffline();
        ViewActivity view = Hydrants();
        FormActivity form = RecordFormJobsTest.OpenRow(view, 2);
        // Row 2's comment is first saved locally, so there are local changes for delete to
        // discard.
        RecordFormJobsTest.Type(form, "Comments", "Cap replaced");
        Save(form);

        form.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete your local changes?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        TestSession.WaitFor(() -> ShadowToast.showedToast("Local changes were discarded.") && form.isFinishing());
        RecordFormJobsTest.Return(form, view);
        // After the discard, row 2's comment is empty again and the ready count drops back to 0.
        TestSession.WaitFor(() -> "".equals(Row(view, 2, "Comments")));
        AssertReadyToSave("0");
    }

    @Test
    public void moduleAndMenuListsShowOnlyWhatWasDownloaded() throws Exception {
        Activity dashboard = OfflineSteps.LogIn(_server);
        // Hydrants is blocked before going offline, and GoOfflineAnyway continues despite that, so
        // the lists below must omit what wasn't downloaded.
        OfflineSteps.BlockProgramCache("Hydrants");
        _offline = OfflineSteps.GoOfflineAnyway(dashboard);

        shadowOf(_offline).clickMenuItem(R.id.menu_modules);
        View modules = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        OfflineSteps.Tap(modules, "Work");
        OfflineSteps.Tap(modules, "Assets");
        OfflineSteps.Node(modules, "Signs");
        assertEquals("[Modules, Work, Work Orders, Requests, Assets, Water, Manholes, Signs, , Recent Modules]", OfflineSteps.Texts(modules).toString());

        shadowOf(_offline).clickMenuItem(R.id.menu_menus);
        View menus = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        OfflineSteps.Tap(menus, "Inspections");
        OfflineSteps.Node(menus, "New Hydrant");
        assertEquals("[Menus, Daily Work, Inspections, New Hydrant]", OfflineSteps.Texts(menus).toString());
    }

    @Test
    public void quickLookupOpensTheFormOfTheRecordWithThatCommonId() throws Exception {
        GoOffline();
        // Quick lookup finds the downloaded record by its common id and opens its form directly.
        FormActivity form = OfflineSteps.QuickLookup(_offline, "HYD-0005");
        assertEquals("HYD-0005", form.getTitle().toString());
        assertEquals("200 Main St", RecordFormJobsTest.TextOf(form, "Street").getText().toString());
    }

    @Test
    public void aFileAddedOfflineOpensThroughTheFileProvider() throws Exception {
        GoOffline();
        FormActivity form = OfflineSteps.QuickLookup(_offline, "HYD-0005");
        // Polls for the options menu to exist and its documents item to be visible before clicking
        // it.
        TestSession.WaitFor(() -> shadowOf(form).getOptionsMenu() != null && shadowOf(form).getOptionsMenu().findItem(R.id.documents).isVisible());
        shadowOf(form).clickMenuItem(R.id.documents);
        ListView documents = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.documents_listview);
        DocumentJobsTest.PickExisting(documents, DocumentJobsTest.PICTURE);
        DocumentJobsTest.Describe("Gallery photo");
        TestSession.WaitFor(() -> documents.getAdapter() != null && DocumentJobsTest.Texts(documents).get(0).startsWith("Gallery photo"));

        shadowOf(documents).performItemClick(0);

        // Tapping the document starts a view intent whose data URI must carry the app's file
        // provider authority.
        Intent open = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("com.solrerix.tablet2.fileprovider", open.getData().getAuthority());
    }

    @Test
    public void quickLookupForAnIdNotDownloadedSaysItCant() throws Exception {
        // HYD-0099 wasn't downloaded, so the lookup stops with a toast and starts no activity.
        GoOffline();
        ((EditText) _offline.findViewById(R.id.txt_lookup_value)).setText("HYD-0099");
        _offline.findViewById(R.id.btn_lookup_go).performClick();

        assertTrue(ShadowToast.showedToast("Unable to find record for quick lookup"));
        assertEquals(null, shadowOf(_offline).getNextStartedActivity());
    }
}
