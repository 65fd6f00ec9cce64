/*
 * Drives the app's toolkit panel under Robolectric against a back-end server started for each
 * test. It checks which tools a selected row set, a whole view or a single form record is offered,
 * the confirm, pick-list and input dialogs a tool raises, and what the server's record store and
 * the screens show afterwards. Each test opens a module list through
 * RecordListJobsTest.OpenModule, then the static helpers find the panel's list (Tools), wait for
 * its tools (SelectedTools), tap a tool by name (Run) and catch the next dialog (Asked,
 * InputDialog, Pick). Every wait goes through TestSession.WaitFor, which pumps the main looper, so
 * each step sees the work the step before it started.
 */
package com.solrerix.tablet2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.solrerix.android.core.ui.input.DateInput;
import com.solrerix.android.core.ui.input.DoubleInput;
import com.solrerix.rest.toolkits.ToolkitView;
import com.solrerix.tablet2.ui.Toolkits.ToolkitPicklistInput;
import com.solrerix.tablet2.ui.Toolkits.ToolkitsFragment;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Map;

import backend.BackEndServer;
import backend.RecordStore;

/**
 * Every test runs on a 1280 by 800 dp landscape screen, so the app's resources are chosen for that
 * size and orientation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class ToolkitJobsTest {
    /**
     * Created in startServer and stopped in stopServer, so each test talks to its own server.
     */
    private BackEndServer _server;

    @Before
    public void startServer() throws Exception {
        // The client saved at login takes its host from server.getHost(), so whatever address
        // start(0) ends up on is the one the app connects to.
        _server = BackEndServer.start(0);
    }

    @After
    public void stopServer() {
        // Stop first waits until no background task, SDK call or looper message is left, so
        // nothing from this test runs on into the next one, and only then stops the server.
        TestSession.Stop(_server);
    }

    /** The panel's rows as "Group: name" for a group's first row, else "name". */
    static String Panel(ListView tools) {
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < tools.getAdapter().getCount(); i++) {
            // Row views are built straight from the adapter with a null convert view, not read
            // from the screen, so rows scrolled out of sight are still listed.
            View row = tools.getAdapter().getView(i, null, tools);
            TextView group = row.findViewById(R.id.toolkit_item_group);
            String name = ((TextView) row.findViewById(R.id.toolkit_item_name)).getText().toString();
            // The group label sits in every row but is visible only on a group's first row; rows
            // Schedule Inspection (Inspection shown), Set Condition (hidden) and Mark Out Of
            // Service (Status shown) give "Inspection: Schedule Inspection, Set Condition, Status:
            // Mark Out Of Service".
            rows.add(group.getVisibility() == View.VISIBLE ? group.getText() + ": " + name : name);
        }
        // An adapter with no rows gives the empty string.
        return String.join(", ", rows);
    }

    static ListView Tools(android.app.Activity activity, int fragmentId) {
        ToolkitsFragment fragment = (ToolkitsFragment) activity.getFragmentManager().findFragmentById(fragmentId);
        // Gives null while the fragment has no view yet, so callers read it inside a WaitFor or
        // after the panel was opened.
        return fragment.getView() == null ? null : fragment.getView().findViewById(android.R.id.list);
    }

    @Test
    public void theSelectionsToolsAreListedByGroupWithoutTheUnavailableOnes() throws Exception {
        ViewActivity view = RecordListJobsTest.OpenModule(_server, "Hydr");

        ListView tools = SelectedTools(view, 0);

        // Tools the selection can't run are left out, leaving three tools in two groups.
        assertEquals("Inspection: Schedule Inspection, Set Condition, Status: Mark Out Of Service", Panel(tools));
    }

    /** Selects the rows, opens the panel for them and waits for its tools. */
    static ListView SelectedTools(ViewActivity view, int... rows) {
        for (int row : rows)
            RecordListJobsTest.Rows(view).setItemChecked(row, true);
        // Each check asks the server for the selection's tools; their answers end before the panel opens.
        TestSession.Settle();
        // The contextual action item is invoked directly with a null action mode and a fake menu
        // item, as a tap on it would.
        view.onActionItemClicked(null, new RoboMenuItem(R.id.menu_views_selected_toolkits));
        ListView tools = Tools(view, R.id.toolkits_fragment);
        // Polls until the list has an adapter, because Panel and Run both read from it.
        TestSession.WaitFor(() -> tools.getAdapter() != null);
        return tools;
    }

    /** Taps the tool with this name in the panel. */
    static void Run(ListView tools, String name) {
        // The wait fails after 30 seconds if no row carries the name; contains matches the joined
        // panel text, so a group label can satisfy it, and the loop below does the exact match on
        // ToolkitView.Name.
        TestSession.WaitFor(() -> Panel(tools).contains(name));
        // Every row whose Name equals the given name is clicked; a name found only as a group
        // label passes the wait but clicks nothing.
        for (int i = 0; i < tools.getAdapter().getCount(); i++)
            if (name.equals(((ToolkitView) tools.getAdapter().getItem(i)).Name))
                shadowOf(tools).performItemClick(i);
    }

    static AlertDialog Asked(AlertDialog before) {
        // Passing the previous dialog lets a second confirmation be caught only once it has
        // replaced the first as the latest dialog; null accepts the first one shown.
        TestSession.WaitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aToolAsksTwiceWithTheCountThenRunsAndRefreshes() throws Exception {
        ViewActivity view = RecordListJobsTest.OpenModule(_server, "Hydr");
        ListView tools = SelectedTools(view, 0, 1);

        Run(tools, "Mark Out Of Service");
        // The tool asks twice: the first message names the tool, the second adds the count of
        // records it affects, 2 here for the two checked rows.
        AlertDialog first = Asked(null);
        assertEquals("Are you sure you want to run the Mark Out Of Service tool?", shadowOf(first).getMessage().toString());
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog second = Asked(first);
        assertEquals("This tool will affect 2 records.  Are you sure you want to run the Mark Out Of Service tool?", shadowOf(second).getMessage().toString());
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The toast gives the count the tool reported; the records are then read straight from the
        // server's store, so the change is checked there and not only on screen.
        TestSession.WaitFor(() -> "2 hydrant(s) marked out of service.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(false, RecordStore.of(_server).record(38, 1).get("InService"));
        assertEquals(false, RecordStore.of(_server).record(38, 2).get("InService"));
        // The list refreshes after the tool ran, so row 1's InService is polled until it reads
        // false.
        TestSession.WaitFor(() -> "false".equals(RecordFormJobsTest.RowValue(view, 1, "InService")));
    }

    /** The tool's input dialog once its inputs are laid out. */
    static Dialog InputDialog() {
        // Waiting on the OK button and a ToolkitPicklistInput, not just on a showing dialog, keeps
        // callers from looking up inputs before they have been added.
        TestSession.WaitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.ui_ok) != null
                && LookupJobsTest.FirstOf(ShadowDialog.getLatestDialog().findViewById(R.id.toolkit_popup_dialog), ToolkitPicklistInput.class) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Opens the pick list of the dialog's pick list input, taps the rows with these first values and finishes. */
    static void Pick(Dialog dialog, String... firstValues) {
        LookupJobsTest.FirstOf(dialog.findViewById(R.id.toolkit_popup_dialog), ToolkitPicklistInput.class).findViewById(R.id.open_image).performClick();
        // The pick list opens inside the same dialog; its finish button is polled for before any
        // row is tapped.
        TestSession.WaitFor(() -> dialog.findViewById(R.id.picklist_finish) != null);
        // A row matches on its second cell's text; rows with fewer than two cells are skipped, and
        // a value with no matching row is passed over without error.
        for (String value : firstValues)
            for (TableRow row : LookupJobsTest.All(dialog.findViewById(R.id.picklist_list), TableRow.class, new ArrayList<>()))
                if (row.getChildCount() > 1 && value.equals(((TextView) row.getChildAt(1)).getText().toString()))
                    row.performClick();
        dialog.findViewById(R.id.picklist_finish).performClick();
    }

    @Test
    public void aToolsDialogTakesItsInputsAndTheAnswerOpensAView() throws Exception {
        ViewActivity view = RecordListJobsTest.OpenModule(_server, "Hydr");
        Run(SelectedTools(view, 2), "Schedule Inspection");
        Dialog dialog = InputDialog();
        assertEquals("An inspection work order is made for each hydrant.", ((TextView) dialog.findViewById(R.id.ui_message)).getText().toString());

        ((DateInput) dialog.findViewById(R.id.ui_main_container).findViewWithTag("StartDate")).setCurrentValue(new GregorianCalendar(2025, 2, 4).getTime());
        DoubleInput priority = (DoubleInput) dialog.findViewById(R.id.ui_main_container).findViewWithTag("Priority");
        // Priority 5.0 is outside the allowed range of 1 to 3, so the first OK is refused with a
        // toast and the dialog stays open; 1.0 then passes.
        priority.setCurrentValue(5.0);
        Pick(dialog, "CLEE");
        dialog.findViewById(R.id.ui_ok).performClick();
        assertEquals("Priority does not fit range. Min: 1.0. Max: 3.0.", ShadowToast.getTextOfLatestToast());
        priority.setCurrentValue(1.0);
        dialog.findViewById(R.id.ui_ok).performClick();

        TestSession.WaitFor(() -> "1 inspection(s) scheduled.".equals(ShadowToast.getTextOfLatestToast()));
        // The tool's answer opens a new view; Next passes over other activities started before it.
        ViewActivity made = TestSession.Next(view, ViewActivity.class);
        TestSession.WaitFor(() -> "Count: 1 of 13".equals(RecordListJobsTest.CountText(made)));
        // The store holds 12 records in this table before the tool runs, as the required-input
        // test asserts, so the new work order is record 13, and 13 is the child id expected below.
        Map<String, Object> workOrder = RecordStore.of(_server).record(48, 13);
        // GregorianCalendar months count from zero, so the month 2 set above is stored with the
        // month written as 03.
        assertTrue(String.valueOf(workOrder.get("StartDate")).startsWith("2025-03-04"));
        assertEquals("Inspect hydrant", workOrder.get("Description"));
        assertEquals("CLEE", workOrder.get("AssignedTo"));
        // The store keeps the priority as an integer, so it is compared with 1 and not 1.0.
        assertEquals(1, workOrder.get("Priority"));
        assertEquals("[13]", RecordStore.of(_server).childIds(38, 3, 48).toString());
    }

    @Test
    public void aRequiredInputLeftEmptyIsRefusedUntilGiven() throws Exception {
        ViewActivity view = RecordListJobsTest.OpenModule(_server, "Hydr");
        Run(SelectedTools(view, 2), "Schedule Inspection");
        Dialog dialog = InputDialog();
        Pick(dialog, "JDOE");

        dialog.findViewById(R.id.ui_ok).performClick();

        // The refusal is synchronous: the toast is read right after the click without a wait, the
        // dialog stays open and the store still has its 12 records.
        assertEquals("Start Date is required", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(12, RecordStore.of(_server).records(48).size());
        ((DateInput) dialog.findViewById(R.id.ui_main_container).findViewWithTag("StartDate")).setCurrentValue(new GregorianCalendar(2025, 2, 4).getTime());
        // Setting the start date is enough for OK to be enabled again; the second click makes the
        // work order, seen as the store growing to 13.
        assertTrue(dialog.findViewById(R.id.ui_ok).isEnabled());
        dialog.findViewById(R.id.ui_ok).performClick();
        TestSession.WaitFor(() -> RecordStore.of(_server).records(48).size() == 13);
    }

    @Test
    public void aToolWithoutSelectionWorksOnTheViewAndOpensTheFormItMade() throws Exception {
        ViewActivity view = RecordListJobsTest.OpenModule(_server, "Hydr");
        // Without a selection the panel is opened from the options menu and lists the tools for
        // the whole view.
        view.onOptionsItemSelected(new RoboMenuItem(R.id.menu_views_toolkits));
        ListView tools = Tools(view, R.id.toolkits_fragment);
        TestSession.WaitFor(() -> tools.getAdapter() != null);
        assertEquals("Repair: Plan Poor Hydrant Repairs", Panel(tools));

        Run(tools, "Plan Poor Hydrant Repairs");
        AlertDialog first = Asked(null);
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog second = Asked(first);
        // No rows were checked, yet the server's answer affects 6 records, matching the 6 in the
        // description of the form the tool makes.
        assertEquals("This tool will affect 6 records.  Are you sure you want to run the Plan Poor Hydrant Repairs tool?", shadowOf(second).getMessage().toString());
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The form this tool's answer opens is the record it made, so its Description shows the
        // new work order's text.
        FormActivity form = RecordFormJobsTest.Loaded(TestSession.Next(view, FormActivity.class));
        assertEquals("Repair 6 poor hydrants", RecordFormJobsTest.TextOf(form, "Description").getText().toString());
        assertEquals("[13]", RecordStore.of(_server).childIds(38, 4, 48).toString());
    }

    @Test
    public void aFormRunsAToolOnItsRecordAndShowsTheChange() throws Exception {
        ViewActivity view = RecordListJobsTest.OpenModule(_server, "Hydr");
        FormActivity form = RecordFormJobsTest.OpenRow(view, 0);
        // A form has its own panel fragment; its adapter is awaited before the menu opens it, so
        // its tools can be read at once.
        ListView tools = Tools(form, R.id.form_toolkits_fragment);
        TestSession.WaitFor(() -> tools.getAdapter() != null);

        form.onOptionsItemSelected(new RoboMenuItem(R.id.toolkits));
        assertEquals("Inspection: Schedule Inspection, Set Condition, Status: Mark Out Of Service", Panel(tools));
        Run(tools, "Set Condition");
        // Set Condition asks through a pick list in a dialog instead of the two confirmations; the
        // row whose second cell reads POOR is tapped.
        TestSession.WaitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.picklist_list) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (TableRow row : LookupJobsTest.All(dialog.findViewById(R.id.picklist_list), TableRow.class, new ArrayList<>()))
            if (row.getChildCount() > 1 && "POOR".equals(((TextView) row.getChildAt(1)).getText().toString()))
                row.performClick();
        dialog.findViewById(R.id.ui_ok).performClick();

        // The form shows the new interval of 3 once it reloads after the tool; by then the
        // Condition is checked both on screen and in the store.
        TestSession.WaitFor(() -> "3".equals(RecordFormJobsTest.TextOf(form, "InspectionIntervalMonths").getText().toString()));
        assertEquals("POOR", RecordFormJobsTest.TextOf(form, "Condition").getText().toString());
        assertEquals("POOR", RecordStore.of(_server).record(38, 1).get("Condition"));
    }

    @Test
    public void aFormWithUnsavedChangesRefusesItsToolkits() throws Exception {
        ViewActivity view = RecordListJobsTest.OpenModule(_server, "Hydr");
        FormActivity form = RecordFormJobsTest.OpenRow(view, 0);
        TestSession.WaitFor(() -> Tools(form, R.id.form_toolkits_fragment).getAdapter() != null);
        // Typing a new value leaves the form with unsaved changes.
        RecordFormJobsTest.Type(form, "Manufacturer", "Other");

        form.onOptionsItemSelected(new RoboMenuItem(R.id.toolkits));

        // The refusal is read right after the menu call without a wait, and the form's panel
        // fragment stays hidden.
        assertEquals("Changes detected, please save before opening toolkits", ShadowToast.getTextOfLatestToast());
        assertFalse(form.getFragmentManager().findFragmentById(R.id.form_toolkits_fragment).isVisible());
    }
}
