package com.solrerix.tablet2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.view.ActionMode;

import com.solrerix.tablet2.gis.MapSteps;
import com.solrerix.tablet2.gis.ui.MapActivity;
import com.solrerix.tablet2.ui.modules.FormActivity;
import com.solrerix.tablet2.ui.modules.MapAssetFormActivity;
import com.solrerix.tablet2.ui.modules.ViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import backend.BackEndServer;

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
        _server = BackEndServer.start(0);
        System.setProperty("stub.server", "http://" + _server.getHost());
    }

    @After
    public void stopServer() {
        TestSession.Stop(_server);
    }

    /** The map once it has plotted this many points. */
    private static MapActivity Plotted(MapActivity map, int count) {
        TestSession.WaitFor(() -> MapSteps.PlottedPoints(map).size() == count && !map.ViewModel.getIsLoading());
        return map;
    }

    /** Selects the first work order (WO-2024-0001) in the list and shows it in the map. */
    private MapActivity FirstWorkOrderInMap() throws Exception {
        ViewActivity view = RecordListJobsTest.OpenModule(_server, "Work Orders");
        assertEquals("WO-2024-0001", RecordFormJobsTest.RowValue(view, 0, "WorkOrderNumber"));
        ActionMode bar = RecordSelectionJobsTest.Select(view, 0);
        TestSession.WaitFor(() -> bar.getMenu().findItem(R.id.menu_views_select_map).isVisible());
        bar.getMenu().performIdentifierAction(R.id.menu_views_select_map, 0);
        return Plotted(TestSession.Next(view, MapActivity.class), 2);
    }

    @Test
    public void aListsSelectionShowsItsWorkOrdersAssetsInTheMap() throws Exception {
        List<String> points = MapSteps.PlottedPoints(FirstWorkOrderInMap());
        assertTrue(points.contains("-11687467,4828535"));
        assertTrue(points.contains("-11685931,4828521"));
    }

    @Test
    public void aFormsShowInMapShowsItsRecordsAssets() throws Exception {
        ViewActivity view = RecordListJobsTest.OpenModule(_server, "Work Orders");
        FormActivity form = RecordFormJobsTest.OpenRow(view, 1);
        TestSession.WaitFor(() -> form.ViewModel.getCanViewInMap());
        shadowOf(form).clickMenuItem(R.id.showinmap);
        MapActivity map = Plotted(TestSession.Next(form, MapActivity.class), 1);
        assertEquals("[-11687500,4828839]", MapSteps.PlottedPoints(map).toString());
    }
}
