/*
 * Robolectric tests that drive the lookup fields of the work order form against a backend server
 * started before each test and stopped after it. Each test opens a form through the helpers of
 * RecordListJobsTest and RecordFormJobsTest. It then opens a field's lookup by tapping its text
 * box or its ImageButton, and waits with Popup and Until for the dialog's list to fill. Next it
 * pages, sorts, filters or picks a row, and checks the texts in the field's EditTexts and
 * sometimes the record saved on the server. The static helpers find views by walking the view tree
 * recursively and are package-visible.
 */
package com.solrerix.tablet2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.solrerix.android.core.ui.LazyTreeViewItem;
import com.solrerix.core.IFunc;
import com.solrerix.rest.lookups.CodedValue;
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
import java.util.Map;

import backend.BackEndServer;
import backend.RecordStore;

/**
 * Runs under Robolectric with a fixed 1280 by 800 dp landscape configuration, so every dialog and
 * form is laid out at that one size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class LookupJobsTest {
    /**
     * A new server instance per test, set by startServer and passed to every helper that opens a
     * module or reads the record store.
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

    /** Opens the work order list and the form of the row. */
    private FormActivity OpenWorkOrder(int row) throws Exception {
        // Passes the partial module text "Work Ord" to OpenModule, then taps the given row and
        // waits for the loaded form.
        return RecordFormJobsTest.OpenRow(RecordListJobsTest.OpenModule(_server, "Work Ord"), row);
    }

    /** The lookup dialog shown after the one given, once its list has rows. */
    static AlertDialog Popup(AlertDialog before) {
        // With before null, any showing dialog qualifies, while a null latest dialog fails the
        // first test and short-circuits, so List is never called on null; a caller waiting for a
        // second dialog passes the first one as before.
        TestSession.WaitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && List(ShadowAlertDialog.getLatestAlertDialog()).getAdapter() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static ListView List(AlertDialog popup) {
        // AlertDialog.findViewById searches the dialog's window, so this returns the list only
        // once the dialog has been created and shown.
        return popup.findViewById(R.id.workflowlookup_list);
    }

    static String CodeAt(AlertDialog popup, int position) {
        // Casts the adapter's item to CodedValue, so it suits only lookups whose adapter holds
        // CodedValue items; the data-driven Inspector list holds List rows and is read
        // differently.
        return ((CodedValue) List(popup).getAdapter().getItem(position)).CodeValue;
    }

    /**
     * Waits for the code type list, then lets the fetches still under way end: the count's answer fetches
     * the page again, and a step taken meanwhile would be merged into that fetch.
     */
    static void Until(IFunc<Boolean> condition) {
        TestSession.WaitFor(condition);
        TestSession.Settle();
    }

    static void Tap(FormActivity form, String property) {
        // The first ImageButton found inside the field's input opens its lookup; if the input has
        // none, FirstOf returns null and the click throws NullPointerException.
        FirstOf(RecordFormJobsTest.Input(form, property), ImageButton.class).performClick();
    }

    static String Texts(FormActivity form, String property) {
        ArrayList<String> texts = new ArrayList<>();
        // Gathers the text of every EditText in the field in view-tree order, so a code box and a
        // description box give "MISSING | Missing", while a field with one empty box gives "".
        for (EditText e : All(RecordFormJobsTest.Input(form, property), EditText.class, new ArrayList<>()))
            texts.add(e.getText().toString());
        return String.join(" | ", texts);
    }

    static <T extends View> T FirstOf(View v, Class<T> type) {
        List<T> all = All(v, type, new ArrayList<>());
        // The search is pre-order, so a matching view is returned ahead of any matching child.
        return all.isEmpty() ? null : all.get(0);
    }

    static <T extends View> List<T> All(View v, Class<T> type, List<T> found) {
        // The view itself is added before its children, and the caller's list is the one
        // accumulator that every recursive call appends to.
        if (type.isInstance(v))
            found.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                All(((ViewGroup) v).getChildAt(i), type, found);
        return found;
    }

    @Test
    public void aCodeTypeListPagesFiltersSortsAndFillsTheField() throws Exception {
        FormActivity form = OpenWorkOrder(1);

        RecordFormJobsTest.TextOf(form, "ActivityCode").performClick();
        AlertDialog popup = Popup(null);
        TextView count = popup.findViewById(R.id.dialog_view_recordcount);
        Until(() -> "Records: 60".contentEquals(count.getText()));
        // The count label reads 60 while the first page holds 50 rows, so the last page should
        // hold 60 − 50 = 10.
        assertEquals(50, List(popup).getAdapter().getCount());
        assertEquals("MAIN-CLN", CodeAt(popup, 12));
        popup.findViewById(R.id.widget_paging_last).performClick();
        Until(() -> List(popup).getAdapter().getCount() == 10);

        ((ViewGroup) popup.findViewById(R.id.workflowlookup_sortByCode).getParent()).getChildAt(1).performClick();
        // After the tap on the second child of the sort-by-code control's parent, the list is back
        // to a full page of 50, and the code at position 12 changes from MAIN-CLN to MH-CLN,
        // showing the new order.
        Until(() -> List(popup).getAdapter().getCount() == 50 && "MH-CLN".equals(CodeAt(popup, 12)));
        ((SearchView) popup.findViewById(R.id.workflowlookup_filter)).setQuery("pump", true);
        // The query is submitted (second argument true), and both the count label and the adapter
        // must reach 6 before the row tap.
        TestSession.WaitFor(() -> "Records: 6".contentEquals(count.getText()) && List(popup).getAdapter().getCount() == 6);
        // Position 5 is the last of the six filtered rows.
        shadowOf(List(popup)).performItemClick(5);

        // For this field the code and description share one box, joined by " - ".
        assertEquals("PS-REP - Pump station repair", Texts(form, "ActivityCode"));
        form.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        TestSession.WaitFor(() -> "Save Complete".equals(ShadowToast.getTextOfLatestToast()));
        // Read straight from the server's store to prove that both the code and its description
        // were written by the save.
        Map<String, Object> saved = RecordStore.of(_server).record(48, 2);
        assertEquals("PS-REP", saved.get("ActivityCode"));
        assertEquals("Pump station repair", saved.get("Activity"));
    }

    @Test
    public void clearEmptiesACodeTypeField() throws Exception {
        FormActivity form = OpenWorkOrder(0);
        // Row 0 starts with an activity, so clearing has something to empty.
        assertEquals("HYD-FLU - Hydrant flushing", Texts(form, "ActivityCode"));

        RecordFormJobsTest.TextOf(form, "ActivityCode").performClick();
        Popup(null).findViewById(R.id.workflowlookup_clear).performClick();

        assertEquals("", Texts(form, "ActivityCode"));
    }

    @Test
    public void aWorkflowCodeListsTheCategorysCodesOrAllOfThem() throws Exception {
        FormActivity form = OpenWorkOrder(0);

        // ProblemCode's lookup opens from its button, not from its text box as ActivityCode's
        // does.
        Tap(form, "ProblemCode");
        AlertDialog popup = Popup(null);
        // Four codes belong to the category of the record in row 0.
        Until(() -> List(popup).getAdapter().getCount() == 4);
        assertEquals("DAMAGE", CodeAt(popup, 0));
        ((CheckBox) popup.findViewById(R.id.show_all_checkbox)).performClick();
        // With show-all checked, the list widens from 4 to 10 codes.
        TestSession.WaitFor(() -> List(popup).getAdapter().getCount() == 10);
        shadowOf(List(popup)).performItemClick(5);

        // This field has two boxes, code and description, so Texts joins them with " | ".
        assertEquals("MISSING | Missing", Texts(form, "ProblemCode"));
    }

    @Test
    public void aWorkflowFieldWithoutACategoryRefusesToOpen() throws Exception {
        ViewActivity view = RecordListJobsTest.OpenModule(_server, "Work Ord");
        view.onOptionsItemSelected(new RoboMenuItem(R.id.menu_views_add));
        // A new record has no category yet, which is what the refusal below needs.
        FormActivity form = RecordFormJobsTest.Loaded(TestSession.Next(view, FormActivity.class));
        // The latest dialog before the tap, possibly null, is kept so the test can prove that no
        // new dialog appeared.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();

        Tap(form, "ProblemCode");

        assertEquals("Category must be selected first", ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Picks Maintenance > Sewer Maintenance in the category tree. */
    static void PickSewerMaintenance(FormActivity form) {
        Tap(form, "CategoryCode");
        TestSession.WaitFor(() -> TreeItem("Maintenance") != null);
        // Tapping the node's ImageButton expands it, and the child node shows only some time
        // later, so the next step waits for it.
        FirstOf(TreeItem("Maintenance"), ImageButton.class).performClick();
        TestSession.WaitFor(() -> TreeItem("Sewer Maintenance") != null);
        // Tapping the node's text, not its button, picks the node as the field's value.
        TreeItem("Sewer Maintenance").findViewById(R.id.lazytree_text).performClick();
    }

    @Test
    public void aCategoryIsPickedFromTheTree() throws Exception {
        FormActivity form = OpenWorkOrder(0);

        PickSewerMaintenance(form);

        // The category field shows its code and name in two boxes.
        assertEquals("MAINT-SWR | Sewer Maintenance", Texts(form, "CategoryCode"));
    }

    @Test
    public void aNewWorkOrdersProblemListsTheCodesOfItsPickedCategory() throws Exception {
        ViewActivity view = RecordListJobsTest.OpenModule(_server, "Work Ord");
        view.onOptionsItemSelected(new RoboMenuItem(R.id.menu_views_add));
        FormActivity form = RecordFormJobsTest.Loaded(TestSession.Next(view, FormActivity.class));

        PickSewerMaintenance(form);
        Tap(form, "ProblemCode");

        AlertDialog popup = Popup(null);
        // Sewer Maintenance has three problem codes, against the four of row 0's category.
        Until(() -> List(popup).getAdapter().getCount() == 3);
        assertEquals("BLOCK", CodeAt(popup, 0));
    }

    /**
     * Polled by WaitFor: it returns null while there is no dialog or no tree item whose text
     * matches exactly.
     */
    static LazyTreeViewItem<?, ?> TreeItem(String text) {
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        if (popup == null)
            return null;
        // The raw ArrayList type is needed because LazyTreeViewItem.class cannot carry the item's
        // type arguments.
        for (LazyTreeViewItem<?, ?> item : All(popup.findViewById(R.id.treeview), LazyTreeViewItem.class, new ArrayList<LazyTreeViewItem>()))
            if (text.equals(item.getText()))
                return item;
        return null;
    }

    @Test
    public void aStreetIsPickedFromTheFilteredList() throws Exception {
        FormActivity form = OpenWorkOrder(0);

        Tap(form, "Street");
        AlertDialog popup = Popup(null);
        // This is asserted with no further wait; it relies on Popup having waited until the list
        // had an adapter.
        assertEquals(5, List(popup).getAdapter().getCount());
        ((SearchView) popup.findViewById(R.id.workflowlookup_filter)).setQuery("cedar", false);
        // setQuery without submitting still filters, down to the one row "Cedar".
        TestSession.WaitFor(() -> List(popup).getAdapter().getCount() == 1);
        shadowOf(List(popup)).performItemClick(0);

        assertEquals("Cedar", Texts(form, "Street"));
    }

    @Test
    public void aDataDrivenLookupFiltersSortsAndFillsTheFieldAndItsDisplay() throws Exception {
        FormActivity form = OpenWorkOrder(1);

        Tap(form, "Inspector");
        AlertDialog popup = Popup(null);
        TestSession.WaitFor(() -> List(popup).getAdapter().getCount() == 8);
        // Row 0's view is built straight from the adapter so its header label, tagged "1Header",
        // can be read without laying out the list.
        View row = List(popup).getAdapter().getView(0, null, List(popup));
        assertEquals("Name: ", ((TextView) row.findViewWithTag("1Header")).getText().toString());
        ((SearchView) popup.findViewById(R.id.workflowlookup_filter)).setQuery("north", false);
        TestSession.WaitFor(() -> List(popup).getAdapter().getCount() == 3);
        // The sort dialog becomes the latest dialog, so the next line reads it rather than the
        // lookup.
        popup.findViewById(R.id.workflowlookup_sort).performClick();
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf((ListView) sort.findViewById(R.id.sort_list)).performItemClick(1);
        sort.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Each row of this adapter is a List of column values with the code in column 0, so JDOE
        // coming first shows the chosen sort took effect.
        TestSession.WaitFor(() -> "JDOE".equals(((List<?>) List(popup).getAdapter().getItem(0)).get(0)));
        shadowOf(List(popup)).performItemClick(0);

        // The field's display name may fill after the tap, hence the wait instead of an assert.
        TestSession.WaitFor(() -> "JDOE | Jane Doe".equals(Texts(form, "Inspector")));
    }

    @Test
    public void aTypedLookupValueIsCheckedOnTheServer() throws Exception {
        FormActivity form = OpenWorkOrder(1);

        RecordFormJobsTest.Type(form, "Inspector", "Fay Nguyen");
        // Once focus leaves, the typed name is resolved to the inspector's code and name.
        TestSession.WaitFor(() -> "FNGUYEN | Fay Nguyen".equals(Texts(form, "Inspector")));

        RecordFormJobsTest.Type(form, "Inspector", "nobody");
        // An unknown value is reported by a toast after the server check, not at once.
        TestSession.WaitFor(() -> "'nobody' is an invalid value for Inspector.".equals(ShadowToast.getTextOfLatestToast()));
        form.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        // The save is refused at once, with no wait, while the field holds the invalid value.
        assertEquals("Invalid Value for Inspector", ShadowToast.getTextOfLatestToast());
        // The stored Inspector is not FNGUYEN, so the value resolved earlier was not saved either.
        assertFalse("FNGUYEN".equals(RecordStore.of(_server).record(48, 2).get("Inspector")));
    }

    @Test
    public void eachDataDrivenLookupFieldShowsItsOwnValue() throws Exception {
        FormActivity form = OpenWorkOrder(0);

        // AssignedTo shows only its code while Inspector shows code and name, and both are checked
        // in one wait so that each field is seen holding its own value.
        TestSession.WaitFor(() -> "BSMITH".equals(Texts(form, "AssignedTo")) && "DKIM | Dana Kim".equals(Texts(form, "Inspector")));
    }
}
