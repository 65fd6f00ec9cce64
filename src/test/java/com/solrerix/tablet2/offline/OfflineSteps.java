package com.solrerix.tablet2.offline;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrerix.tablet2.R;
import com.solrerix.tablet2.TestSession;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import backend.BackEndServer;

/**
 * Steps the offline jobs share: logging in with storage allowed, going offline through the dashboard's
 * menu, and the texts a screen shows.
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
