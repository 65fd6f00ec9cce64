/*
 * Robolectric tests of the map screen against a back-end server started fresh for each test. They
 * cover start-up state, the sign-in prompt for a token-protected base map, and the map list's
 * layer, base-map and map tabs, including what the next visit restores from the local
 * repositories. They also cover bookmarks, identify taps with their popups and related records,
 * and plotting records passed to ViewInMapProvider. Each test acts through menus, panel rows, map
 * taps in map coordinates and dialog buttons. It then checks the view model, the map's layers,
 * toasts and the local SQL repositories. Some tests change the server's MapStore data before or
 * during a run to force a case.
 */
package com.solrerix.tablet2.gis;

import static com.solrerix.tablet2.gis.MapSteps.AnswerPrompt;
import static com.solrerix.tablet2.gis.MapSteps.Callout;
import static com.solrerix.tablet2.gis.MapSteps.ClickRow;
import static com.solrerix.tablet2.gis.MapSteps.ContextMenuOfRow;
import static com.solrerix.tablet2.gis.MapSteps.LayerNamed;
import static com.solrerix.tablet2.gis.MapSteps.OpenMap;
import static com.solrerix.tablet2.gis.MapSteps.PanelList;
import static com.solrerix.tablet2.gis.MapSteps.PlottedPoints;
import static com.solrerix.tablet2.gis.MapSteps.Started;
import static com.solrerix.tablet2.gis.MapSteps.Tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.esri.core.geometry.Envelope;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solrerix.rest.core.ModuleBusinessObject;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.RecordListJobsTest;
import com.solrerix.tablet2.TestSession;
import com.solrerix.tablet2.gis.providers.ViewInMapProvider;
import com.solrerix.tablet2.gis.repositories.BookmarkSQLRepository;
import com.solrerix.tablet2.gis.repositories.MapInfoSQLRepository;
import com.solrerix.tablet2.gis.ui.MapActivity;
import com.solrerix.tablet2.ui.modules.ViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackEndServer;
import backend.MapStore;

