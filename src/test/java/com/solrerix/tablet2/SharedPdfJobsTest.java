/*
 * Tests receiving a PDF that another app shares with a send intent. Share registers the bytes
 * under a fixed content URI in Robolectric's content resolver and starts IncomingIntentActivity
 * with an ACTION_SEND intent that points at that URI. The activity lists recently opened records,
 * and tapping one asks for a description and uploads the file to that record. The stored bytes are
 * then checked against the originals. With no recent records the list stays empty and the activity
 * stays open.
 */
package com.solrerix.tablet2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.solrerix.tablet2.ui.modules.IncomingIntentActivity;
import com.solrerix.tablet2.ui.modules.ViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import backend.BackEndServer;
import backend.DocumentStore;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class SharedPdfJobsTest {
    private BackEndServer _server;

    @Before
    public void startServer() throws Exception {
        // Each test starts its own server, so documents from one test do not carry over to the
        // next.
        _server = BackEndServer.start(0);
    }

    @After
    public void stopServer() {
        TestSession.Stop(_server);
    }

    /**
     * The URI only has to match what Share registers, since the resolver serves the stream from
     * that registration.
     */
    static final Uri SHARED = Uri.parse("content://com.example.mail/attachments/inspection.pdf");

    /**
     * Another app shares a PDF (Robolectric's content resolver stands in for its provider); the system
     * starts the app's receiving activity with the send intent.
     */
    static IncomingIntentActivity Share(byte[] pdf) {
        // The stream is registered before the activity is built, so the activity can read the
        // attachment while it is created.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(SHARED, new ByteArrayInputStream(pdf));
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, SHARED)
                .setClass(RuntimeEnvironment.getApplication(), IncomingIntentActivity.class);
        // setup() runs the activity through create, start and resume, so its list is built when it
        // is returned.
        return Robolectric.buildActivity(IncomingIntentActivity.class, send).setup().get();
    }

    @Test
    public void aSharedPdfIsUploadedToTheTappedRecentRecordAndTheTaskCloses() throws Exception {
        // Reading the shared stream needs the storage read permission, granted for the whole
        // application.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ViewActivity view = RecordListJobsTest.OpenModule(_server, "Hydr");
        // Opening the first hydrant's record, HYD-0001, is what makes it a recent record for the
        // share screen.
        shadowOf(RecordListJobsTest.Rows(view)).performItemClick(0);
        TestSession.Next(view);
        // A few ASCII bytes shaped like a PDF are enough, since the test only compares bytes.
        byte[] pdf = "%PDF-1.4\n% inspection sheet\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);

        IncomingIntentActivity incoming = Share(pdf);
        ListView recents = incoming.findViewById(android.R.id.list);
        assertEquals(1, recents.getAdapter().getCount());
        assertTrue(recents.getAdapter().getItem(0).toString().contains("HYD-0001"));
        shadowOf(recents).performItemClick(0);
        TestSession.WaitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_webdesc) != null);
        DocumentJobsTest.Describe("Inspection sheet");

        // Finishing the activity after the upload hands control back to the app that shared the
        // file.
        TestSession.WaitFor(incoming::isFinishing);
        // Index 2 is the third document on the first hydrant, which the test takes to be the new
        // upload.
        DocumentStore.Document stored = DocumentStore.of(_server).documents(38, 1).get(2);
        assertEquals("Inspection sheet", stored.Description);
        // The stored content must match the shared bytes exactly.
        assertArrayEquals(pdf, stored.Content);
    }

    @Test
    public void withNoRecentRecordsTheListIsEmpty() throws Exception {
        // Logging in without opening any record leaves no recent records.
        TestSession.LogIn(_server, "JDOE", "Field2024");

        IncomingIntentActivity incoming = Share(new byte[] { '%', 'P', 'D', 'F' });

        ListView recents = incoming.findViewById(android.R.id.list);
        assertEquals(0, recents.getAdapter().getCount());
        // With nothing to choose, the activity stays open instead of closing itself.
        assertFalse(incoming.isFinishing());
    }
}
