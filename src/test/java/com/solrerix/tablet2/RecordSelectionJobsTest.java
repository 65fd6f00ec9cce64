/*
 * Tests the selection bar that appears once rows in a module's list are checked. Select checks
 * rows the way a user does and pulls out the action mode the list starts, and each test waits for
 * its menu item to be visible before it runs that item. The results are then checked in three
 * places: in toasts, in the backend's RecordStore and in the ViewActivity opened next. Other test
 * classes call Select to reach the same bar.
 */
package com.solrerix.tablet2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ActionMode;
import android.widget.AbsListView;
import android.widget.ListView;

import com.solrerix.tablet2.ui.modules.ViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import backend.BackEndServer;
import backend.RecordStore;

/**
 * Same landscape tablet screen as the record list tests, so row positions match.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class RecordSelectionJobsTest {
    private BackEndServer _server;

    @Before
    public void startServer() throws Exception {
        // A separate server for each test keeps record counts and new ids, such as WO-2024-0013,
        // the same whichever tests ran before.
        _server = BackEndServer.start(0);
    }

    @After
    public void stopServer() {
        TestSession.Stop(_server);
    }

    /** Checks the rows as a long-press and taps do, and returns the selection bar they start. */
    public static ActionMode Select(ViewActivity view, int... positions) throws Exception {
        // Reuses the record list test's lookup, so the view must already have its rows loaded.
        ListView rows = RecordListJobsTest.Rows(view);
        for (int position : positions)
            rows.setItemChecked(position, true);
        // AbsListView gives no public way to reach the action mode that checking items starts, so
        // its private mChoiceActionMode field is read by reflection.
        Field mode = AbsListView.class.getDeclaredField("mChoiceActionMode");
        mode.setAccessible(true);
        return (ActionMode) mode.get(rows);
    }

    @Test
    public void createWorkOrderMakesOneFromEverySelectedRecordAndOpensItsChosenView() throws Exception {
        ViewActivity view = RecordListJobsTest.OpenModule(_server, "Hydr");
        ActionMode bar = Select(view, 0, 1);
        // The bar's items are shown or hidden after it opens, so the test waits for the item it
        // needs.
        TestSession.WaitFor(() -> bar.getMenu().findItem(R.id.menu_views_create_wo).isVisible());

        bar.getMenu().performIdentifierAction(R.id.menu_views_create_wo, 0);

        // The dialog for choosing a view comes after the work order is saved, and the wait ends
        // only once its list view exists.
        TestSession.WaitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.view_selection_list) != null);
        assertTrue(ShadowToast.showedToast("Work Order WO-2024-0013 created."));
        // Rows 0 and 1 are hydrants 1 and 2, and both now list child 13 beside their existing
        // child, so the one new work order is linked to each selected record.
        assertEquals("[1, 13]", RecordStore.of(_server).childIds(38, 1, 48).toString());
        assertEquals("[2, 13]", RecordStore.of(_server).childIds(38, 2, 48).toString());
        AlertDialog views = ShadowAlertDialog.getLatestAlertDialog();
        // Index 1 is the "Open Work Orders" view, which then lists 1 of the 13 work orders.
        shadowOf((ListView) views.findViewById(R.id.view_selection_list)).performItemClick(1);

        ViewActivity opened = TestSession.Next(view, ViewActivity.class);
        TestSession.WaitFor(() -> "Count: 1 of 13".equals(RecordListJobsTest.CountText(opened)));
        assertEquals("Open Work Orders", opened.getTitle().toString());
    }

    @Test
    public void createRequestMakesOneFromTheSelectedRecordAndOpensItsView() throws Exception {
        ViewActivity view = RecordListJobsTest.OpenModule(_server, "Hydr");
        // Position 4 is the fifth row, HYD-0005, which is why the description names that hydrant.
        ActionMode bar = Select(view, 4);
        TestSession.WaitFor(() -> bar.getMenu().findItem(R.id.menu_views_create_request).isVisible());

        bar.getMenu().performIdentifierAction(R.id.menu_views_create_request, 0);

        ViewActivity opened = TestSession.Next(view, ViewActivity.class);
        assertTrue(ShadowToast.showedToast("Request RQ-2024-0007 created."));
        TestSession.WaitFor(() -> "Count: 1 of 7".equals(RecordListJobsTest.CountText(opened)));
        assertEquals("Request about Hydrants HYD-0005", RecordStore.of(_server).record(50, 7).get("Description"));
        // The new request 7 shows up as a child of hydrant 5 only.
        assertEquals("[7]", RecordStore.of(_server).childIds(38, 5, 50).toString());
    }

    @Test
    public void aRequestIsRefusedForMoreThanOneRecord() throws Exception {
        ViewActivity view = RecordListJobsTest.OpenModule(_server, "Hydr");
        // Two rows are checked, so the request is refused with a toast.
        ActionMode bar = Select(view, 4, 5);
        TestSession.WaitFor(() -> bar.getMenu().findItem(R.id.menu_views_create_request).isVisible());

        bar.getMenu().performIdentifierAction(R.id.menu_views_create_request, 0);

        assertTrue(ShadowToast.showedToast("Please select a single record to create a request."));
        // The store still holds 6 requests, so no 7th was created.
        assertEquals(6, RecordStore.of(_server).records(50).size());
    }

    @Test
    public void deleteAsksThenDeletesTheSelectedRecords() throws Exception {
        // Deleting is tested on work orders, where rows 0 and 2 are records 1 and 3.
        ViewActivity view = RecordListJobsTest.OpenModule(_server, "Work Ord");
        ActionMode bar = Select(view, 0, 2);
        TestSession.WaitFor(() -> bar.getMenu().findItem(R.id.menu_views_select_delete).isVisible());

        bar.getMenu().performIdentifierAction(R.id.menu_views_select_delete, 0);
        // The delete item only asks first, and the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Removing 2 records leaves "Count: 10 of 10", so 12 were listed before.
        TestSession.WaitFor(() -> "Count: 10 of 10".equals(RecordListJobsTest.CountText(view)) && ShadowToast.showedToast("2 records deleted."));
        assertEquals(null, RecordStore.of(_server).record(48, 1));
        assertEquals(null, RecordStore.of(_server).record(48, 3));
    }

    @Test
    public void openAnotherViewListsTheSelectedRecord() throws Exception {
        ViewActivity view = RecordListJobsTest.OpenModule(_server, "Hydr");
        // Position 6 is HYD-0007.
        ActionMode bar = Select(view, 6);
        TestSession.WaitFor(() -> bar.getMenu().findItem(R.id.menu_open_another_view).isVisible());

        bar.getMenu().performIdentifierAction(R.id.menu_open_another_view, 0);

        ViewActivity opened = TestSession.Next(view, ViewActivity.class);
        // The new view is narrowed to the one selected record out of the 36.
        TestSession.WaitFor(() -> "Count: 1 of 36".equals(RecordListJobsTest.CountText(opened)) && RecordListJobsTest.Rows(opened) != null);
        assertEquals("HYD-0007", RecordListJobsTest.FirstRowText(opened));
    }
}
