/*
 * Robolectric tests that open, edit, add, delete and leave record forms, each test against its own
 * backend server. OpenRow and Loaded tap a list row and wait until the form has its Street input
 * and a title other than "Loading...". Input finds a field by its FormFieldDetail.PropertyName
 * among the field container's direct children, and Type edits it the way a user does, so the
 * form's focus-leave handling runs. Results of finished screens are handed to their openers by
 * hand through Return or receiveResult before a list is checked, and saved values are read back
 * from the server's RecordStore.
 */
package com.solrerix.tablet2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrerix.android.core.ui.CookieTrailView;
import com.solrerix.rest.core.ModuleBusinessObject;
import com.solrerix.tablet2.ui.modules.FormActivity;
import com.solrerix.tablet2.ui.modules.ViewActivity;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.tablet2.ui.modules.input.BoundCategoryInput;
import com.solrerix.tablet2.ui.modules.input.BoundCodeTypeInput;
import com.solrerix.tablet2.ui.modules.input.BoundDateInput;
import com.solrerix.tablet2.ui.modules.input.BoundDoubleInput;
import com.solrerix.tablet2.ui.modules.input.BoundInputBase;
import com.solrerix.tablet2.ui.modules.input.BoundLookup;
import com.solrerix.tablet2.ui.modules.input.BoundStreetInput;
import com.solrerix.tablet2.ui.modules.input.BoundTimeInput;
import com.solrerix.tablet2.ui.modules.input.LabelComponent;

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
import java.util.Map;

import backend.BackEndServer;
import backend.RecordStore;

