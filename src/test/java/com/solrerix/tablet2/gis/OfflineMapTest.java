/*
 * Robolectric tests for the offline map: downloading it from the online map, opening the stored
 * layers from the offline dashboard, identify taps, the layer list, multi-select, offline records
 * created at a tapped point, a work order shown in the offline map, and clearing all offline map
 * data from the log screen. Helpers chain: TakeMapOffline downloads the map, OpenOfflineMap also
 * switches the dashboard offline and opens the map from its menu, and WorkOrderInOfflineMap builds
 * an offline work order and shows it. Tap turns map coordinates into screen pixels from the
 * current extent, and Callout reads the callout's private fields by reflection. Downloaded data is
 * checked through repositories obtained from TestSession.Get.
 */
package com.solrerix.tablet2.gis;

import static com.solrerix.tablet2.gis.MapSteps.OpenMap;
import static com.solrerix.tablet2.gis.MapSteps.Started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.esri.android.map.Callout;
import com.esri.core.geometry.Envelope;

import com.esri.android.map.FeatureLayer;
import com.esri.android.map.GraphicsLayer;
import com.esri.core.geometry.Point;
import com.esri.android.map.Layer;
import com.solrerix.android.core.OfflineObjectKey;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.RecordFormJobsTest;
import com.solrerix.tablet2.RecordListJobsTest;
import com.solrerix.tablet2.RecordSelectionJobsTest;
import com.solrerix.tablet2.ShowInMapJobsTest;
import com.solrerix.tablet2.TestSession;
import com.solrerix.tablet2.gis.repositories.MapServiceDetailLayerSQLRepository;
import com.solrerix.tablet2.gis.repositories.OfflineLayerSQLRepository;
import com.solrerix.tablet2.gis.repositories.OfflineMapInfoSQLRepository;
import com.solrerix.tablet2.gis.ui.MapActivity;
import com.solrerix.tablet2.gis.ui.OfflineMapActivity;
import com.solrerix.tablet2.offline.OfflineObjectController;
import com.solrerix.tablet2.offline.OfflineSteps;
import com.solrerix.tablet2.repositories.OfflineObjectKeyRepository;
import com.solrerix.tablet2.ui.modules.FormActivity;
import com.solrerix.tablet2.ui.modules.MapAssetFormActivity;
import com.solrerix.tablet2.ui.modules.ViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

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
        // Puts this test's server host in the stub.server system property, before login.
        System.setProperty("stub.server", "http://" + _server.getHost());
        // Logs in through OfflineSteps, so the dashboard can later be switched offline.
        _dashboard = OfflineSteps.LogIn(_server);
    }

    @After
    public void stopServer() {
        TestSession.Stop(_server);
    }

    /** Takes the default map offline from the map screen and waits for its download. */
    private OfflineMapActivity TakeMapOffline() {
        MapActivity map = OpenMap(_dashboard).get();
        shadowOf(map).clickMenuItem(R.id.map_menu_go_offline);
        // Confirms the go-offline dialog, which leads the map to start OfflineMapActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        OfflineMapActivity offline = Robolectric.buildActivity(OfflineMapActivity.class, Started(map, OfflineMapActivity.class)).setup().get();
        // The progress dialog is taken right after setup; once the completion toast shows, it must
        // carry the download title and be closed.
        Dialog progress = ShadowDialog.getLatestDialog();
        TestSession.WaitFor(() -> "Offline map download complete.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Downloading Offline Map...", String.valueOf(shadowOf(progress).getTitle()));
        assertFalse(progress.isShowing());
        return offline;
    }

    /** Takes the map offline, then the dashboard, and opens the offline map from its menu. */
    private OfflineMapActivity OpenOfflineMap() {
        TakeMapOffline();
        Activity offlineDashboard = OfflineSteps.GoOffline(_dashboard);
        shadowOf(offlineDashboard).clickMenuItem(R.id.menu_map);
        Intent intent = Started(offlineDashboard, OfflineMapActivity.class);
        // The default is true, so this fails if the extra is missing; opening from the dashboard
        // must pass false.
        assertFalse(intent.getBooleanExtra("IsNewMap", true));
        OfflineMapActivity offline = Robolectric.buildActivity(OfflineMapActivity.class, intent).setup().get();
        // Only the stored feature layers are opened, in this order.
        assertEquals("Hydrants;Water Mains;", Layers(offline));
        return offline;
    }

    /** Taps the map at a point in map coordinates. */
    private static void Tap(OfflineMapActivity offline, double x, double y) {
        Envelope e = new Envelope();
        offline.map.getExtent().queryEnvelope(e);
        // Scales the distance from the extent's left edge to the view width. For example, with an
        // extent from -11687800 to -11687100 and a width of 700 pixels, x -11687500 gives sx 300.
        float sx = (float) ((x - e.getXMin()) / (e.getXMax() - e.getXMin()) * offline.map.getWidth());
        // Measured from the top edge, because screen y grows downward while map y grows upward.
        float sy = (float) ((e.getYMax() - y) / (e.getYMax() - e.getYMin()) * offline.map.getHeight());
        long now = SystemClock.uptimeMillis();
        // A down and then an up at the same spot 50 ms apart form the tap; both events are needed.
        offline.map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, sx, sy, 0));
        offline.map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, sx, sy, 0));
    }

    /** The view the map's callout shows while it is shown, else null. */
    private static View Callout(OfflineMapActivity offline) {
        try {
            // The callout exposes neither whether it is shown nor its view, so _shown and _content
            // are read directly. Any reflection failure becomes an AssertionError that fails the
            // test.
            Field shown = Callout.class.getDeclaredField("_shown");
            Field content = Callout.class.getDeclaredField("_content");
            shown.setAccessible(true);
            content.setAccessible(true);
            return (boolean) shown.get(offline.map.getCallout()) ? (View) content.get(offline.map.getCallout()) : null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void takingTheMapOfflineDownloadsEachOfflineLayerAndOpensIt() {
        OfflineMapActivity offline = TakeMapOffline();

        // One map and one layer row are expected; the layer's file must exist on disk under the
        // name Water.geodatabase.
        assertEquals("Water Network", TestSession.Get(OfflineMapInfoSQLRepository.class).GetAll().get(0).MapName);
        String path = TestSession.Get(OfflineLayerSQLRepository.class).GetAll().get(0).OfflinePath;
        assertTrue(new File(path).exists());
        assertTrue(path.endsWith("Water.geodatabase"));
        assertEquals("Hydrants;Water Mains;", Layers(offline));
    }

    /** The names of the offline map's layers under its graphics. */
    private static String Layers(OfflineMapActivity offline) {
        StringBuilder names = new StringBuilder();
        // Graphics layers are skipped, and each feature layer name is followed by a semicolon,
        // trailing one included.
        for (Layer layer : offline.map.getLayers())
            if (layer instanceof FeatureLayer)
                names.append(layer.getName()).append(';');
        return names.toString();
    }

    @Test
    public void offlineTheDashboardsMapOpensTheStoredLayersAndATapIdentifiesFromThem() {
        OfflineMapActivity offline = OpenOfflineMap();
        // Taps the offline point of HYD-0002, -11687500,4828839, which the callout must identify
        // as the only feature there.
        Tap(offline, -11687500.13, 4828839.45);
        TestSession.WaitFor(() -> Callout(offline) != null);
        Spinner found = Callout(offline).findViewById(R.id.callout_spinner);
        assertEquals(1, found.getCount());
        assertEquals("HYDRANTID - HYD-0002", found.getSelectedItem().toString());

        // The callout's button opens a details dialog with six attribute rows and a visible
        // inspection button.
        Callout(offline).findViewById(R.id.btn_callout).performClick();
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hydrants Details", ((TextView) details.findViewById(R.id.identify_header)).getText().toString());
        assertEquals(6, ((ListView) details.findViewById(R.id.identify_listview)).getCount());
        assertEquals(View.VISIBLE, details.findViewById(R.id.btn_inspection).getVisibility());
    }

    @Test
    public void anOfflineTapWhereThereAreNoFeaturesSaysSo() {
        OfflineMapActivity offline = OpenOfflineMap();
        // An empty area: a toast, and no callout.
        Tap(offline, -11687750, 4828250);
        TestSession.WaitFor(() -> "No features were found at this location.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Callout(offline));
    }

    @Test
    public void clearingAllOfflineMapDataRemovesTheFilesAndRows() {
        TakeMapOffline();
        String path = TestSession.Get(OfflineLayerSQLRepository.class).GetAll().get(0).OfflinePath;
        shadowOf(_dashboard).clickMenuItem(R.id.menu_log);
        // The log screen is whatever activity the dashboard started next.
        Activity log = TestSession.Next(_dashboard);
        shadowOf(log).clickMenuItem(R.id.tools);
        AlertDialog tools = ShadowAlertDialog.getLatestAlertDialog();
        // The tools item is found by its text, not by a fixed position.
        for (int i = 0; i < tools.getListView().getCount(); i++)
            if ("Clear ALL Offline Map Data".equals(tools.getListView().getAdapter().getItem(i)))
                shadowOf(tools).clickOnItem(i);
        // Waits on the map info count, then expects the layer and detail layer rows and the
        // downloaded file to be gone too.
        TestSession.WaitFor(() -> TestSession.Get(OfflineMapInfoSQLRepository.class).GetCount() == 0);
        assertEquals(0, TestSession.Get(OfflineLayerSQLRepository.class).GetCount());
        assertEquals(0, TestSession.Get(MapServiceDetailLayerSQLRepository.class).GetCount());
        assertFalse(new File(path).exists());
    }

    /** The list of the panel on show. */
    private static ListView PanelList(OfflineMapActivity offline) {
        ViewGroup panel = offline.findViewById(R.id.map_panel);
        // Returns the list of the first visible child of the panel, or null if none is visible.
        for (int i = 0; i < panel.getChildCount(); i++)
            if (panel.getChildAt(i).getVisibility() == View.VISIBLE)
                return panel.getChildAt(i).findViewById(android.R.id.list);
        return null;
    }

    /** The layer list's row, once laid out. */
    private static View LayerRow(OfflineMapActivity offline, int position) {
        // Opens the layers panel every call. getChildAt counts laid-out rows, so the position is
        // relative to the first visible row.
        shadowOf(offline).clickMenuItem(R.id.offline_menu_layers);
        ListView list = PanelList(offline);
        MapSteps.LaidOut(list);
        return list.getChildAt(position);
    }

    @Test
    public void theLayerListHidesALayerAndRefreshesItsData() {
        OfflineMapActivity offline = OpenOfflineMap();
        View row = LayerRow(offline, 0);
        // Clicking row 0 hides the first map layer and stores its CheckedState as false.
        shadowOf((ListView) row.getParent()).performItemClick(0);
        assertFalse(offline.map.getLayers()[0].isVisible());
        assertFalse(TestSession.Get(OfflineLayerSQLRepository.class).GetAll().get(0).CheckedState);

        File file = new File(TestSession.Get(OfflineLayerSQLRepository.class).GetAll().get(0).OfflinePath);
        // Deleting the file proves that the refresh downloads it again.
        assertTrue(file.delete());
        // Clears the toast from the first download, so only the refresh's own completion toast can
        // satisfy the wait.
        ShadowToast.reset();
        row.findViewById(R.id.offline_layers_refresh).performClick();
        TestSession.WaitFor(() -> "Offline map download complete.".equals(ShadowToast.getTextOfLatestToast()));
        TestSession.WaitFor(() -> Layers(offline).equals("Hydrants;Water Mains;"));
        assertTrue(file.exists());
    }

    @Test
    public void refreshingALayerWithNoConnectionSaysOne() {
        OfflineMapActivity offline = OpenOfflineMap();
        // With the server stopped, the refresh has no connection; stopServer still runs
        // afterwards.
        _server.stop();
        LayerRow(offline, 0).findViewById(R.id.offline_layers_refresh).performClick();
        TestSession.WaitFor(() -> "An internet connection is required to refresh offline data.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void multiSelectCollectsTheTappedFeaturesOfThePickedTable() {
        OfflineMapActivity offline = OpenOfflineMap();
        shadowOf(offline).clickMenuItem(R.id.offline_menu_multiselect);
        AlertDialog tables = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hydrants", tables.getListView().getAdapter().getItem(0).toString());
        shadowOf(tables).clickOnItem(0);
        // The count view only exists once the multi-select panel for the chosen table is shown.
        TestSession.WaitFor(() -> offline.findViewById(R.id.multiselect_count) != null);

        Tap(offline, -11687500.13, 4828839.45);
        // The tap on HYD-0002 adds exactly one feature to the selection.
        TestSession.WaitFor(() -> "1".equals(((TextView) offline.findViewById(R.id.multiselect_count)).getText().toString()));
        ListView selected = PanelList(offline);
        MapSteps.LaidOut(selected);
        assertEquals("HYD-0002", ((TextView) selected.getChildAt(0).findViewById(R.id.multiselect_item)).getText().toString());
    }

    @Test
    public void aTappedPointMakesAnOfflineRequestAndOpensItsForm() {
        OfflineMapActivity offline = OpenOfflineMap();
        shadowOf(offline).clickMenuItem(R.id.offline_menu_create_xy);
        Tap(offline, -11687000, 4829000);
        // The create dialog is read right after the tap, without waiting.
        AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Create From XY", ((TextView) create.findViewById(R.id.create_header)).getText().toString());
        create.findViewById(R.id.create_request).performClick();

        // The form gets the new record's offline key as an intent extra: module 50, flagged as
        // created this session, and already saved in the key repository.
        OfflineObjectKey request = (OfflineObjectKey) Started(offline, FormActivity.class).getSerializableExtra("solrerix.com.formActivity.offlineKey");
        assertEquals(50, request.ModuleID);
        assertTrue(request.WasRecordCreatedThisSession);
        assertEquals(50, TestSession.Get(OfflineObjectKeyRepository.class).GetByPrimaryKey(request.ID).ModuleID);
    }

    @Test
    public void aTappedPointMakesAnOfflineWorkOrderWithItsLocationAndOpensItsForm() throws Exception {
        OfflineMapActivity offline = OpenOfflineMap();
        shadowOf(offline).clickMenuItem(R.id.offline_menu_create_xy);
        Tap(offline, -11687000, 4829000);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.create_workorder).performClick();

        OfflineObjectKey workOrder = (OfflineObjectKey) Started(offline, FormActivity.class).getSerializableExtra("solrerix.com.formActivity.offlineKey");
        assertEquals(48, workOrder.ModuleID);
        // The work order must get exactly one module-7 child whose coordinates are the tapped
        // point.
        List<OfflineObjectKey> locations = TestSession.Get(OfflineObjectKeyRepository.class).GetChildRecordsByModuleOrdered(workOrder.ID, 7);
        assertEquals(1, locations.size());
        OfflineObjectController location = new OfflineObjectController(locations.get(0), offline);
        // Loads the controller synchronously before its properties are read.
        location.EnsureReadySync();
        assertEquals(-11687000, Double.parseDouble(location.getPropertyValue("XCoordinate")), 1);
        assertEquals(4829000, Double.parseDouble(location.getPropertyValue("YCoordinate")), 1);
    }

    /** The points of the graphics the offline map draws over its layers, as "x,y" rounded to metres. */
    private static List<String> Plotted(OfflineMapActivity offline) {
        List<String> points = new ArrayList<>();
        for (Layer layer : offline.map.getLayers())
            if (layer instanceof GraphicsLayer)
                for (int id : ((GraphicsLayer) layer).getGraphicIDs()) {
                    Point p = MapHelper.GetPointFromGometry(((GraphicsLayer) layer).getGraphic(id).getGeometry());
                    // Math.round on each double gives whole metres, so points compare as strings
                    // such as -11687467,4828535.
                    points.add(Math.round(p.getX()) + "," + Math.round(p.getY()));
                }
        return points;
    }

    /** Makes a work order offline from the first two hydrants and shows it in the offline map from its form. */
    private OfflineMapActivity WorkOrderInOfflineMap() throws Exception {
        TakeMapOffline();
        Activity offlineDashboard = OfflineSteps.GoOffline(_dashboard);
        // Opens dashboard entry 1 and then Hydrants, to reach the offline hydrant list.
        shadowOf((ListView) offlineDashboard.findViewById(R.id.dashList)).performItemClick(1);
        OfflineSteps.Tap(offlineDashboard, "Hydrants");
        ViewActivity hydrants = TestSession.Next(offlineDashboard, ViewActivity.class);
        // Waits for at least two rows, since rows 0 and 1 are selected next.
        TestSession.WaitFor(() -> RecordListJobsTest.Rows(hydrants) != null && RecordListJobsTest.Rows(hydrants).getCount() > 1);
        ActionMode bar = RecordSelectionJobsTest.Select(hydrants, 0, 1);
        // The create work order action only becomes visible after the selection is processed.
        TestSession.WaitFor(() -> bar.getMenu().findItem(R.id.menu_views_create_wo).isVisible());
        bar.getMenu().performIdentifierAction(R.id.menu_views_create_wo, 0);
        FormActivity form = RecordFormJobsTest.Loaded(TestSession.Next(hydrants, FormActivity.class));

        shadowOf(form).clickMenuItem(R.id.showinmap);
        Intent intent = Started(form, OfflineMapActivity.class);
        // Show in map from the form passes showinmap as true, unlike the dashboard route.
        assertTrue(intent.getBooleanExtra("showinmap", false));
        OfflineMapActivity offline = Robolectric.buildActivity(OfflineMapActivity.class, intent).setup().get();
        // Both selected hydrants must be plotted before the map is returned.
        TestSession.WaitFor(() -> Plotted(offline).size() == 2);
        return offline;
    }

    @Test
    public void aWorkOrdersShowInMapOfflinePlotsItsAssets() throws Exception {
        List<String> points = Plotted(WorkOrderInOfflineMap());
        assertTrue(points.contains("-11687467,4828535"));
        assertTrue(points.contains("-11687500,4828839"));
    }

    @Test
    public void theOfflineInlineAssetFormMarksAnAssetCompleteAndMovesOn() throws Exception {
        OfflineMapActivity offline = WorkOrderInOfflineMap();
        shadowOf(offline).clickMenuItem(R.id.offline_menu_assets);
        MapAssetFormActivity form = ShowInMapJobsTest.AssetForm(offline, "HYD-0001");
        // Next moves to HYD-0002 and Previous back to HYD-0001, checking navigation both ways
        // before completing.
        form.getView().findViewById(R.id.NextAsset).performClick();
        ShowInMapJobsTest.AssetForm(offline, "HYD-0002").getView().findViewById(R.id.PreviousAsset).performClick();
        form = ShowInMapJobsTest.AssetForm(offline, "HYD-0001");

        form.getView().findViewById(R.id.mark_complete).performClick();
        // Waits for the save to finish, then reloads the asset from its offline key to check that
        // CompletionDate was set.
        TestSession.WaitFor(() -> ShadowToast.showedToast("Save Complete"));
        OfflineObjectController asset = new OfflineObjectController(form.ViewModel.getOfflineKey(), offline);
        asset.EnsureReadySync();
        assertTrue(asset.getPropertyValue("CompletionDate").length() > 0);
        shadowOf(offline).clickMenuItem(R.id.offline_menu_assets);
        // Reopening the asset list goes to HYD-0002, so the completed asset is moved past.
        ShowInMapJobsTest.AssetForm(offline, "HYD-0002");
    }
}
