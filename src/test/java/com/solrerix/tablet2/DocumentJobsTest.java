package com.solrerix.tablet2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solrerix.tablet2.ui.modules.FormActivity;
import com.solrerix.tablet2.ui.modules.ViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackEndServer;
import backend.DocumentStore;

/**
 * Runs every test on a 1280 by 800 dp landscape configuration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class DocumentJobsTest {
    /**
     * Replaced before each test and handed to TestSession.Stop after it; the static helpers take
     * the server as a parameter instead of reading this field.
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
     * Opens the hydrants and the documents of HYD-0001 through its row's document icon; waits for the list.
     */
    static ListView OpenDocuments(BackEndServer server) throws Exception {
        // Row 0 is the record the doc comment calls HYD-0001; findViewWithTag finds the icon
        // tagged "documents" inside that row's view.
        ViewActivity view = RecordListJobsTest.OpenModule(server, "Hydr");
        RecordListJobsTest.Rows(view).getChildAt(0).findViewWithTag("documents").performClick();
        // The click shows the list inside a dialog, so the list is looked up in the latest
        // AlertDialog rather than in the activity.
        ListView documents = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.documents_listview);
        // Waiting for both the adapter and the item click listener means later item clicks and
        // Texts calls have something to act on.
        TestSession.WaitFor(() -> documents.getAdapter() != null && documents.getOnItemClickListener() != null);
        return documents;
    }

    /**
     * Reads each row's label through the adapter's items rather than the row views, so rows that
     * are not laid out still count; labels read "description - date".
     */
    static List<String> Texts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            texts.add(list.getAdapter().getItem(i).toString());
        return texts;
    }

    static List<String> Stored(BackEndServer server) {
        List<String> descriptions = new ArrayList<>();
        for (DocumentStore.Document d : DocumentStore.of(server).documents(38, 1))
            descriptions.add(d.Description);
        return descriptions;
    }

    /**
     * The one-element array lets the lambda, which can only capture effectively final locals, hand
     * back the intent it found; the list's context is the activity that owns the dialog.
     */
    static Intent NextStarted(ListView list) {
        Intent[] started = new Intent[1];
        TestSession.WaitFor(() -> (started[0] = shadowOf((ViewActivity) list.getContext()).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void theRowsDocumentIconListsTheRecordsDocumentsNewestFirst() throws Exception {
        ListView documents = OpenDocuments(_server);

        // Each label is the description, a dash, then the date.
        assertEquals(Arrays.asList("Flow test notes - 05/02/2024", "Manufacturer page - 03/11/2024"), Texts(documents));
    }

    @Test
    public void tappingAFileDownloadsItAndOpensItThroughTheFileProvider() throws Exception {
        // Granted before the list opens, so the app already holds storage write access when the
        // file is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ListView documents = OpenDocuments(_server);

        // Row 0 is the text file; row 1, used in the next test, is a web link.
        shadowOf(documents).performItemClick(0);

        Intent open = NextStarted(documents);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The URI comes from the app's own FileProvider authority, and its path keeps the file's
        // .txt ending.
        assertEquals("com.solrerix.tablet2.fileprovider", open.getData().getAuthority());
        assertTrue(open.getData().getPath().endsWith(".txt"));
        // Left open: closing a provider's stream needs java.io opened to Robolectric on Java 17.
        InputStream in = documents.getContext().getContentResolver().openInputStream(open.getData());
        // Reading back through the content resolver shows the provider maps the URI onto the
        // downloaded bytes, not just that an intent was sent.
        assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith("Flow test of HYD-0001"));
    }

    @Test
    public void tappingAWebLinkOpensTheBrowser() throws Exception {
        ListView documents = OpenDocuments(_server);

        shadowOf(documents).performItemClick(1);

        Intent open = NextStarted(documents);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The web link is opened with its URL unchanged as the intent's data.
        assertEquals("https://example.com/northern-iron/hydrants", open.getDataString());
    }

    /**
     * Long-presses the row and picks the answer (Edit is the positive button, Delete the neutral one).
     */
    static void LongPress(ListView documents, int position, int button) {
        // Calls the long-click listener directly, passing position as the id too; getChildAt
        // counts laid-out rows only, so position must be one of those.
        documents.getOnItemLongClickListener().onItemLongClick(documents, documents.getChildAt(position), position, position);
        // The long press shows a choice dialog; button is one of DialogInterface's BUTTON_
        // constants.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs the main looper's queued work, so whatever the chosen button starts has begun
        // before the caller looks.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void longPressEditsTheDescription() throws Exception {
        ListView documents = OpenDocuments(_server);

        // The positive button opens the edit dialog, which uses the same txt_webdesc field as the
        // web-link and description dialogs.
        LongPress(documents, 0, DialogInterface.BUTTON_POSITIVE);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        EditText description = edit.findViewById(R.id.txt_webdesc);
        assertEquals("Flow test notes", description.getText().toString());
        description.setText("Flow test, spring");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Checks the store first, then the list, so both the upload of the change and the refresh
        // of the label are shown; the date part is not checked.
        TestSession.WaitFor(() -> Stored(_server).contains("Flow test, spring"));
        TestSession.WaitFor(() -> Texts(documents).get(0).startsWith("Flow test, spring - "));
    }

    @Test
    public void longPressDeletesTheDocument() throws Exception {
        ListView documents = OpenDocuments(_server);

        // The neutral button deletes, and row 1 is the web link, so only the flow test notes
        // remain in the list and in the store.
        LongPress(documents, 1, DialogInterface.BUTTON_NEUTRAL);

        TestSession.WaitFor(() -> documents.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Flow test notes"), Stored(_server));
    }

    @Test
    public void aWebLinkIsAddedThroughTheSelectionMenu() throws Exception {
        // Reaches the same documents dialog through the selection menu instead of a row icon.
        ViewActivity view = SignatureAndReportJobsTest.SelectFirstAndPick(_server, R.id.menu_views_select_documents);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        ListView documents = popup.findViewById(R.id.documents_listview);
        TestSession.WaitFor(() -> documents.getAdapter() != null && documents.getOnItemClickListener() != null);

        popup.findViewById(R.id.btn_addweb).performClick();
        AlertDialog web = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) web.findViewById(R.id.txt_weburl)).setText("https://example.com/flushing-guide");
        ((EditText) web.findViewById(R.id.txt_webdesc)).setText("Flushing guide");
        // The web dialog's positive button saves; the new link then heads the list.
        web.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Three rows: the two stored documents plus the new link.
        TestSession.WaitFor(() -> documents.getAdapter().getCount() == 3);
        assertTrue(Texts(documents).get(0).startsWith("Flushing guide - "));
        // In the store the new link sits at index 2, after the two existing documents, while the
        // list shows it first.
        assertEquals("https://example.com/flushing-guide", DocumentStore.of(_server).documents(38, 1).get(2).Url);
    }

    /**
     * Robolectric stands in for the camera app: an activity that answers the capture action (and the
     * device's storage is mounted).
     */
    static void InstallCamera(String action) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The component names are made up; only the filter below has to match the app's intent.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(camera);
        // Intents passed to startActivity are matched with CATEGORY_DEFAULT, so the filter needs
        // that category as well as the action, or no camera would be resolved.
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(camera, filter);
    }

    /**
     * Answers the capture the activity started: writes the picture where the app asked for it, returns OK,
     * then gives the description the app asks for.
     */
    static void Capture(Activity activity, String action, byte[] picture, String description) throws Exception {
        Intent[] started = new Intent[1];
        // Same one-element array approach as NextStarted, but watching the given activity, which
        // may be a form as well as a list's activity.
        TestSession.WaitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(action, started[0].getAction());
        // EXTRA_OUTPUT holds the URI the app wants the capture written to; writing there plays the
        // camera app's part before it returns.
        Uri output = started[0].getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Left open: closing a provider's stream needs java.io opened to Robolectric on Java 17.
        activity.getContentResolver().openOutputStream(output).write(picture);
        // RESULT_OK with no data intent: with EXTRA_OUTPUT the file is already in place and the
        // result carries nothing more.
        shadowOf(activity).receiveResult(started[0], Activity.RESULT_OK, null);
        // After the result the app asks for a description, so Describe follows at once.
        Describe(description);
    }

    /**
     * Types the description into the dialog the app asks it with, waits as a user would and answers Ok.
     */
    static void Describe(String description) {
        // The description dialog is taken as the last AlertDialog shown, so nothing may show
        // another dialog between the capture and this call.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.txt_webdesc)).setText(description);
        TestSession.Settle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Returns the bytes of the first stored document with exactly this description, or null while
     * there is none, so tests can wait for a non-null result.
     */
    static byte[] Uploaded(BackEndServer server, String description) {
        for (DocumentStore.Document d : DocumentStore.of(server).documents(38, 1))
            if (d.Description.equals(description))
                return d.Content;
        return null;
    }

    @Test
    public void aPhotoFromTheCameraIsUploadedAndListed() throws Exception {
        // Read access is granted so the camera button goes straight to the capture; the permission
        // test below leaves it ungranted and meets the prompt instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        InstallCamera(MediaStore.ACTION_IMAGE_CAPTURE);
        ListView documents = OpenDocuments(_server);
        // Kept so the end of the test can check that the documents dialog stays open through the
        // capture.
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();

        popup.findViewById(R.id.btn_addpicture).performClick();
        Capture((Activity) documents.getContext(), MediaStore.ACTION_IMAGE_CAPTURE, PICTURE, "Hydrant after painting");

        TestSession.WaitFor(() -> documents.getAdapter().getCount() == 3);
        assertTrue(Texts(documents).get(0).startsWith("Hydrant after painting - "));
        assertTrue(popup.isShowing());
        // The server holds exactly the bytes the fake camera wrote, so the file was uploaded
        // unchanged.
        assertArrayEquals(PICTURE, Uploaded(_server, "Hydrant after painting"));
    }

    /**
     * Test bytes written by the fake camera and the fake picker and compared byte for byte after
     * upload.
     */
    static final byte[] PICTURE = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, (byte) 0xFF, (byte) 0xD9 };

    @Test
    public void aVideoFromTheCameraIsUploaded() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        InstallCamera(MediaStore.ACTION_VIDEO_CAPTURE);
        ListView documents = OpenDocuments(_server);

        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_addvideo).performClick();
        // These bytes are only compared byte for byte after upload.
        byte[] video = "....ftypmp42 stand-in video".getBytes(StandardCharsets.US_ASCII);
        Capture((Activity) documents.getContext(), MediaStore.ACTION_VIDEO_CAPTURE, video, "Flushing video");

        // Waits on the store rather than on the list.
        TestSession.WaitFor(() -> Uploaded(_server, "Flushing video") != null);
        assertArrayEquals(video, Uploaded(_server, "Flushing video"));
        // Index 2 is the new upload, stored after the two existing documents.
        assertTrue(DocumentStore.of(_server).documents(38, 1).get(2).FileName.endsWith(".mp4"));
    }

    /**
     * Taps "existing file" and answers the picker with a file another app's provider serves (Robolectric's
     * content resolver stands in for that provider).
     */
    static void PickExisting(ListView documents, byte[] content) {
        // Granted so the existing-file button is not met by a permission request, which the camera
        // button shows when read access is missing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_addexisting).performClick();
        Activity activity = (Activity) documents.getContext();
        // The app wraps its GET_CONTENT request in a chooser, so the request is read from the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri picked = Uri.parse("content://com.example.gallery/media/hydrant-42.jpg");
        // Registers the bytes under the picked URI, so the app's read through the content resolver
        // returns them.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(content));
        // The picker's answer carries the chosen URI as the data of the result intent.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
    }

    @Test
    public void anExistingFileIsCopiedAndUploaded() throws Exception {
        ListView documents = OpenDocuments(_server);

        PickExisting(documents, PICTURE);
        Describe("Gallery photo");

        TestSession.WaitFor(() -> documents.getAdapter().getCount() == 3);
        assertArrayEquals(PICTURE, Uploaded(_server, "Gallery photo"));
        // The stored file name equals the last path segment of the picked URI.
        assertEquals("hydrant-42.jpg", DocumentStore.of(_server).documents(38, 1).get(2).FileName);
    }

    @Test
    public void aFileOverTheServersSizeLimitIsRefused() throws Exception {
        ListView documents = OpenDocuments(_server);

        // A zero-filled file of 10,000,001 bytes, one byte over ten million.
        PickExisting(documents, new byte[10_000_001]);
        Describe("Too big");

        TestSession.WaitFor(() -> "Cannot upload. The file size exceeds the max size of 10 MB.".equals(ShadowToast.getTextOfLatestToast()));
        // Still the two original documents: nothing was stored.
        assertEquals(2, DocumentStore.of(_server).documents(38, 1).size());
    }

    /**
     * Depth-first search for the first TextView whose whole text equals text; returns null when
     * none matches, which the wait below treats as not yet.
     */
    static TextView FindText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = FindText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void theStoragePermissionAnswerForTheCameraShowsItsSnackbar() throws Exception {
        InstallCamera(MediaStore.ACTION_IMAGE_CAPTURE);
        ListView documents = OpenDocuments(_server);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        Activity activity = (Activity) documents.getContext();

        popup.findViewById(R.id.btn_addpicture).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Without read permission, the camera button first explains in a dialog why it needs it.
        assertEquals("Camera needs access to read Storage.", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the permission request started by the Ok button reach the shadow activity.
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Robolectric does not answer the request by itself, so the test delivers a grant for the
        // same request code and permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });

        String granted = activity.getString(R.string.camera_permission_granted);
        // The granted message is looked for in the popup's own window, not the activity's, by its
        // exact text.
        TestSession.WaitFor(() -> FindText(popup.getWindow().getDecorView(), granted) != null);
    }

    /**
     * Opens HYD-0001's form from the hydrants and waits until its menu shows the item.
     */
    static FormActivity OpenForm(BackEndServer server, int menuItem) throws Exception {
        ViewActivity view = RecordListJobsTest.OpenModule(server, "Hydr");
        // Tapping row 0 opens the record's form as the next activity.
        shadowOf(RecordListJobsTest.Rows(view)).performItemClick(0);
        FormActivity form = (FormActivity) TestSession.Next(view);
        // getOptionsMenu is null until the menu exists, hence the null check before findItem; the
        // wait lasts until the item is visible.
        TestSession.WaitFor(() -> shadowOf(form).getOptionsMenu() != null && shadowOf(form).getOptionsMenu().findItem(menuItem).isVisible());
        return form;
    }

    @Test
    public void theFormsDocumentsItemListsTheRecordsDocuments() throws Exception {
        FormActivity form = OpenForm(_server, R.id.documents);

        shadowOf(form).clickMenuItem(R.id.documents);

        ListView documents = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.documents_listview);
        // The form's menu item shows the same dialog with the same two documents.
        TestSession.WaitFor(() -> documents.getAdapter() != null && documents.getAdapter().getCount() == 2);
    }

    @Test
    public void theFormsCameraButtonAddsAPhoto() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        InstallCamera(MediaStore.ACTION_IMAGE_CAPTURE);
        FormActivity form = OpenForm(_server, R.id.camera);

        shadowOf(form).clickMenuItem(R.id.camera);
        // The form itself starts the capture, so Capture watches the form's started activities.
        Capture(form, MediaStore.ACTION_IMAGE_CAPTURE, PICTURE, "From the form");

        TestSession.WaitFor(() -> Uploaded(_server, "From the form") != null);
        assertArrayEquals(PICTURE, Uploaded(_server, "From the form"));
    }
}