/**
 * Same fixed 1280 by 800 dp landscape configuration as the other screen tests, so field positions
 * and margins are measured at one size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class RecordFormJobsTest {
    /**
     * Started before and stopped after each test.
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

    /** Taps the row and waits for the form's fields and record. */
    static FormActivity OpenRow(ViewActivity view, int position) {
        shadowOf(RecordListJobsTest.Rows(view)).performItemClick(position);
        // Next gives the form started by the tap, and Loaded waits for it to fill.
        return Loaded(TestSession.Next(view, FormActivity.class));
    }

    public static FormActivity Loaded(FormActivity form) {
        // The wait needs both the Street input, present on both the Hydrants and Work Orders forms
        // used here, and a title no longer reading "Loading...".
        TestSession.WaitFor(() -> Input(form, "Street") != null && !"Loading...".contentEquals(form.getTitle()));
        return form;
    }

    static BoundInputBase<?> Input(FormActivity form, String property) {
        // Only the container's direct children are searched, labels are skipped because they are
        // not BoundInputBase, and a missing property gives null, which Loaded polls on.
        ViewGroup fields = form.findViewById(R.id.fieldcontainer);
        for (int i = 0; i < fields.getChildCount(); i++)
            if (fields.getChildAt(i) instanceof BoundInputBase && property.equals(((BoundInputBase<?>) fields.getChildAt(i)).FormFieldDetail.PropertyName))
                return (BoundInputBase<?>) fields.getChildAt(i);
        return null;
    }

    static EditText TextOf(FormActivity form, String property) {
        // FirstEditText(null) returns null because null is no instance of either type, so a
        // missing field gives null here rather than an exception.
        return FirstEditText(Input(form, property));
    }

    private static EditText FirstEditText(View v) {
        // Depth-first: the first EditText met in child order is returned.
        if (v instanceof EditText)
            return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText found = FirstEditText(((ViewGroup) v).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Types into the field as a user does: focus, text, focus leaves. */
    public static void Type(FormActivity form, String property, String text) {
        EditText edit = TextOf(form, property);
        // Focus is taken before and dropped after the text is set, so handlers that act when focus
        // leaves run as they would for a user, such as the server check of a typed lookup value.
        edit.requestFocus();
        edit.setText(text);
        edit.clearFocus();
    }

    static ArrayList<String> ChildButtons(FormActivity form) {
        LinearLayout bar = form.findViewById(R.id.buttonbar);
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++)
            labels.add(((TextView) bar.getChildAt(i)).getText().toString().replace('\u00a0', ' ').trim());
        return labels;
    }

    /** Taps the crumb with this text in the trail. */
    static void ClickCrumb(CookieTrailView trail, String text) {
        // The trail's first child holds the crumbs as TextViews, and every crumb with matching
        // text is clicked, not only the first.
        ViewGroup crumbs = (ViewGroup) trail.getChildAt(0);
        for (int i = 0; i < crumbs.getChildCount(); i++)
            if (text.equals(((TextView) crumbs.getChildAt(i)).getText().toString()))
                crumbs.getChildAt(i).performClick();
    }

    /** Presses and releases the Back key. */
    static void Back(android.app.Activity activity) {
        // A full press: down and then up, as a real key delivers both.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Hands the finished form's result to the screen that started it, as the system does. */
    static void Return(FormActivity form, android.app.Activity opener) {
        // The form must already be finishing; its result code and intent go to the opener through
        // Robolectric's receiveResult, keyed by the form's own starting intent.
        assertTrue(form.isFinishing());
        shadowOf(opener).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    static String RowValue(ViewActivity view, int position, String property) {
        // Each adapter item is a ModuleBusinessObject, so a row's value is read by property name
        // and not from its view.
        return ((ModuleBusinessObject) RecordListJobsTest.Rows(view).getAdapter().getItem(position)).getPropertyValue(property);
    }

    @Test
    public void aRowOpensItsFormWithFieldsAndChildLists() throws Exception {
        ViewActivity view = RecordListJobsTest.OpenModule(_server, "Hydr");
        FormActivity form = OpenRow(view, 1);

        assertEquals("HYD-0002", form.getTitle().toString());
        assertEquals("140 Cedar Ln", TextOf(form, "Street").getText().toString());
        // The child buttons arrive after the form is loaded, so the test waits for both before
        // checking their labels.
        TestSession.WaitFor(() -> ChildButtons(form).size() == 2);
        // Each button shows its child list's name with a record count.
        assertEquals("[Work Orders (1), Requests (1)]", ChildButtons(form).toString());

        ((LinearLayout) form.findViewById(R.id.buttonbar)).getChildAt(0).performClick();
        // The first button opens that child list as a new ViewActivity.
        ViewActivity children = TestSession.Next(form, ViewActivity.class);
        TestSession.WaitFor(() -> "Count: 1 of 1".equals(RecordListJobsTest.CountText(children)));
        assertEquals("Work Orders", children.getTitle().toString());
    }

    /** The texts shown inside the view, in order. */
    static String Shown(View v) {
        // A TextView's own text is taken whole with no descent, and since EditText is a TextView,
        // inputs yield their values.
        if (v instanceof TextView)
            return ((TextView) v).getText().toString();
        StringBuilder texts = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = Shown(((ViewGroup) v).getChildAt(i));
                // Empty texts are skipped, so no doubled separators appear; a category input gives
                // "Category|MAINT-HYD|Hydrant Maintenance".
                if (!t.isEmpty())
                    texts.append(texts.length() > 0 ? "|" : "").append(t);
            }
        return texts.toString();
    }

    @Test
    public void theFormLaysOutEachKindOfInputAtItsPositionBoundToTheRecord() throws Exception {
        ViewActivity view = RecordListJobsTest.OpenModule(_server, "Work Ord");
        FormActivity form = OpenRow(view, 0);

        ViewGroup fields = form.findViewById(R.id.fieldcontainer);
        // Child 9 of the container is a plain label, which Input would never return.
        assertEquals("Location", Shown(fields.getChildAt(9)));
        assertTrue(fields.getChildAt(9) instanceof LabelComponent);
        assertTrue(Input(form, "CategoryCode") instanceof BoundCategoryInput);
        assertEquals("Category|MAINT-HYD|Hydrant Maintenance", Shown(Input(form, "CategoryCode")));
        assertTrue(Input(form, "ActivityCode") instanceof BoundCodeTypeInput);
        assertEquals("Activity|HYD-FLU - Hydrant flushing", Shown(Input(form, "ActivityCode")));
        assertTrue(Input(form, "StartTime") instanceof BoundTimeInput);
        assertEquals("Start Time|8:00 AM", Shown(Input(form, "StartTime")));
        assertTrue(Input(form, "StartDate") instanceof BoundDateInput);
        assertEquals("Start Date|02/04/2024", Shown(Input(form, "StartDate")));
        assertTrue(Input(form, "AssignedTo") instanceof BoundLookup);
        assertTrue(Input(form, "Street") instanceof BoundStreetInput);
        assertEquals("Address|120 N Oak Ave", Shown(Input(form, "Street")));
        assertTrue(Input(form, "Priority") instanceof BoundDoubleInput);
        // The Comments box is a multi-line field allowing six lines.
        assertEquals(6, TextOf(form, "Comments").getMaxLines());
        RelativeLayout.LayoutParams priority = (RelativeLayout.LayoutParams) Input(form, "Priority").getLayoutParams();
        // The expected margins are scaled positions: 430 × 1.25 = 537.5 dp left and 10 × 1.6 = 16
        // dp top, each converted to pixels by GetPixelsFromDPI.
        assertEquals(AndroidHelperMethods.GetPixelsFromDPI(form, 430 * 1.25f), priority.leftMargin);
        assertEquals(AndroidHelperMethods.GetPixelsFromDPI(form, 10 * 1.6f), priority.topMargin);
    }

    @Test
    public void aValidEditIsSavedAndTheListShowsIt() throws Exception {
        ViewActivity view = RecordListJobsTest.OpenModule(_server, "Hydr");
        FormActivity form = OpenRow(view, 1);

        Type(form, "Street", "1 Lakeview Dr E");
        form.onOptionsItemSelected(new RoboMenuItem(R.id.save));

        TestSession.WaitFor(() -> ShadowToast.showedToast("Save Complete"));
        // The new Street is read back from the server's store, not from the form.
        assertEquals("1 Lakeview Dr E", RecordStore.of(_server).record(38, 2).get("Street"));
        // Back after a save leaves nothing unsaved, so the form finishes without asking, and its
        // result is handed to the list, whose row 1 then shows the new street.
        Back(form);
        Return(form, view);
        TestSession.WaitFor(() -> "1 Lakeview Dr E".equals(RowValue(view, 1, "Street")));
    }

    @Test
    public void addOpensABlankFormAndSavingAddsTheRecord() throws Exception {
        ViewActivity view = RecordListJobsTest.OpenModule(_server, "Hydr");

        view.onOptionsItemSelected(new RoboMenuItem(R.id.menu_views_add));
        FormActivity form = Loaded(TestSession.Next(view, FormActivity.class));
        // A new record's title names the action and the module.
        assertEquals("Add - Hydrants", form.getTitle().toString());
        Type(form, "HydrantId", "HYD-0037");
        Type(form, "Street", "900 Main St");
        Type(form, "Condition", "FAIR");
        form.onOptionsItemSelected(new RoboMenuItem(R.id.save));

        TestSession.WaitFor(() -> ShadowToast.showedToast("Save Complete"));
        Map<String, Object> added = RecordStore.of(_server).record(38, 37);
        assertEquals("900 Main St", added.get("Street"));
        // InspectionIntervalMonths was never typed, yet the stored record holds 6, so the value
        // comes from somewhere other than the typed fields.
        assertEquals(6, added.get("InspectionIntervalMonths"));
        Back(form);
        Return(form, view);
        // The list's count shows 37 once the form's result reaches it.
        TestSession.WaitFor(() -> "Count: 37 of 37".equals(RecordListJobsTest.CountText(view)));
    }

    @Test
    public void deleteAsksThenDeletesOnTheServer() throws Exception {
        ViewActivity view = RecordListJobsTest.OpenModule(_server, "Work Ord");
        FormActivity form = OpenRow(view, 0);

        form.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        // The positive button of the confirm dialog accepts the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        TestSession.WaitFor(form::isFinishing);
        // The deleted record is gone from the server's store.
        assertNull(RecordStore.of(_server).record(48, 1));
        Return(form, view);
        // With the first work order gone, WO-2024-0002 moves to row 0 and the count falls to 11.
        TestSession.WaitFor(() -> "WO-2024-0002".equals(RowValue(view, 0, "WorkOrderNumber"))
                && "Count: 11 of 11".equals(RecordListJobsTest.CountText(view)));
    }

    @Test
    public void leavingWithUnsavedChangesAsksFirst() throws Exception {
        ViewActivity view = RecordListJobsTest.OpenModule(_server, "Hydr");
        FormActivity form = OpenRow(view, 0);
        // Changing a field leaves the form with unsaved changes, which makes leaving ask first.
        Type(form, "Manufacturer", "Other");

        Back(form);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The negative answer keeps the form open.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSession.WaitFor(() -> !ask.isShowing());
        assertFalse(form.isFinishing());

        // Home asks the same question, and the positive answer leaves without saving, so the store
        // keeps "Northern Iron".
        form.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSession.WaitFor(form::isFinishing);
        assertEquals("Northern Iron", RecordStore.of(_server).record(38, 1).get("Manufacturer"));
    }

    @Test
    public void aFieldThatAffectsOthersHasTheServerRecomputeThem() throws Exception {
        ViewActivity view = RecordListJobsTest.OpenModule(_server, "Hydr");
        FormActivity form = OpenRow(view, 0);
        // The starting interval of 12 is checked before any edit, so the later 3 is known to come
        // from the change.
        assertEquals("12", TextOf(form, "InspectionIntervalMonths").getText().toString());
        // The form asks the server only once it has its save link, which comes after the fields.
        TestSession.WaitFor(() -> form.ViewModel.getActionLinks() != null);

        Type(form, "Condition", "POOR");

        // The recomputed 3 appears in the form while the store still holds GOOD, so recomputing
        // did not save the record.
        TestSession.WaitFor(() -> "3".equals(TextOf(form, "InspectionIntervalMonths").getText().toString()));
        assertEquals("GOOD", RecordStore.of(_server).record(38, 1).get("Condition"));
    }

    @Test
    public void aRequiredFieldLeftEmptyIsRefusedAndNothingIsSent() throws Exception {
        ViewActivity view = RecordListJobsTest.OpenModule(_server, "Hydr");
        FormActivity form = OpenRow(view, 0);
        // The record's modification stamp is kept to prove below that nothing was written.
        Object stamp = RecordStore.of(_server).record(38, 1).get("LastModifiedTime");

        Type(form, "HydrantId", "");
        form.onOptionsItemSelected(new RoboMenuItem(R.id.save));

        // The refusal is checked right after the save with no wait, and the view model must not be
        // left busy.
        assertTrue(ShadowToast.showedToast("Hydrant is required"));
        assertFalse(form.ViewModel.getIsBusy());
        assertEquals("HYD-0001", RecordStore.of(_server).record(38, 1).get("HydrantId"));
        // Both the field and the stamp are unchanged in the store.
        assertEquals(stamp, RecordStore.of(_server).record(38, 1).get("LastModifiedTime"));
    }

    @Test
    public void aSaveConflictIsAnsweredAndTheSaveGoesThrough() throws Exception {
        ViewActivity view = RecordListJobsTest.OpenModule(_server, "Hydr");
        FormActivity form = OpenRow(view, 2);
        // Another user changes a different field on the server after the form has loaded, which
        // makes the save meet a conflict.
        RecordStore.of(_server).change(38, 3, "Comments", "Cap replaced", "BSMITH");

        Type(form, "Street", "5 Main St");
        form.onOptionsItemSelected(new RoboMenuItem(R.id.save));

        TestSession.WaitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.conflicts_listview) != null);
        AlertDialog conflict = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("HYD-0003 was changed by BSMITH after you opened it.", ((TextView) conflict.findViewById(R.id.conflicts_text)).getText().toString());
        // While the conflict dialog is open, the store still holds the old Street.
        assertEquals("160 Lakeview Dr E", RecordStore.of(_server).record(38, 3).get("Street"));
        // Picking the first entry in the conflict list answers the conflict and lets the save go
        // on.
        shadowOf((ListView) conflict.findViewById(R.id.conflicts_listview)).performItemClick(0);

        TestSession.WaitFor(() -> ShadowToast.showedToast("Save Complete"));
        Map<String, Object> saved = RecordStore.of(_server).record(38, 3);
        // After the save, the store holds both this form's Street and the other user's Comments.
        assertEquals("5 Main St", saved.get("Street"));
        assertEquals("Cap replaced", saved.get("Comments"));
    }

    @Test
    public void theBreadcrumbTrailReturnsToAnEarlierScreen() throws Exception {
        ViewActivity view = RecordListJobsTest.OpenModule(_server, "Hydr");
        FormActivity form = OpenRow(view, 1);
        TestSession.WaitFor(() -> ChildButtons(form).size() == 2);
        ((LinearLayout) form.findViewById(R.id.buttonbar)).getChildAt(0).performClick();
        ViewActivity children = TestSession.Next(form, ViewActivity.class);
        // A count text that is not null shows the child list has loaded before the trail is used.
        TestSession.WaitFor(() -> RecordListJobsTest.CountText(children) != null);

        CookieTrailView trail = children.findViewById(R.id.cookieTrail);
        ClickCrumb(trail, "Hydrants");

        // The Hydrants crumb finishes the child list at once.
        assertTrue(children.isFinishing());
        // Handing the child list's result to the form makes the form finish as well, so one crumb
        // unwinds two screens and stops at the Hydrants list, which stays open.
        shadowOf(form).receiveResult(children.getIntent(), shadowOf(children).getResultCode(), shadowOf(children).getResultIntent());
        assertTrue(form.isFinishing());
        Return(form, view);
        assertFalse(view.isFinishing());
    }
}
