/*
 * Tests "show in map" from two places, a record list's selection bar and a form's menu item. InMap
 * opens a module, selects rows and picks the map item, then Plotted waits until MapActivity has
 * plotted the expected number of points and stopped loading. Points are compared as "x,y" strings
 * from MapSteps. The inline asset form is found by AssetForm, which polls the map's fragments
 * until one shows the wanted asset and is idle. Field, Asset and ShownWhole read the form's
 * inputs, the backend's asset links and the layout of its buttons.
 */
package com.solrerix.tablet2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.esri.core.geometry.Point;
import com.solrerix.rest.core.ModuleBusinessObject;
import com.solrerix.tablet2.gis.MapSteps;
import com.solrerix.tablet2.gis.providers.ViewInMapProvider;
import com.solrerix.tablet2.gis.ui.MapActivity;
import com.solrerix.tablet2.offline.OfflineSteps;
import com.solrerix.tablet2.ui.modules.FormActivity;
import com.solrerix.tablet2.ui.modules.MapAssetFormActivity;
import com.solrerix.tablet2.ui.modules.ViewActivity;
import com.solrerix.tablet2.ui.modules.input.BoundInputBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.BackEndServer;
import backend.MapStore;

/**
 * Show in map from the records: a record list's selection and a form open the map with their
 * records' assets, whose inline forms step through them, save and mark complete.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class ShowInMapJobsTest {
    private BackEndServer _server;

    @Before
    public void startServer() throws Exception {
        // Each test starts its own server.
        _server = BackEndServer.start(0);
        // Gives this test's server host under stub.server, so code that reads that property
        // reaches this instance.
        System.setProperty("stub.server", "http://" + _server.getHost());
    }

    @After
    public void stopServer() {
        TestSession.Stop(_server);
    }

    /** The map once it has plotted this many points. */
    private static MapActivity Plotted(MapActivity map, int count) {
        // Waits on both the plotted count and the loading flag, so points that are still arriving
        // cannot satisfy an earlier count.
        TestSession.WaitFor(() -> MapSteps.PlottedPoints(map).size() == count && !map.ViewModel.getIsLoading());
        return map;
    }

    /** Selects the rows in the module's list and shows them in the map, once it has plotted this many points. */
    private MapActivity InMap(String module, int points, int... rows) throws Exception {
        ViewActivity view = RecordListJobsTest.OpenModule(_server, module);
        // Select starts the selection bar, and its map item is only used once it is visible.
        ActionMode bar = RecordSelectionJobsTest.Select(view, rows);
        TestSession.WaitFor(() -> bar.getMenu().findItem(R.id.menu_views_select_map).isVisible());
        bar.getMenu().performIdentifierAction(R.id.menu_views_select_map, 0);
        return Plotted(TestSession.Next(view, MapActivity.class), points);
    }

    /** Shows the first work order (WO-2024-0001) in the map. */
    private MapActivity FirstWorkOrderInMap() throws Exception {
        // Row 0 of Work Orders plots 2 asset points.
        return InMap("Work Orders", 2, 0);
    }

    @Test
    public void aListsSelectionShowsItsWorkOrdersAssetsInTheMap() throws Exception {
        List<String> points = MapSteps.PlottedPoints(FirstWorkOrderInMap());
        assertTrue(points.contains("-11687467,4828535"));
        assertTrue(points.contains("-11685931,4828521"));
    }

    @Test
    public void everySelectedWorkOrdersAssetsAreShown() throws Exception {
        // Adding row 1 to row 0 brings the count from 2 to 3, and the third point is the one this
        // checks for.
        List<String> points = MapSteps.PlottedPoints(InMap("Work Orders", 3, 0, 1));
        assertTrue(points.contains("-11687500,4828839"));
    }

    @Test
    public void selectedAssetsShowThemselvesInTheMap() throws Exception {
        // Rows 2 and 8 are hydrants themselves, and each plots one point.
        assertEquals(2, MapSteps.PlottedPoints(InMap("Hydr", 2, 2, 8)).size());
    }

    @Test
    public void aFormsShowInMapShowsItsRecordsAssets() throws Exception {
        ViewActivity view = RecordListJobsTest.OpenModule(_server, "Work Orders");
        FormActivity form = RecordFormJobsTest.OpenRow(view, 1);
        // The form's map item only works once its view model allows it, so the test waits for that
        // first.
        TestSession.WaitFor(() -> form.ViewModel.getCanViewInMap());
        shadowOf(form).clickMenuItem(R.id.showinmap);
        MapActivity map = Plotted(TestSession.Next(form, MapActivity.class), 1);
        // The work order at row 1 has a single asset point.
        assertEquals("[-11687500,4828839]", MapSteps.PlottedPoints(map).toString());
    }

    @Test
    public void recordsLocatedFarApartAreAllInTheShownExtent() throws Exception {
        Activity dashboard = MapSteps.LogIn(_server);
        // The objects carry only AutoNumber, so the provider has to find each request's location
        // from the backend.
        ArrayList<ModuleBusinessObject> requests = new ArrayList<>();
        for (String autoNumber : new String[] { "1", "4" }) { // request 1 at an XY, request 4 at an address
            requests.add(new ModuleBusinessObject());
            requests.get(requests.size() - 1).setPropertyValue("AutoNumber", autoNumber);
        }
        // Calls the provider straight from the dashboard, skipping any list or form.
        TestSession.Get(ViewInMapProvider.class).ViewInMap(dashboard, null, 50, requests);
        MapActivity map = Plotted(TestSession.Next(dashboard, MapActivity.class), 2);
        // The extent must take in both far-apart points.
        assertTrue(map.GetCurrentExtent().contains(new Point(-11687560, 4829300)));
        assertTrue(map.GetCurrentExtent().contains(new Point(-11687166.17, 4828593.33)));
    }

    /** The text box of the field in the inline form, or null before the form is built. */
    private static EditText Field(Fragment form, String property) {
        // Returns null until the fragment has a view with a field container.
        ViewGroup fields = form.getView() == null ? null : form.getView().findViewById(R.id.fieldcontainer);
        // Only direct children of the container are searched, and the first input bound to the
        // property wins.
        for (int i = 0; fields != null && i < fields.getChildCount(); i++)
            if (fields.getChildAt(i) instanceof BoundInputBase && property.equals(((BoundInputBase<?>) fields.getChildAt(i)).FormFieldDetail.PropertyName))
                return OfflineSteps.Find(fields.getChildAt(i), EditText.class).get(0);
        return null;
    }

    /** The inline form on show in the map's panel once it shows this asset. */
    public static MapAssetFormActivity AssetForm(android.app.Activity map, String asset) {
        // A one-element array lets the lambda hand back the fragment it finds.
        MapAssetFormActivity[] shown = new MapAssetFormActivity[1];
        TestSession.WaitFor(() -> {
            // Checks every fragment on each poll, and a later match replaces an earlier one.
            for (Fragment f : map.getFragmentManager().getFragments())
                if (f instanceof MapAssetFormActivity && f.isVisible() && Field(f, "AssetCommonID1") != null
                        && asset.equals(Field(f, "AssetCommonID1").getText().toString()) && Boolean.FALSE.equals(((MapAssetFormActivity) f).ViewModel.getIsBusy()))
                    shown[0] = (MapAssetFormActivity) f;
            return shown[0] != null;
        });
        return shown[0];
    }

    private MapStore.AssetLink Asset(int autoNumber) {
        // Searches the store's asset links one by one and returns null when no link has the auto
        // number.
        for (MapStore.AssetLink link : MapStore.of(_server).assetLinks())
            if (link.AssetAutoNumber == autoNumber)
                return link;
        return null;
    }

    /** True when the button, if shown, lies within the map's side panel with no word of its text broken over lines. */
    private static boolean ShownWhole(Button button, android.app.Activity map) {
        // A button that is not shown cannot be cut off, so it passes.
        if (button.getVisibility() != View.VISIBLE)
            return true;
        View panel = map.findViewById(R.id.map_panel);
        int[] at = new int[2];
        int[] panelAt = new int[2];
        button.getLocationInWindow(at);
        panel.getLocationInWindow(panelAt);
        // The button needs a real width, and its left and right edges must lie inside the panel's.
        return button.getWidth() > 0 && at[0] >= panelAt[0] && at[0] + button.getWidth() <= panelAt[0] + panel.getWidth()
                && button.getLineCount() <= button.getText().toString().split(" ").length;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theInlineAssetFormStepsThroughTheAssetsSavesAndMarksComplete() throws Exception {
        MapActivity map = FirstWorkOrderInMap();
        shadowOf(map).clickMenuItem(R.id.map_menu_assets);
        View buttons = AssetForm(map, "HYD-0001").getView();
        // Makes sure the form has been laid out before the button positions are read.
        MapSteps.LaidOut(buttons.findViewById(R.id.save));
        for (int id : new int[] { R.id.PreviousAsset, R.id.NextAsset, R.id.shrinker, R.id.normaler, R.id.expander, R.id.camera,
                R.id.documents, R.id.mark_complete, R.id.save })
            assertTrue(ShownWhole(buttons.findViewById(id), map));
        // The next asset after HYD-0001 is HYD-0030, and the previous button brings the form back
        // to HYD-0001.
        buttons.findViewById(R.id.NextAsset).performClick();
        AssetForm(map, "HYD-0030").getView().findViewById(R.id.PreviousAsset).performClick();
        MapAssetFormActivity form = AssetForm(map, "HYD-0001");

        EditText category = Field(form, "CategoryCode");
        // Focus is taken and given up around the edit, as it is when a user types into the field.
        category.requestFocus();
        category.setText("REPAIR");
        category.clearFocus();
        form.getView().findViewById(R.id.save).performClick();
        TestSession.WaitFor(() -> ShadowToast.showedToast("Save Complete"));
        // HYD-0001's link has asset auto number 1401, and the backend now holds the saved
        // category.
        assertEquals("REPAIR", Asset(1401).Values.get("CategoryCode"));

        form.getView().findViewById(R.id.mark_complete).performClick();
        // The flag in the store and an idle form must both be true before the completion date is
        // checked.
        TestSession.WaitFor(() -> Asset(1401).IsComplete && Boolean.FALSE.equals(form.ViewModel.getIsBusy()));
        assertTrue(Field(form, "CompletionDate").getText().length() > 0);
        shadowOf(map).clickMenuItem(R.id.map_menu_assets);
        // With the only asset now complete, asking for the assets gives this toast.
        assertEquals("All assets are complete.", ShadowToast.getTextOfLatestToast());
    }
}
