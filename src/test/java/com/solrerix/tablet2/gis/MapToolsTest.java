/*
 * Robolectric tests that drive the online map's menu tools against a back-end server started fresh
 * for each test, then check what the map plots or shows and what the server stored. Each test logs
 * in to get a dashboard, opens the map through MapSteps, and acts through the activity's menu or
 * views. Most tools finish asynchronously, so tests wait with TestSession.WaitFor before
 * asserting. Helpers build the menu, box-select two hydrants, open the map from work order 3, and
 * read asset ids or located points back from the server's stores.
 */
package com.solrerix.tablet2.gis;

import static com.solrerix.tablet2.gis.MapSteps.Callout;
import static com.solrerix.tablet2.gis.MapSteps.ClickRow;
import static com.solrerix.tablet2.gis.MapSteps.Drag;
import static com.solrerix.tablet2.gis.MapSteps.LaidOut;
import static com.solrerix.tablet2.gis.MapSteps.OpenMap;
import static com.solrerix.tablet2.gis.MapSteps.PanelList;
import static com.solrerix.tablet2.gis.MapSteps.PlottedPoints;
import static com.solrerix.tablet2.gis.MapSteps.Press;
import static com.solrerix.tablet2.gis.MapSteps.Started;
import static com.solrerix.tablet2.gis.MapSteps.Tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.esri.core.geometry.Envelope;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.TestSession;
import com.solrerix.rest.core.ModuleBusinessObject;
import com.solrerix.tablet2.gis.providers.ViewInMapProvider;
import com.solrerix.tablet2.gis.ui.MapActivity;
import com.solrerix.tablet2.ui.modules.FormActivity;
import com.solrerix.tablet2.ui.modules.ViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import backend.BackEndServer;
import backend.MapStore;
import backend.RecordStore;