/**
 * The map screen opened from the dashboard: start-up, the map list's three tabs with what is kept
 * for the next visit, bookmarks, and identify with its popups.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class MapScreenTest {
    private BackEndServer _server;
    private Activity _dashboard;

    @Before
    public void startServer() throws Exception {
        // A new server for every test keeps edits to MapStore, such as the token URL or
        // CommonIdFieldName, from leaking into other tests.
        _server = BackEndServer.start(0);
        _dashboard = MapSteps.LogIn(_server);
    }

    @After
    public void stopServer() {
        TestSession.Stop(_server);
    }

    @Test
    public void startUpShowsTheDefaultMapWithItsLayersAndBaseMap() {
        MapActivity map = OpenMap(_dashboard).get();

        assertEquals("Water Network", map.ViewModel.getActiveMapSetup().Name);
        assertEquals("Streets", map.ViewModel.getActiveBaseMap().Name);
        assertTrue(LayerNamed(map, "Water").isVisible());
        assertFalse(LayerNamed(map, "Sewer").isVisible());
        // The centre is compared within one map unit to allow for floating-point rounding of the
        // extent.
        assertEquals(-11686650, map.GetCurrentExtent().getCenterX(), 1);
        assertEquals(4828850, map.GetCurrentExtent().getCenterY(), 1);
        // onCreateOptionsMenu is called on a fresh RoboMenu so that item visibility reflects the
        // state after loading, with the loading item hidden.
        RoboMenu menu = new RoboMenu(map);
        map.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.map_menu_maps).isVisible());
        assertTrue(menu.findItem(R.id.map_menu_bookmarks).isVisible());
        assertTrue(menu.findItem(R.id.map_menu_identify).isVisible());
        assertFalse(menu.findItem(R.id.map_menu_loading).isVisible());
    }

    @Test
    public void aBaseMapOnATokenServiceWithoutAnAccountAsksForTheMapSignIn() {
        ((ObjectNode) MapStore.of(_server).baseMaps().get(0)).put("TokenServiceUrl", "http://" + _server.getHost() + "/tokens");
        // The token URL is set before the map opens, so the first base map is loaded with it. With
        // no account for it, the Streets layer is never added and the sign-in dialog is shown.
        MapActivity map = OpenMap(_dashboard).get();

        assertNull(LayerNamed(map, "Streets"));
        assertEquals("Map Sign In", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void theMapListSwitchesLayersBaseMapsAndMapsAndTheNextVisitRestoresThem() {
        ActivityController<MapActivity> first = OpenMap(_dashboard);
        MapActivity map = first.get();
        shadowOf(map).clickMenuItem(R.id.map_menu_maps);
        // The panel list is created asynchronously, so the wait covers both its absence and its
        // item count.
        TestSession.WaitFor(() -> PanelList(map) != null && PanelList(map).getCount() == 2);

        map.findViewById(R.id.maptype_layer).performClick();
        // Row 4 of the layer tab turns the Sewer layer on, which start-up left hidden.
        ClickRow(PanelList(map), 4);
        assertTrue(LayerNamed(map, "Sewer").isVisible());

        map.findViewById(R.id.maptype_map).performClick();
        ClickRow(PanelList(map), 1);
        // Switching maps reloads the layers, so the wait is for the new map's Signs layer and for
        // loading to end; the new map's base map is Imagery.
        TestSession.WaitFor(() -> LayerNamed(map, "Signs") != null && !map.ViewModel.getIsLoading());
        assertEquals("Imagery", map.ViewModel.getActiveBaseMap().Name);

        map.findViewById(R.id.maptype_base).performClick();
        ClickRow(PanelList(map), 0);
        assertEquals("No BaseMap", map.ViewModel.getActiveBaseMap().Name);
        // The extent is captured before the activity is destroyed so the next visit's extent can
        // be compared with it.
        Envelope extent = map.GetCurrentExtent();
        first.pause().stop().destroy();

        MapActivity again = OpenMap(_dashboard).get();
        assertEquals("Streets", again.ViewModel.getActiveMapSetup().Name);
        assertEquals("No BaseMap", again.ViewModel.getActiveBaseMap().Name);
        assertEquals(extent.getXMin(), again.GetCurrentExtent().getXMin(), 1);
        // The local MapInfo record now holds map id 2, from which the next visit restores the map.
        assertEquals(2, TestSession.Get(MapInfoSQLRepository.class).GetFirstForClientAndUser().MapID);
    }

    @Test
    public void bookmarksAreAddedZoomedToRenamedAndDeleted() {
        MapActivity map = OpenMap(_dashboard).get();
        Envelope saved = map.GetCurrentExtent();
        shadowOf(map).clickMenuItem(R.id.map_menu_bookmarks);
        map.findViewById(R.id.bookmarks_add).performClick();
        AnswerPrompt("Main St hydrants");
        ListView list = PanelList(map);
        assertEquals("Main St hydrants", list.getItemAtPosition(0).toString());

        // The map is moved far away so that clicking the bookmark row must zoom back to the saved
        // extent.
        map.map.setExtent(new Envelope(-11680000, 4820000, -11679000, 4821000));
        ClickRow(list, 0);
        assertEquals(saved.getXMin(), map.GetCurrentExtent().getXMin(), 1);
        assertEquals(saved.getYMax(), map.GetCurrentExtent().getYMax(), 1);

        ContextMenuOfRow(map, 0, R.id.editBookmark);
        AnswerPrompt("Hydrant flushing");
        assertEquals("Hydrant flushing", PanelList(map).getItemAtPosition(0).toString());
        // The rename is checked both in the list and in the repository under map id 1.
        assertEquals("Hydrant flushing", TestSession.Get(BookmarkSQLRepository.class).GetByMapID(1).get(0).BookmarkName);

        ContextMenuOfRow(map, 0, R.id.editBookmark);
        // An empty name is refused with a toast, and the stored name stays as it was.
        AnswerPrompt("");
        assertEquals("A bookmark name is required.", ShadowToast.getTextOfLatestToast());
        assertEquals("Hydrant flushing", TestSession.Get(BookmarkSQLRepository.class).GetByMapID(1).get(0).BookmarkName);

        ContextMenuOfRow(map, 0, R.id.removeBookmark);
        assertEquals(0, PanelList(map).getCount());
        assertTrue(TestSession.Get(BookmarkSQLRepository.class).GetByMapID(1).isEmpty());
    }

    @Test
    public void aTapIdentifiesTheFeaturesThereAndOpensTheirRelatedRecords() {
        MapActivity map = OpenMap(_dashboard).get();
        Tap(map, -11687500.13, 4828839.45);
        TestSession.WaitFor(() -> Callout(map) != null);
        Spinner found = Callout(map).findViewById(R.id.callout_spinner);
        assertEquals(1, found.getCount());
        assertEquals("Hydrants - HYD-0002", found.getSelectedItem().toString());

        Callout(map).findViewById(R.id.btn_callout).performClick();
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        ListView attributes = details.findViewById(R.id.identify_listview);
        // Six attribute rows are expected for the hydrant, and the inspection button is shown for
        // it.
        assertEquals(6, attributes.getCount());
        assertEquals(View.VISIBLE, details.findViewById(R.id.btn_inspection).getVisibility());
        details.findViewById(R.id.btn_relate).performClick();

        ListView related = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.relate_listview);
        // The related list's adapter is set asynchronously, so the rows are read only after it
        // exists.
        TestSession.WaitFor(() -> related.getAdapter() != null);
        assertEquals(2, related.getCount());
        assertEquals("Work Orders - 1", related.getItemAtPosition(0).toString());
        assertEquals("Requests - 1", related.getItemAtPosition(1).toString());
        ClickRow(related, 1);
        ViewActivity requests = TestSession.Next(map, ViewActivity.class);
        // The Requests row opens ViewActivity with module 50, whose list must show the one related
        // record.
        assertEquals(50, requests.getIntent().getIntExtra("moduleID", 0));
        TestSession.WaitFor(() -> RecordListJobsTest.Rows(requests) != null && RecordListJobsTest.Rows(requests).getCount() == 1);
    }

    @Test
    public void aWorkOrderOrRequestTheServerRefusesForTheFeatureCanBeAskedForAgain() {
        MapActivity map = OpenMap(_dashboard).get();
        Tap(map, -11687500.13, 4828839.45);
        TestSession.WaitFor(() -> Callout(map) != null);
        Callout(map).findViewById(R.id.btn_callout).performClick();
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        // The server no longer finds the asset by its common id, and says so.
        for (JsonNode layer : MapStore.of(_server).mapSetups().findParents("CommonIdFieldName"))
            ((ObjectNode) layer).put("CommonIdFieldName", "NONE");

        // Each button is pressed twice to check that a refused request can be asked for again.
        for (int button : new int[] { R.id.btn_workorder, R.id.btn_workorder, R.id.btn_request, R.id.btn_request }) {
            // The reset makes the wait match a toast from this press, not from the previous one.
            ShadowToast.reset();
            details.findViewById(button).performClick();
            TestSession.WaitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("No asset HYD-0002"));
        }
    }

    @Test
    public void aTapNearAnAssetShowsTheNearestOne() {
        MapActivity map = OpenMap(_dashboard).get();
        // The extent is narrowed to 100 × 50 map units before the tap.
        map.map.setExtent(new Envelope(-11687520, 4828510, -11687420, 4828560));
        // The tap is 6 map units east of the point MapEditingTest uses to select HYD-0001, and
        // HYD-0001 is expected in the callout.
        Tap(map, -11687460.73, 4828535.43);
        TestSession.WaitFor(() -> Callout(map) != null);
        Spinner found = Callout(map).findViewById(R.id.callout_spinner);
        assertEquals("Hydrants - HYD-0001", found.getSelectedItem().toString());
    }

    @Test
    public void aTapWhereThereAreNoFeaturesSaysSo() {
        MapActivity map = OpenMap(_dashboard).get();
        Tap(map, -11687750, 4828250);
        TestSession.WaitFor(() -> "No features were found at this location.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Callout(map));
    }

    private static ModuleBusinessObject Record(int autoNumber) {
        // Only AutoNumber is set, as a string.
        ModuleBusinessObject record = new ModuleBusinessObject();
        record.setPropertyValue("AutoNumber", String.valueOf(autoNumber));
        return record;
    }

    @Test
    public void showInMapPlotsTheRecordsAssetsPointsAndAddresses() {
        ArrayList<ModuleBusinessObject> requests = new ArrayList<>(Arrays.asList(Record(2), Record(1), Record(4)));
        // The requests are passed in the order 2, 1, 4. The map activity is then built from the
        // intent the call started, not from the menu.
        TestSession.Get(ViewInMapProvider.class).ViewInMap(_dashboard, null, 50, requests);
        MapActivity map = Robolectric.buildActivity(MapActivity.class, Started(_dashboard, MapActivity.class)).setup().get();
        // Both conditions are awaited, since points can be plotted before loading ends.
        TestSession.WaitFor(() -> PlottedPoints(map).size() == 3 && !map.ViewModel.getIsLoading());

        // Points are compared as "x,y" strings rounded to whole map units, so plotting order does
        // not matter.
        List<String> points = PlottedPoints(map);
        assertTrue(points.contains("-11687500,4828839"));
        assertTrue(points.contains("-11687560,4829300"));
        assertTrue(points.contains("-11687166,4828593"));
        assertNotNull(Callout(map));
        Spinner assets = Callout(map).findViewById(R.id.callout_spinner);
        assertEquals("Hydrants - HYD-0002", assets.getSelectedItem().toString());
    }
}
