package com.solrerix.tablet2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.solrerix.android.core.OfflineObjectKey;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.tablet2.offline.OfflineSteps;
import com.solrerix.tablet2.repositories.DataLifeRepository;
import com.solrerix.tablet2.repositories.OfflineObjectKeyRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;


import backend.BackEndServer;
import backend.RecordStore;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class GoingOfflineTest {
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
     * Counts the stored offline keys whose ModuleID matches, across the whole key table; after a
     * full download Keys(48) gives 12.
     */
    private static int Keys(int moduleId) {
        return Linq.Where(TestSession.Get(OfflineObjectKeyRepository.class).GetAll(), k -> k.ModuleID == moduleId).size();
    }

    @Test
    public void goingOfflineDownloadsTheDataAndOpensTheOfflineDashboard() throws Exception {
        Activity dashboard = OfflineSteps.LogIn(_server);
        // The Go Offline item first warns that a Wi-Fi connection is expected; Ok starts the
        // download.
        shadowOf(dashboard).clickMenuItem(R.id.GoOffline);
        AlertDialog wifi = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Wi-Fi Connection Expected", shadowOf(wifi).getTitle().toString());
        wifi.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Activity offline = TestSession.Next(dashboard);
        assertTrue(offline.getTitle().toString().endsWith(" (Offline)"));
        ListView dashboards = offline.findViewById(R.id.dashList);
        // The detail view is waited on by its text; the 12 matches the 12 keys stored for module
        // 48 below.
        TestSession.WaitFor(() -> OfflineSteps.Texts(offline.findViewById(R.id.dashboard_detailViewHolder)).contains("Work Orders (12)"));
        // The loading frame is gone once the detail is shown.
        assertEquals(View.GONE, offline.findViewById(R.id.dashboard_detailViewHolder).findViewById(R.id.frame_loading).getVisibility());
        assertEquals(2, dashboards.getAdapter().getCount());
        assertEquals(12, Keys(48));
        assertEquals(36, Keys(38));
        assertEquals(8, Keys(141));
        assertEquals(8, Keys(610));
    }

    @Test
    public void aProgramCacheAnsweredNotModifiedKeepsTheStoredCache() throws Exception {
        Activity offline = OfflineSteps.GoOffline(OfflineSteps.LogIn(_server));
        DataLifeRepository lives = TestSession.Get(DataLifeRepository.class);
        // Cache row IDs are read before the second download, so a replaced row shows up as a new
        // ID.
        int manholes = lives.GetLifeForOfflineProgramCache("Manholes").ID;
        int hydrants = lives.GetLifeForOfflineProgramCache("Hydrants").ID;
        shadowOf(offline).clickMenuItem(R.id.GoOnline);
        // Going online asks for confirmation; Ok opens the online screen used for the second
        // download.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity online = TestSession.Next(offline);
        // Changes record 3 of module 38 on the server; the test expects the Hydrants cache to be
        // replaced and the Manholes cache kept.
        RecordStore.of(_server).change(38, 3, "Comments", "Cap replaced", "BSMITH");

        OfflineSteps.GoOffline(online);
        // Same ID, so the stored Manholes cache was kept, and module 141 still has its 8 keys.
        assertEquals(manholes, lives.GetLifeForOfflineProgramCache("Manholes").ID);
        assertEquals(8, Keys(141));
        assertNotEquals(hydrants, lives.GetLifeForOfflineProgramCache("Hydrants").ID);
        OfflineObjectKey hydrant = TestSession.Get(OfflineObjectKeyRepository.class).GetKeyForExisting(38, 3);
        // The replaced cache carries the server-side change into the stored object.
        assertEquals("Cap replaced", hydrant.getExistingBusinessObject().getPropertyValue("Comments"));
    }

    @Test
    public void aFailedProgramCacheAsksAndContinueAnywayOpensTheOfflineDashboard() throws Exception {
        Activity dashboard = OfflineSteps.LogIn(_server);
        // Blocks the Signs cache before going offline, so that request fails during the download.
        OfflineSteps.BlockProgramCache("Signs");

        OfflineSteps.StartGoingOffline(dashboard);
        // String.valueOf turns a null title into text, so equals can compare it while the dialog
        // is not yet shown.
        TestSession.WaitFor(() -> "Incomplete Download".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog incomplete = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Signs failed to download.", shadowOf(incomplete).getMessage().toString());
        incomplete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity offline = TestSession.Next(dashboard);
        assertTrue(offline.getTitle().toString().endsWith(" (Offline)"));
        // Module 610 gets no keys while module 38 still gets all 36, so the failed cache leaves
        // the others complete.
        assertEquals(0, Keys(610));
        assertEquals(36, Keys(38));
    }
}
