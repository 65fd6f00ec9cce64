/*
 * Tests signature capture and record reports, reached from a hydrant list's selection and from a
 * form. SelectFirstAndPick and OpenReports check rows and call the view's action item handler
 * directly, with no action mode. The signature tests draw on the SignatureCanvas found inside the
 * dialog, then press its accept, clear or cancel button and check what the backend's DocumentStore
 * holds. The report tests check the PDF served through the file provider and the email request
 * sent to the backend.
 */
package com.solrerix.tablet2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solrerix.tablet2.ui.modules.FormActivity;
import com.solrerix.tablet2.ui.modules.SignatureCanvas;
import com.solrerix.tablet2.ui.modules.ViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import backend.BackEndServer;
import backend.DocumentStore;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class SignatureAndReportJobsTest {
    private BackEndServer _server;

    @Before
    public void startServer() throws Exception {
        // Each test starts its own server, so no signature or email is there before the test adds
        // it.
        _server = BackEndServer.start(0);
    }

    @After
    public void stopServer() {
        TestSession.Stop(_server);
    }

    /**
     * Opens the hydrants, selects the first row (HYD-0001) and picks the selection menu's item.
     */
    static ViewActivity SelectFirstAndPick(BackEndServer server, int menuItem) throws Exception {
        ViewActivity view = RecordListJobsTest.OpenModule(server, "Hydr");
        RecordListJobsTest.Rows(view).setItemChecked(0, true);
        // The action item handler is called with a null mode, since it is only reached directly
        // here.
        view.onActionItemClicked(null, new RoboMenuItem(menuItem));
        return view;
    }

    /**
     * Opens the signatures of HYD-0001 and waits for its two rows.
     */
    static ListView OpenSignatures(BackEndServer server) throws Exception {
        SelectFirstAndPick(server, R.id.menu_views_select_signature);
        ListView signatures = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.signatures_listview);
        // The adapter alone is not enough, because the rows are counted as child views and need
        // both rows laid out.
        TestSession.WaitFor(() -> signatures.getAdapter() != null && signatures.getChildCount() == 2);
        return signatures;
    }

    /**
     * Taps the first signature's capture button and returns the drawing pad it opens.
     */
    public static SignatureCanvas OpenPad(ListView signatures) {
        // The capture button of the first row opens a dialog holding the pad.
        signatures.getChildAt(0).findViewById(R.id.signature_capture_button).performClick();
        // The pad is found by searching the latest dialog's whole view tree.
        return Find((ViewGroup) ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), SignatureCanvas.class);
    }

    static <T extends View> T Find(ViewGroup group, Class<T> type) {
        // Searches depth first in child order, returns the first view of the type, and returns
        // null when there is none.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child))
                return type.cast(child);
            if (child instanceof ViewGroup) {
                T found = Find((ViewGroup) child, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    public static void Draw(SignatureCanvas pad) {
        // One stroke: down at (40,60), a move to (200,120) 20 ms later and up at (320,80) at 40
        // ms, so the pad has something drawn on it.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 200, 120, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 320, 80, 0));
    }

    @Test
    public void aDrawnSignatureIsAcceptedUploadedAndListedAsCollected() throws Exception {
        ListView signatures = OpenSignatures(_server);
        SignatureCanvas pad = OpenPad(signatures);
        AlertDialog canvas = ShadowAlertDialog.getLatestAlertDialog();
        Draw(pad);

        canvas.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper for 3 seconds lets delayed work run before the accept dialog is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AlertDialog accept = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Accept Signature", shadowOf(accept).getMessage().toString());
        // Accepting this second dialog is what uploads the signature.
        accept.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TestSession.WaitFor(() -> !canvas.isShowing());
        DocumentStore.Collected stored = DocumentStore.of(_server).signature(38, 1, 1);
        // The stored bytes start with 0x89 and "PNG", the signature that every PNG file begins
        // with.
        assertEquals((byte) 0x89, stored.Png[0]);
        assertEquals("PNG", new String(stored.Png, 1, 3));
        // The row shows the collection value once the list has been rebuilt with both rows.
        TestSession.WaitFor(() -> signatures.getChildCount() == 2
                && signatures.getChildAt(0).findViewById(R.id.signature_value).getVisibility() == View.VISIBLE);
        // The row's text is the stored date and time joined by " - ".
        assertEquals(stored.CollectionDate + " - " + stored.CollectionTime,
                ((TextView) signatures.getChildAt(0).findViewById(R.id.signature_value)).getText().toString());
    }

    @Test
    public void clearEmptiesThePadSoAcceptingAsksForASignature() throws Exception {
        SignatureCanvas pad = OpenPad(OpenSignatures(_server));
        AlertDialog canvas = ShadowAlertDialog.getLatestAlertDialog();
        Draw(pad);

        // The neutral button clears the drawn stroke before accept is pressed.
        canvas.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        canvas.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // An empty pad gets this message instead of an upload.
        assertEquals("Signature is Required.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The pad stays open so a signature can still be drawn.
        assertTrue(canvas.isShowing());
        assertNull(DocumentStore.of(_server).signature(38, 1, 1));
    }

    @Test
    public void cancelClosesThePadWithoutUploading() throws Exception {
        ListView signatures = OpenSignatures(_server);
        SignatureCanvas pad = OpenPad(signatures);
        AlertDialog canvas = ShadowAlertDialog.getLatestAlertDialog();
        Draw(pad);

        canvas.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Settle lets the queued work after the click finish before the dialog is checked.
        TestSession.Settle();

        assertFalse(canvas.isShowing());
        assertNull(DocumentStore.of(_server).signature(38, 1, 1));
        // The first row still offers capture, since nothing was collected.
        assertEquals(View.VISIBLE, signatures.getChildAt(0).findViewById(R.id.signature_capture_button).getVisibility());
    }

    /**
     * Grants storage, selects HYD-0001 and HYD-0002, opens their reports and waits for the mobile ones.
     */
    static ListView OpenReports(BackEndServer server) throws Exception {
        // Grants storage writes to the whole application before the reports are opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ViewActivity view = RecordListJobsTest.OpenModule(server, "Hydr");
        // Rows 0 and 1 are HYD-0001 and HYD-0002, sent as record ids 1 and 2.
        RecordListJobsTest.Rows(view).setItemChecked(0, true);
        RecordListJobsTest.Rows(view).setItemChecked(1, true);
        view.onActionItemClicked(null, new RoboMenuItem(R.id.menu_views_view_reports));
        ListView reports = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.reports_listview);
        // The test waits for two report rows to be laid out.
        TestSession.WaitFor(() -> reports.getAdapter() != null && reports.getChildCount() == 2);
        return reports;
    }

    @Test
    public void viewDownloadsTheReportPdfAndOffersItThroughTheFileProvider() throws Exception {
        ListView reports = OpenReports(_server);
        // The list's context is the view activity, which records the activities it starts.
        ViewActivity view = (ViewActivity) reports.getContext();
        assertEquals("Hydrant Inspection", ((TextView) reports.getChildAt(0).findViewById(R.id.report_label)).getText().toString());

        reports.getChildAt(0).findViewById(R.id.report_view_button).performClick();

        Intent[] started = new Intent[1];
        // Polls until an activity has been started, keeping the intent it finds.
        TestSession.WaitFor(() -> (started[0] = shadowOf(view).getNextStartedActivity()) != null);
        // The started intent carries the real view intent in EXTRA_INTENT, as a chooser intent
        // does.
        Intent viewPdf = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, viewPdf.getAction());
        assertEquals("application/pdf", viewPdf.getType());
        assertEquals("com.solrerix.tablet2.fileprovider", viewPdf.getData().getAuthority());
        // Left open: closing a provider's stream needs java.io opened to Robolectric on Java 17.
        InputStream in = view.getContentResolver().openInputStream(viewPdf.getData());
        // ISO-8859-1 maps every byte to one character, so the PDF's binary parts can be read
        // without decoding errors.
        String pdf = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-"));
        // A page count of 2, one page for each selected hydrant.
        assertTrue(pdf.contains("/Count 2"));
        // The record's fields appear in the PDF as text strings.
        assertTrue(pdf.contains("(HydrantId: HYD-0001)") && pdf.contains("(Street: 140 Cedar Ln)"));
    }

    static AlertDialog OpenEmail(ListView reports) {
        reports.getChildAt(0).findViewById(R.id.report_email_button).performClick();
        AlertDialog email = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog is for the first report, Hydrant Inspection.
        assertEquals("Hydrant Inspection", ((TextView) email.findViewById(R.id.identify_header)).getText().toString());
        return email;
    }

    @Test
    public void emailAsksRecipientsAndSubjectAndSends() throws Exception {
        AlertDialog email = OpenEmail(OpenReports(_server));
        ((EditText) email.findViewById(R.id.email_list_text)).setText("crew@example.com; chief@example.com");
        ((EditText) email.findViewById(R.id.subject_text)).setText("Hydrants checked today");

        email.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TestSession.WaitFor(() -> !email.isShowing());
        assertEquals("The email has been queued.", ShadowToast.getTextOfLatestToast());
        DocumentStore.EmailRequest sent = DocumentStore.of(_server).emails().get(0);
        // The recipients typed as one semicolon-separated line arrive as a list of two addresses.
        assertEquals(Arrays.asList("crew@example.com", "chief@example.com"), sent.Recipients);
        assertEquals("Hydrants checked today", sent.Subject);
        assertEquals("Hydrant Inspection", sent.ReportName);
        // The request carries the ids of the two selected records, 1 and 2.
        assertEquals(Arrays.asList(1, 2), sent.RecordIds);
    }

    @Test
    public void anEmailWithNoRecipientIsRefused() throws Exception {
        AlertDialog email = OpenEmail(OpenReports(_server));
        ((EditText) email.findViewById(R.id.subject_text)).setText("Hydrants checked today");

        email.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The dialog closes even though the email is refused.
        TestSession.WaitFor(() -> !email.isShowing());
        assertEquals("At least one email address is required.", ShadowToast.getTextOfLatestToast());
        // No email reaches the backend.
        assertTrue(DocumentStore.of(_server).emails().isEmpty());
    }

    @Test
    public void theFormsSignatureAndReportsItemsOpenTheRecordsLists() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FormActivity form = DocumentJobsTest.OpenForm(_server, R.id.signature);

        shadowOf(form).clickMenuItem(R.id.signature);
        ListView signatures = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.signatures_listview);
        TestSession.WaitFor(() -> signatures.getAdapter() != null && signatures.getAdapter().getCount() == 2);
        // The signatures dialog is dismissed first, so the reports dialog is the latest one
        // afterwards.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        shadowOf(form).clickMenuItem(R.id.reports);
        ListView reports = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.reports_listview);
        // Each list is checked only for its two entries, through its adapter count.
        TestSession.WaitFor(() -> reports.getAdapter() != null && reports.getAdapter().getCount() == 2);
    }
}
