package com.solrerix.tablet2.gis;

import static com.solrerix.tablet2.gis.MapSteps.OpenMap;
import static com.solrerix.tablet2.gis.MapSteps.Started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.esri.android.map.FeatureLayer;
import com.esri.android.map.Layer;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.TestSession;
import com.solrerix.tablet2.gis.repositories.OfflineLayerSQLRepository;
import com.solrerix.tablet2.gis.repositories.OfflineMapInfoSQLRepository;
import com.solrerix.tablet2.gis.ui.MapActivity;
import com.solrerix.tablet2.gis.ui.OfflineMapActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import backend.BackEndServer;

/**
 * The offline map: taken offline from the map screen, used from the offline dashboard, cleaned up
 * from the log screen's tools.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class OfflineMapTest {
    private BackEndServer _server;
    private Activity _dashboard;

    @Before
    public void startServer() throws Exception {
        _server = BackEndServer.start(0);
        _dashboard = MapSteps.LogIn(_server);
    }

    @After
    public void stopServer() {
        TestSession.Stop(_server);
    }

    /** Takes the default map offline from the map screen and waits for its download. */
    private OfflineMapActivity TakeMapOffline() {
        MapActivity map = OpenMap(_dashboard).get();
        shadowOf(map).clickMenuItem(R.id.map_menu_go_offline);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        OfflineMapActivity offline = Robolectric.buildActivity(OfflineMapActivity.class, Started(map, OfflineMapActivity.class)).setup().get();
        TestSession.WaitFor(() -> "Offline map download complete.".equals(ShadowToast.getTextOfLatestToast()));
        return offline;
    }

    @Test
    public void takingTheMapOfflineDownloadsEachOfflineLayerAndOpensIt() {
        OfflineMapActivity offline = TakeMapOffline();

        assertEquals("Water Network", TestSession.Get(OfflineMapInfoSQLRepository.class).GetAll().get(0).MapName);
        String path = TestSession.Get(OfflineLayerSQLRepository.class).GetAll().get(0).OfflinePath;
        assertTrue(new File(path).exists());
        assertTrue(path.endsWith("Water.geodatabase"));
        assertEquals("Hydrants;Water Mains;", Layers(offline));
    }

    /** The names of the offline map's layers under its graphics. */
    private static String Layers(OfflineMapActivity offline) {
        StringBuilder names = new StringBuilder();
        for (Layer layer : offline.map.getLayers())
            if (layer instanceof FeatureLayer)
                names.append(layer.getName()).append(';');
        return names.toString();
    }
}
