package com.solrerix.tablet2.offline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solrerix.android.core.ui.LazyTreeViewItem;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.RecordFormJobsTest;
import com.solrerix.tablet2.TestSession;
import com.solrerix.tablet2.repositories.DataOwnerRepository;
import com.solrerix.tablet2.ui.modules.FormActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import backend.BackEndServer;

/**
 * Steps the offline jobs share: logging in with storage allowed, going offline through the dashboard's
 * menu (also without a program cache the device can't store), the dashboard's tree nodes, its quick lookup and the
 * texts a screen shows.
 */
public final class OfflineSteps {
    private OfflineSteps() {
    }

    /** Logs in (the server's tokens last a shift, so no new login is asked) with storage allowed. */
    public static Activity LogIn(BackEndServer server) throws Exception {
        server.getTokens().setLifetimeSeconds(8 * 3600);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return TestSession.LogIn(server, "JDOE", "Field2024");
    }

    /** The device can't store the program's cache: a folder stands where its file goes. */
    public static void BlockProgramCache(String program) {
        File folder = new File(Environment.getExternalStorageDirectory(),
                "SampleWorks/ProgramCaches/ForClient" + TestSession.Get(DataOwnerRepository.class).GetCurrentClientAsOwner());
        assertTrue(new File(folder, program + ".pcache").mkdirs());
    }

    /** GoOffline from the live dashboard, past the no-Wi-Fi warning. */
    public static void StartGoingOffline(Activity dashboard) {
        shadowOf(dashboard).clickMenuItem(R.id.GoOffline);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Goes offline and returns the offline dashboard once it shows its first dashboard. */
    public static Activity GoOffline(Activity dashboard) {
        StartGoingOffline(dashboard);
        Activity offline = TestSession.Next(dashboard);
        TestSession.WaitFor(() -> Texts(offline.findViewById(R.id.dashboard_detailViewHolder)).contains("My Work"));
        return offline;
    }

    /** Opens the offline form of the record with that common id through the dashboard's quick lookup. */
    public static FormActivity QuickLookup(Activity offline, String commonId) {
        ((EditText) offline.findViewById(R.id.txt_lookup_value)).setText(commonId);
        offline.findViewById(R.id.btn_lookup_go).performClick();
        return RecordFormJobsTest.Loaded(TestSession.Next(offline, FormActivity.class));
    }

    /** Goes offline without the blocked program caches: Continue Anyway on the incomplete download. */
    public static Activity GoOfflineAnyway(Activity dashboard) {
        StartGoingOffline(dashboard);
        TestSession.WaitFor(() -> "Incomplete Download".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity offline = TestSession.Next(dashboard);
        TestSession.WaitFor(() -> Texts(offline.findViewById(R.id.dashboard_detailViewHolder)).contains("My Work"));
        return offline;
    }

    /** The views of the type under the root, in order. */
    public static <T extends View> List<T> Find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(Find(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** The shown tree node with this text under the root, once it is there. */
    public static LazyTreeViewItem<?, ?> Node(View root, String text) {
        LazyTreeViewItem<?, ?>[] node = new LazyTreeViewItem<?, ?>[1];
        TestSession.WaitFor(() -> {
            for (LazyTreeViewItem<?, ?> n : Find(root, LazyTreeViewItem.class))
                if (n.isShown() && text.equals(n.getText()))
                    node[0] = n;
            return node[0] != null;
        });
        return node[0];
    }

    public static void Expand(Activity dashboard, String text) {
        Node(dashboard.findViewById(R.id.dashboard_detailViewHolder), text).findViewById(R.id.lazytree_expand).performClick();
    }

    public static void Tap(Activity dashboard, String text) {
        Tap(dashboard.findViewById(R.id.dashboard_detailViewHolder), text);
    }

    public static void Tap(View root, String text) {
        Node(root, text).findViewById(R.id.lazytree_text).performClick();
    }

    /** The shown texts under the view, in order. */
    public static List<String> Texts(View root) {
        List<String> texts = new ArrayList<>();
        if (root instanceof TextView && root.isShown())
            texts.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                texts.addAll(Texts(((ViewGroup) root).getChildAt(i)));
        return texts;
    }
}
