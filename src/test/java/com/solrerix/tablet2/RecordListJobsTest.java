/*
 * Drives the record-list screen through its whole loop against a backend started for each test.
 * OpenModule logs in, finds a module by name in the dashboard's module dialog and waits until the
 * view shows both its count text and its rows. CountText, Rows and FirstRowText read the loaded
 * screen and return null until it has loaded, so TestSession.WaitFor can poll them. The tests
 * cover paging by buttons and swipes, filters, sorting, search, refresh and the up button, and
 * other test classes reuse these helpers.
 */
package com.solrerix.tablet2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.solrerix.core.enumeration.KeyValuePair;
import com.solrerix.rest.core.ModuleBusinessObject;
import com.solrerix.tablet2.ui.dashboard.DashboardActivity;
import com.solrerix.tablet2.ui.modules.ViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

import backend.BackEndServer;
import backend.RecordStore;

/**
 * Runs on a landscape screen of 1280 by 800 dp, so every test here lays out the same way.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class RecordListJobsTest {
    /**
     * Each test gets its own server, started in startServer and stopped in stopServer.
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
     * Logs in, opens the module list from the dashboard, finds the module by name and opens its default view.
     */
    static ViewActivity OpenModule(BackEndServer server, String name) throws Exception {
        Activity dashboard = TestSession.LogIn(server, "JDOE", "Field2024");
        shadowOf(dashboard).clickMenuItem(R.id.menu_modules);
        AlertDialog modules = ShadowAlertDialog.getLatestAlertDialog();
        ListView found = modules.findViewById(R.id.module_list_recent);
        // The module list fills in later, so the search box is only used once the list has an
        // adapter.
        TestSession.WaitFor(() -> found.getAdapter() != null);
        ((EditText) modules.findViewById(R.id.search_box)).setText(name);
        // Both counts are read from the same list after the search text is set, so the dialog's
        // view and its adapter agree on what is listed before a row is tapped.
        assertEquals(found.getAdapter().getCount(), found.getCount());
        // Only the first match is tapped, so the name passed in must put the wanted module first,
        // as "Hydr" does for Hydrants.
        shadowOf(found).performItemClick(0);
        ViewActivity view = TestSession.Next(dashboard, ViewActivity.class);
        // The view loads its count and its rows separately, so both must be there before the
        // activity is returned.
        TestSession.WaitFor(() -> CountText(view) != null && Rows(view) != null);
        return view;
    }

    static String CountText(ViewActivity view) {
        TextView count = view.findViewById(R.id.activity_view_recordcount);
        // An empty label counts as not loaded yet and gives null rather than an empty string.
        return count.getText().length() == 0 ? null : count.getText().toString();
    }

    public static ListView Rows(ViewActivity view) {
        ListView list = view.findViewById(R.id.activity_view_recordList);
        // The list view exists before its data, so it is returned only once an adapter is set.
        return list.getAdapter() == null ? null : list;
    }

    @Test
    public void opensAModuleViewWithItsFirstPageAndCounts() throws Exception {
        ViewActivity view = OpenModule(_server, "Hydr");

        assertEquals("Hydrants", view.getTitle().toString());
        assertEquals("Count: 36 of 36", CountText(view));
        // 36 records at 15 rows a page put only the first 15 on screen.
        assertEquals(15, Rows(view).getAdapter().getCount());
    }

    static String FirstRowText(ViewActivity view) {
        // Reads the first row's HydrantId, which only makes sense in the Hydrants module.
        return ((ModuleBusinessObject) Rows(view).getAdapter().getItem(0)).getPropertyValue("HydrantId");
    }

    @Test
    public void thePagerAndASwipeMoveBetweenPages() throws Exception {
        ViewActivity view = OpenModule(_server, "Hydr");

        // 36 records in pages of 15 give pages 1-15, 16-30 and 31-36, so the last page starts with
        // HYD-0031, holds 6 rows and reads 3/3.
        view.findViewById(R.id.widget_paging_last).performClick();
        TestSession.WaitFor(() -> "HYD-0031".equals(FirstRowText(view)));
        assertEquals(6, Rows(view).getAdapter().getCount());
        assertEquals("3/3", ((TextView) view.findViewById(R.id.widget_paging_text)).getText().toString().trim());

        // The touches run from x 100 to x 700 on one height, a rightward swipe, and they take the
        // list from page 3 back to page 2, which starts with HYD-0016.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0);
        MotionEvent move = MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 400, 300, 0);
        MotionEvent up = MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 700, 300, 0);
        for (MotionEvent e : new MotionEvent[] { down, move, up })
            Rows(view).dispatchTouchEvent(e);
        TestSession.WaitFor(() -> "HYD-0016".equals(FirstRowText(view)));
    }

    @Test
    public void aChosenFilterBecomesTheTitleAndReloadsFromPageOne() throws Exception {
        ViewActivity view = OpenModule(_server, "Hydr");
        // Moves to page 2 first, so the test can show that a filter sends the list back to page
        // one.
        view.findViewById(R.id.widget_paging_next).performClick();
        TestSession.WaitFor(() -> "HYD-0016".equals(FirstRowText(view)));

        view.onOptionsItemSelected(new RoboMenuItem(R.id.menu_views_filter));
        AlertDialog filters = ShadowAlertDialog.getLatestAlertDialog();
        ListView mine = filters.findViewById(R.id.filters_list);
        TestSession.WaitFor(() -> mine.getAdapter() != null);
        // Two filters are offered, and the first is picked.
        assertEquals(2, mine.getAdapter().getCount());
        shadowOf(mine).performItemClick(0);

        // With the filter, 6 of the 36 records match and fit on one page, and the first match is
        // HYD-0004 from page one, not a row of page 2.
        TestSession.WaitFor(() -> "HYD-0004".equals(FirstRowText(view)) && "Count: 6 of 36".equals(CountText(view)));
        assertEquals("Poor Condition", view.getTitle().toString());
        assertEquals(6, Rows(view).getAdapter().getCount());
    }

    @Test
    public void sortOffersOnlySortableColumnsAndOrdersZToA() throws Exception {
        ViewActivity view = OpenModule(_server, "Hydr");

        view.onOptionsItemSelected(new RoboMenuItem(R.id.menu_views_sort));
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        ListView columns = sort.findViewById(R.id.sort_list);
        ArrayList<String> offered = new ArrayList<>();
        // Each sort entry is a key and value pair, and its Value is the label shown for the
        // column.
        for (int i = 0; i < columns.getAdapter().getCount(); i++)
            offered.add(((KeyValuePair<?, String>) columns.getAdapter().getItem(i)).Value);
        assertEquals(Arrays.asList("Address", "Condition", "Hydrant", "Installed"), offered);

        // Index 2 is "Hydrant", and the neutral button sorts it from Z to A, so HYD-0036, the
        // highest of HYD-0001 to HYD-0036, comes first.
        shadowOf(columns).performItemClick(2);
        sort.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestSession.WaitFor(() -> "HYD-0036".equals(FirstRowText(view)));
    }

    @Test
    public void searchRequeriesAndAnEmptyResultShowsTheEmptyState() throws Exception {
        ViewActivity view = OpenModule(_server, "Hydr");
        SearchView search = (SearchView) shadowOf(view).getOptionsMenu().findItem(R.id.menu_find).getActionView();

        // Passing true submits the query, as pressing search on the keyboard does.
        search.setQuery("cedar", true);
        TestSession.WaitFor(() -> "Count: 7 of 36".equals(CountText(view)));

        // The '&' stays in the search text rather than starting another query parameter.
        search.setQuery("cedar & no such hydrant", true);
        // No record matches the second query, so the no-records view is shown and the list is left
        // empty.
        TestSession.WaitFor(() -> view.findViewById(R.id.activity_view_norecords).getVisibility() == View.VISIBLE);
        assertEquals(0, Rows(view).getAdapter().getCount());
    }

    @Test
    public void refreshShowsChangesMadeElsewhere() throws Exception {
        ViewActivity view = OpenModule(_server, "Hydr");
        // Changes the first hydrant's id on the backend directly, behind the open view's back.
        RecordStore.of(_server).change(38, 1, "HydrantId", "HYD-0001A", "BSMITH");

        view.onOptionsItemSelected(new RoboMenuItem(R.id.menu_views_refresh));

        // Only the refresh menu item runs between the change and this wait, so the new id must
        // come from a reload.
        TestSession.WaitFor(() -> "HYD-0001A".equals(FirstRowText(view)));
    }

    @Test
    public void upReturnsToTheDashboard() throws Exception {
        ViewActivity view = OpenModule(_server, "Hydr");

        // android.R.id.home is the id the action bar gives its up button.
        view.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        assertTrue(view.isFinishing());
        // The dashboard tells its returning children apart by this result code.
        assertEquals(DashboardActivity.RETURNING_TO_DASHBOARD, shadowOf(view).getResultCode());
    }
}