/**
 * The map's tools from its menu: find an asset, search an address, the location button, clearing
 * the graphics, the multi-select box and the work orders, requests and inspections made from the map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class MapToolsTest {
    /**
     * One server per test, created in startServer and stopped in stopServer, so records a test
     * creates never reach the next test.
     */
    private BackEndServer _server;
    private Activity _dashboard;

    @Before
    public void startServer() throws Exception {
        _server = BackEndServer.start(0);
        // The dashboard from LogIn is where every test, including OpenMapFromWorkOrder, starts the
        // map from.
        _dashboard = MapSteps.LogIn(_server);
    }

    @After
    public void stopServer() {
        // Runs after every test, including ones that stopped the server themselves.
        TestSession.Stop(_server);
    }

    /** The map's menu as the activity builds and binds it. */
    private static RoboMenu Menu(MapActivity map) {
        // Each call builds a fresh RoboMenu and lets the activity fill it, so items found in it
        // carry the activity's own icons and action views.
        RoboMenu menu = new RoboMenu(map);
        map.onCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * setQuery with submit set to true submits the query through the search item's action view, as
     * a user pressing search would.
     */
    private static void Search(MapActivity map, String address) {
        ((SearchView) Menu(map).findItem(R.id.map_menu_search).getActionView()).setQuery(address, true);
    }

    @Test
    public void findAssetListsTheMatchesAndZoomsToThem() {
        MapActivity map = OpenMap(_dashboard).get();
        // The find-asset item opens a dialog, which is read back as the latest AlertDialog.
        shadowOf(map).clickMenuItem(R.id.map_menu_find_asset);
        AlertDialog find = ShadowAlertDialog.getLatestAlertDialog();
        LaidOut(find.findViewById(R.id.findasset_featuretype));
        ((EditText) find.findViewById(R.id.findasset_query)).setText("HYD-001%");
        Press(AlertDialog.BUTTON_POSITIVE);

        // The find runs in the background, and the callout only appears once its results are back.
        TestSession.WaitFor(() -> Callout(map) != null);
        Spinner found = Callout(map).findViewById(R.id.callout_spinner);
        assertEquals(10, found.getCount());
        assertEquals("Hydrants - HYD-0010", found.getItemAtPosition(0).toString());
        assertEquals(10, PlottedPoints(map).size());
        // The extent must hold both sample points yet be under 4000 units wide, so the map zoomed
        // to the matches rather than staying at a wide view.
        Envelope shown = map.GetCurrentExtent();
        assertTrue(shown.contains(new com.esri.core.geometry.Point(-11687266.36, 4829505.44)));
        assertTrue(shown.contains(new com.esri.core.geometry.Point(-11686565.04, 4828709.15)));
        assertTrue(shown.getXMax() - shown.getXMin() < 4000);
    }

    @Test
    public void findAssetWithoutACommonIdLayerSaysSo() {
        // Blanks the alias field on every map setup layer that has one, before the map opens so
        // that it loads the changed setup.
        for (JsonNode layer : MapStore.of(_server).mapSetups().findParents("AliasNameForCommonIdField"))
            ((ObjectNode) layer).put("AliasNameForCommonIdField", "");
        MapActivity map = OpenMap(_dashboard).get();
        shadowOf(map).clickMenuItem(R.id.map_menu_find_asset);

        // Instead of the find dialog, a toast explains that detail layers are missing.
        assertTrue(ShadowToast.showedToast("No detail layers were found. This feature requires detail layers to be configured."));
    }

    @Test
    public void anAddressSearchPlotsTheFirstMatch() {
        MapActivity map = OpenMap(_dashboard).get();
        Search(map, "240 Cedar Ln");
        // The geocode is asynchronous, so this waits for exactly one plotted point.
        TestSession.WaitFor(() -> PlottedPoints(map).size() == 1);
        // The first match is plotted at -11687166,4828593, and the map centres on it to within one
        // unit.
        assertEquals("-11687166,4828593", PlottedPoints(map).get(0));
        assertEquals(-11687166.17, map.GetCurrentExtent().getCenterX(), 1);
    }

    @Test
    public void anAddressWithNoMatchSaysSo() {
        MapActivity map = OpenMap(_dashboard).get();
        Search(map, "999 Nowhere Rd");
        // A failed search plots nothing, so the toast text is the only thing there is to wait for.
        TestSession.WaitFor(() -> "No addresses were found.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(PlottedPoints(map).isEmpty());
    }

    @Test
    public void clearGraphicsTakesOffWhatWasPlotted() {
        MapActivity map = OpenMap(_dashboard).get();
        Search(map, "240 Cedar Ln");
        TestSession.WaitFor(() -> PlottedPoints(map).size() == 1);
        // Clear graphics removes both the plotted search result and any open callout.
        shadowOf(map).clickMenuItem(R.id.map_menu_clear_graphics);
        assertTrue(PlottedPoints(map).isEmpty());
        assertNull(Callout(map));
    }

    @Test
    public void theLocationButtonCyclesAndZoomsToTheFirstFix() {
        // Permission is granted before the map opens, so the location tool can start without a
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapActivity map = OpenMap(_dashboard).get();
        MenuItem locate = Menu(map).findItem(R.id.map_menu_locate);

        // First press: location on, shown by the gps_32 icon.
        map.onOptionsItemSelected(locate);
        assertEquals(R.drawable.gps_32, shadowOf(locate.getIcon()).getCreatedFromResId());
        // A GPS fix at latitude 39.7442 and longitude -104.9906, stamped with the current time, is
        // fed to the shadow LocationManager.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.7442);
        fix.setLongitude(-104.9906);
        fix.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(fix);
        // The expected centre is the fix in the map's metre coordinates: -104.9906 degrees times
        // about 111319.5 metres per degree gives about -11687500. X is waited on within 5 units,
        // then Y is checked within 5.
        TestSession.WaitFor(() -> Math.abs(map.GetCurrentExtent().getCenterX() - (-11687500.13)) < 5);
        assertEquals(4828839.45, map.GetCurrentExtent().getCenterY(), 5);

        // Second press switches to tracking and third press turns location off, so the button
        // cycles through three states.
        map.onOptionsItemSelected(locate);
        assertEquals(R.drawable.tracking, shadowOf(locate.getIcon()).getCreatedFromResId());
        map.onOptionsItemSelected(locate);
        assertEquals(R.drawable.gpsoff_32, shadowOf(locate.getIcon()).getCreatedFromResId());
    }

    /** Starts multi-select on the hydrants and turns the box tool on. */
    private static void StartBoxSelection(MapActivity map) {
        // The hydrant layer comes from the dialog spinner's selection; the select_many_box click
        // turns on the box tool that a later Drag relies on.
        map.onOptionsItemSelected(Menu(map).findItem(R.id.map_menu_multiselect));
        LaidOut(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.feature_selector_spinner));
        Press(AlertDialog.BUTTON_POSITIVE);
        map.findViewById(R.id.select_many_box).performClick();
    }

    @Test
    public void aDraggedBoxSelectsTheAssetsInIt() {
        MapActivity map = OpenMap(_dashboard).get();
        StartBoxSelection(map);
        // The box spans X -11687550 to -11687400 and Y 4828450 to 4828900. It holds the two
        // hydrant points -11687500,4828839 and -11687467,4828535 that the offline test plots.
        Drag(map, -11687550, 4828900, -11687400, 4828450);
        TestSession.WaitFor(() -> PanelList(map).getCount() == 2);
        assertEquals("2", ((TextView) map.findViewById(R.id.multiselect_count)).getText().toString());
        assertEquals(2, PlottedPoints(map).size());
    }

    @Test
    public void aBoxThatSelectsNothingLeavesTheListEmpty() {
        MapActivity map = OpenMap(_dashboard).get();
        StartBoxSelection(map);
        Drag(map, -11687790, 4828300, -11687700, 4828200);
        // An empty selection never changes the count, so this waits for loading to end instead.
        TestSession.WaitFor(() -> !map.ViewModel.getIsLoading());
        assertEquals(0, PanelList(map).getCount());
        assertEquals("0", ((TextView) map.findViewById(R.id.multiselect_count)).getText().toString());
    }

    @Test
    public void createFromAnAddressOffersTheAddressFoundAtTheTap() {
        MapActivity map = OpenMap(_dashboard).get();
        shadowOf(map).clickMenuItem(R.id.map_menu_create_address);
        // The tap lands a few units from the plotted point of 240 Cedar Ln, -11687166,4828593.
        Tap(map, -11687160, 4828590);
        // The dialog only appears once the address lookup at the tap returns, so this waits for
        // both the dialog and its value field.
        TestSession.WaitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.create_valuetext) != null);
        TextView address = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.create_valuetext);
        assertEquals("240 Cedar Ln, Lakeside, CO, 80203", address.getText().toString().trim());
    }

    /** The asset ids of the work order's asset records on the server, sorted. */
    private List<String> WorkOrderAssets(int workOrder) {
        List<String> assets = new ArrayList<>();
        // Asset records are the module-14 children of the module-48 record; each one's
        // AssetCommonID1 is collected.
        for (int id : RecordStore.of(_server).childIds(48, workOrder, 14))
            assets.add((String) RecordStore.of(_server).record(14, id).get("AssetCommonID1"));
        // Sorting makes the comparison independent of the order the server returns children in.
        Collections.sort(assets);
        return assets;
    }

    /** Waits for the form the map opened and for its record's number in the title. */
    private static FormActivity FormOpened(MapActivity map, String number) {
        FormActivity form = TestSession.Next(map, FormActivity.class);
        // getTitle returns a CharSequence, hence contentEquals; the record number shows in the
        // title once the form has loaded.
        TestSession.WaitFor(() -> number.contentEquals(form.getTitle()));
        return form;
    }

    private static MapActivity SelectTwoHydrants(MapActivity map) {
        StartBoxSelection(map);
        Drag(map, -11687550, 4828900, -11687400, 4828450);
        // Waits until both hydrants in the dragged box are listed in the panel.
        TestSession.WaitFor(() -> PanelList(map).getCount() == 2);
        return map;
    }

    @Test
    public void multiSelectMakesOneWorkOrderForAllTheAssets() {
        MapActivity map = SelectTwoHydrants(OpenMap(_dashboard).get());
        map.findViewById(R.id.multiselect_createworkorder).performClick();
        // A single confirm creates a new work order, the next number WO-2024-0013, which holds
        // both selected hydrants.
        Press(AlertDialog.BUTTON_POSITIVE);
        FormOpened(map, "WO-2024-0013");
        assertEquals(Arrays.asList("HYD-0001", "HYD-0002"), WorkOrderAssets(13));
    }

    /** Opens the map from work order 3 (show in map), so its tools offer to add to that work order. */
    private MapActivity OpenMapFromWorkOrder() {
        // A bare work order carrying only AutoNumber 3 and its number is enough for ViewInMap with
        // module 48.
        ModuleBusinessObject workOrder = new ModuleBusinessObject();
        workOrder.setPropertyValue("AutoNumber", "3");
        workOrder.setPropertyValue("WorkOrderNumber", "WO-2024-0003");
        TestSession.Get(ViewInMapProvider.class).ViewInMap(_dashboard, null, 48, new ArrayList<>(Arrays.asList(workOrder)));
        // The map is built from the intent that ViewInMap started, so it knows the work order it
        // came from.
        MapActivity map = Robolectric.buildActivity(MapActivity.class, Started(_dashboard, MapActivity.class)).setup().get();
        // Waits for the work order's one plotted point and for loading to end.
        TestSession.WaitFor(() -> PlottedPoints(map).size() == 1 && !map.ViewModel.getIsLoading());
        // Sets a view that contains the drag box used by SelectTwoHydrants, so the box's corners
        // fall on screen.
        map.map.setExtent(new Envelope(-11687800, 4828200, -11687100, 4829000));
        return map;
    }

    @Test
    public void multiSelectAddsTheAssetsToTheWorkOrderTheMapWasOpenedFrom() {
        MapActivity map = SelectTwoHydrants(OpenMapFromWorkOrder());
        map.findViewById(R.id.multiselect_createworkorder).performClick();
        // The second positive press answers the extra prompt shown when the map was opened from a
        // work order, so the assets join WO-2024-0003 instead of a new order.
        Press(AlertDialog.BUTTON_POSITIVE);
        Press(AlertDialog.BUTTON_POSITIVE);
        FormOpened(map, "WO-2024-0003");
        assertEquals(Arrays.asList("HYD-0001", "HYD-0002"), WorkOrderAssets(3));
    }

    /** Waits for the list the map opened to show its rows. */
    private static ListView ViewOpened(MapActivity map) {
        ViewActivity view = TestSession.Next(map, ViewActivity.class);
        ListView rows = view.findViewById(R.id.activity_view_recordList);
        // The list fills in asynchronously, so this waits for an adapter with at least one row.
        TestSession.WaitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        return rows;
    }

    @Test
    public void multiSelectMakesOneRequestForEachAsset() {
        MapActivity map = SelectTwoHydrants(OpenMap(_dashboard).get());
        map.findViewById(R.id.multiselect_createrequest).performClick();
        Press(AlertDialog.BUTTON_POSITIVE);
        ListView requests = ViewOpened(map);
        assertEquals(2, requests.getAdapter().getCount());
        // One request per asset: two rows, the first numbered RQ-2024-0007. With six requests
        // already on the server, module 50 ends with eight.
        assertEquals("RQ-2024-0007", ((ModuleBusinessObject) requests.getAdapter().getItem(0)).getPropertyValue("RequestNumber"));
        assertEquals(8, RecordStore.of(_server).records(50).size());
    }

    @Test
    public void multiSelectMakesInspectionsOfThePickedType() {
        MapActivity map = SelectTwoHydrants(OpenMap(_dashboard).get());
        map.findViewById(R.id.multiselect_createinspection).performClick();
        ListView types = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.inspectiontype_list);
        // Two inspection types are offered; row 1 is the one the later asserts expect to be named
        // Hydrant Flow Test.
        assertEquals(2, types.getCount());
        ClickRow(types, 1);
        Press(AlertDialog.BUTTON_POSITIVE);
        ListView inspections = ViewOpened(map);
        assertEquals(2, inspections.getAdapter().getCount());
        for (int i = 0; i < 2; i++)
            assertEquals("Hydrant Flow Test", ((ModuleBusinessObject) inspections.getAdapter().getItem(i)).getPropertyValue("InspectionType"));
    }

    /** Turns on the menu's create tool, taps the map and picks work order or request in the dialog. */
    private static void CreateAt(MapActivity map, int tool, int choice) {
        shadowOf(map).clickMenuItem(tool);
        // The same tap point as the address test, so address-based tools find 240 Cedar Ln here.
        Tap(map, -11687160, 4828590);
        // Waits for a dialog that holds the chosen button, which appears only once the tap has
        // been handled.
        TestSession.WaitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(choice) != null);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(choice).performClick();
    }

    /** The point the server located the record at. */
    private MapStore.XYLink PointOf(int moduleId, int recordId) {
        // Scans every XY link for the module and record pair, returning null when the server
        // located no such record.
        for (MapStore.XYLink link : MapStore.of(_server).xyLinks())
            if (link.ModuleId == moduleId && link.RecordId == recordId)
                return link;
        return null;
    }

    @Test
    public void aWorkOrderAtATappedPointOpensItsForm() {
        MapActivity map = OpenMap(_dashboard).get();
        CreateAt(map, R.id.map_menu_create_xy, R.id.create_workorder);
        FormOpened(map, "WO-2024-0013");
        // The new work order 13 is located within 2 units of the tapped point.
        assertEquals(-11687160, PointOf(48, 13).X, 2);
        assertEquals(4828590, PointOf(48, 13).Y, 2);
    }

    @Test
    public void aRequestAtATappedPointOpensItsForm() {
        MapActivity map = OpenMap(_dashboard).get();
        CreateAt(map, R.id.map_menu_create_xy, R.id.create_request);
        FormOpened(map, "RQ-2024-0007");
        assertEquals(-11687160, PointOf(50, 7).X, 2);
    }

    @Test
    public void aWorkOrderAtTheAddressFoundAtATapOpensItsForm() {
        MapActivity map = OpenMap(_dashboard).get();
        CreateAt(map, R.id.map_menu_create_address, R.id.create_workorder);
        FormActivity form = FormOpened(map, "WO-2024-0013");
        // The Street field holds the address found at the tap, not the raw coordinates.
        assertEquals("240 Cedar Ln, Lakeside, CO, 80203", RecordStore.of(_server).record(48, 13).get("Street"));

        // Show in map stays unavailable until the form allows it. The new map plots the address's
        // point, -11687166,4828593, rather than the tapped one.
        TestSession.WaitFor(() -> form.ViewModel.getCanViewInMap());
        shadowOf(form).clickMenuItem(R.id.showinmap);
        MapActivity shown = TestSession.Next(form, MapActivity.class);
        TestSession.WaitFor(() -> PlottedPoints(shown).contains("-11687166,4828593"));
    }

    @Test
    public void aTappedPointIsAddedToTheWorkOrderTheMapWasOpenedFrom() {
        MapActivity map = OpenMapFromWorkOrder();
        CreateAt(map, R.id.map_menu_create_xy, R.id.create_workorder);
        // The extra confirm adds the point to WO-2024-0003, as in the multi-select case.
        Press(AlertDialog.BUTTON_POSITIVE);
        FormOpened(map, "WO-2024-0003");
        assertEquals(-11687160, PointOf(48, 3).X, 2);
    }
}
