/*
 * Robolectric tests that drive the map screen against a back-end server started fresh for each
 * test. They draw markup or edit features of an editable layer, then check the result. Drawing and
 * tapping use Stroke, which turns map coordinates into touch events on the map view. Dialogs are
 * filled in through the latest dialog Robolectric recorded. Each test then reads the server's
 * MapStore to confirm what applyEdits stored, or checks the toast the app showed. The helpers read
 * the current extent and view size, so they work only on a map that OpenMap has already loaded.
 */
package com.solrerix.tablet2.gis;

import static com.solrerix.tablet2.gis.MapSteps.Callout;
import static com.solrerix.tablet2.gis.MapSteps.ClickRow;
import static com.solrerix.tablet2.gis.MapSteps.LaidOut;
import static com.solrerix.tablet2.gis.MapSteps.OpenMap;
import static com.solrerix.tablet2.gis.MapSteps.PanelList;
import static com.solrerix.tablet2.gis.MapSteps.Press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.esri.android.map.GraphicsLayer;
import com.esri.core.geometry.Envelope;
import com.fasterxml.jackson.databind.JsonNode;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.TestSession;
import com.solrerix.tablet2.gis.ui.MapActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import backend.BackEndServer;
import backend.MapStore;

/**
 * Redlining on the markup feature services and editing the features of an editable layer; every
 * change is sent to the feature service with applyEdits.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class MapEditingTest {
    /**
     * A new server is started before every test and stopped after it, so each test begins with the
     * server's initial features.
     */
    private BackEndServer _server;
    private Activity _dashboard;

    @Before
    public void startServer() throws Exception {
        _server = BackEndServer.start(0);
        // LogIn also sets the "stub.server" system property to this server's host, so the map's
        // services are requested from it.
        _dashboard = MapSteps.LogIn(_server);
    }

    @After
    public void stopServer() {
        TestSession.Stop(_server);
    }

    /**
     * The service is looked up by its REST path, e.g. "Markup/FeatureServer" becomes
     * "arcgis/rest/services/Markup/FeatureServer", and the layer by its index. Tests call this
     * inside WaitFor so that every poll reads the store again.
     */
    private List<MapStore.Feature> Features(String service, int layer) {
        MapStore store = MapStore.of(_server);
        return store.layer(store.service("arcgis/rest/services/" + service), layer).Features;
    }

    /** Finger down, through the points, up at the last (map coordinates); then time passes. */
    private static void Stroke(MapActivity map, double... xy) {
        // The extent is read once, so every point of the stroke is placed against the view as it
        // was before the first event.
        Envelope e = map.GetCurrentExtent();
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // Linear map-to-pixel scaling: with an extent of x 0..1000 and a 500 px wide view, x =
            // 250 gives 125 px.
            float x = (float) ((xy[i] - e.getXMin()) / (e.getXMax() - e.getXMin()) * map.map.getWidth());
            // Screen y grows downward, so the offset is measured from YMax: with y 0..800 and a
            // 400 px high view, y = 600 gives 100 px.
            float y = (float) ((e.getYMax() - xy[i + 1]) / (e.getYMax() - e.getYMin()) * map.map.getHeight());
            // The first pair is DOWN, the last pair is UP and any pair between is MOVE. For a
            // single pair i == 0 wins, so only DOWN is sent here.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Event times step 50 ms per array index, and i advances by 2, so the points of
            // (x0,y0,x1,y1,x2,y2) land at 0, 100 and 200 ms.
            map.map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50L * i, action, x, y, 0));
            // A one-point stroke gets its own UP 50 ms later, which turns it into a tap.
            if (xy.length == 2)
                map.map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        // Advancing the main looper a second lets posted and delayed gesture work run, and it
        // spaces strokes apart so they are handled as separate gestures.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The text box of the field's row in a dialog's attribute list. */
    private static EditText FieldInput(View content, String field) {
        // The row must be a ViewGroup tagged with the field name whose child at index 1 is the
        // EditText; any other layout makes the cast fail.
        return (EditText) ((ViewGroup) content.findViewWithTag(field)).getChildAt(1);
    }

    /** Opens the redlining tools once the markup layers have loaded. */
    private static MapActivity OpenRedlining(ActivityController<MapActivity> controller) {
        // The controller comes from OpenMap, which has already waited for the layers to load, so
        // the menu item acts on a ready map.
        MapActivity map = controller.get();
        shadowOf(map).clickMenuItem(R.id.map_menu_redlining);
        return map;
    }

    /** Gives the markup its notes and saves it. */
    private static void SaveMarkup(String notes) {
        // Only the latest alert dialog is used, so this must run right after the drawing or edit
        // step that opened the notes dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        FieldInput(shadowOf(dialog).getView(), "notes").setText(notes);
        Press(AlertDialog.BUTTON_POSITIVE);
    }

    /** Taps the map and waits for the callout listing the features found there. */
    private static View Selected(MapActivity map, double x, double y) {
        // A single coordinate pair makes Stroke a tap, and the callout appears asynchronously,
        // hence the wait.
        Stroke(map, x, y);
        TestSession.WaitFor(() -> Callout(map) != null);
        return Callout(map);
    }

    @Test
    public void markupPointLineAndPolygonAreSavedAndShownAfterAReload() {
        ActivityController<MapActivity> controller = OpenMap(_dashboard);
        MapActivity map = OpenRedlining(controller);
        map.findViewById(R.id.redlining_point).performClick();
        Stroke(map, -11686500, 4829000);
        SaveMarkup("Valve box");
        map.findViewById(R.id.redlining_polyline).performClick();
        Stroke(map, -11686600, 4828900, -11686500, 4828900, -11686400, 4828900);
        SaveMarkup("Trench");
        map.findViewById(R.id.redlining_polygon).performClick();
        Stroke(map, -11686600, 4829100, -11686400, 4829100, -11686500, 4829050);
        SaveMarkup("Dig area");
        // The polygon is saved last, so waiting for layer 2 to hold it means the point and line
        // requests have already been handled.
        TestSession.WaitFor(() -> Features("Markup/FeatureServer", 2).size() == 1);
        assertEquals("Trench", Features("Markup/FeatureServer", 1).get(0).attributes.get("notes"));
        // Three vertices were drawn, but the stored ring has 4 points: its first point is repeated
        // to close it.
        assertEquals(4, Features("Markup/FeatureServer", 2).get(0).geometry.path("rings").get(0).size());
        // Destroying the activity makes the next OpenMap build a new one, which can only show the
        // markup by loading it from the server.
        controller.pause().stop().destroy();

        MapActivity reloaded = OpenRedlining(OpenMap(_dashboard));
        reloaded.findViewById(R.id.redlining_select).performClick();
        Spinner found = Selected(reloaded, -11686500, 4829000).findViewById(R.id.callout_spinner);
        // The spinner fills asynchronously, so its count is awaited before it is read.
        TestSession.WaitFor(() -> found.getCount() == 3);
        // A TreeSet sorts the names, so the assertion does not depend on the order in which the
        // callout lists them.
        Set<String> shown = new TreeSet<>();
        for (int i = 0; i < 3; i++)
            shown.add(found.getItemAtPosition(i).toString());
        assertEquals("[Dig area, Trench, Valve box]", shown.toString());
    }

    @Test
    public void aSelectedMarkupIsEditedThenDeleted() {
        MapActivity map = OpenRedlining(OpenMap(_dashboard));
        map.findViewById(R.id.redlining_select).performClick();
        Selected(map, -11686000, 4828000).findViewById(R.id.btn_callout).performClick();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog is prefilled with the stored notes of the server's existing markup in layer
        // 0.
        assertEquals("Check valve", FieldInput(shadowOf(edit).getView(), "notes").getText().toString());
        SaveMarkup("Check valve, leaking");
        TestSession.WaitFor(() -> "Check valve, leaking".equals(Features("Markup/FeatureServer", 0).get(0).attributes.get("notes")));

        Selected(map, -11686000, 4828000).findViewById(R.id.btn_callout).performClick();
        // BUTTON_NEUTRAL on the edit dialog is followed by BUTTON_POSITIVE on the dialog it opens;
        // the wait below expects layer 0 to end up empty.
        Press(AlertDialog.BUTTON_NEUTRAL);
        Press(AlertDialog.BUTTON_POSITIVE);
        TestSession.WaitFor(() -> Features("Markup/FeatureServer", 0).isEmpty());
    }

    @Test
    public void aMarkupTheServiceRejectsShowsTheProblem() {
        MapActivity map = OpenRedlining(OpenMap(_dashboard));
        map.findViewById(R.id.redlining_point).performClick();
        Stroke(map, -11686500, 4829000);
        // Empty notes make the server refuse the add; the app reports this only by the toast
        // below.
        SaveMarkup("");
        TestSession.WaitFor(() -> "There was a problem adding a feature, see log for details".equals(ShadowToast.getTextOfLatestToast()));
        // Layer 0 still holds just the one feature it starts with, so the refused markup was not
        // added.
        assertEquals(1, Features("Markup/FeatureServer", 0).size());
    }

    /** Picks the editable layer (in name order) of the map's feature service and opens the editing panel. */
    private static MapActivity EditLayer(MapActivity map, int layer) {
        // The edit menu item is only used once the view model reports that feature layers can be
        // edited.
        TestSession.WaitFor(() -> map.ViewModel.getCanEditFeatureLayers());
        shadowOf(map).clickMenuItem(R.id.map_menu_edit_features);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        Spinner layers = picker.findViewById(R.id.feature_selector_spinner);
        // The spinner is laid out first so its adapter fills; two layers are expected, and the
        // index picks one of them.
        LaidOut(layers);
        TestSession.WaitFor(() -> layers.getCount() == 2);
        layers.setSelection(layer);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The first row of the panel list is clicked before returning, so callers can start
        // drawing at once.
        ClickRow(PanelList(map), 0);
        return map;
    }

    @Test
    public void aFeatureIsCreatedFromATemplateWithItsVerticesEdited() {
        MapActivity map = EditLayer(OpenMap(_dashboard).get(), 1);
        // Three taps add vertices A, B and C. In edit mode B is tapped and then moved to
        // (-11686100, 4829500). One vertex is then deleted, the delete undone and redone. The
        // saved path keeps 2 points, the second at B's new position.
        Stroke(map, -11686200, 4829600);
        Stroke(map, -11686000, 4829600);
        Stroke(map, -11686000, 4829800);
        map.findViewById(R.id.edit_layer).performClick();
        Stroke(map, -11686000, 4829600);
        Stroke(map, -11686100, 4829500);
        map.findViewById(R.id.delete_point).performClick();
        map.findViewById(R.id.undo_change).performClick();
        map.findViewById(R.id.redo_change).performClick();
        map.findViewById(R.id.save_layer).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        FieldInput(popup.findViewById(R.id.editable_features_container), "MAINID").setText("MAIN-03");
        popup.findViewById(R.id.feature_save).performClick();

        TestSession.WaitFor(() -> "Graphic was added successfully".equals(ShadowToast.getTextOfLatestToast()));
        // Index 2 because layer 1 already holds two features, so the new one is third.
        MapStore.Feature added = Features("Water/FeatureServer", 1).get(2);
        assertEquals("MAIN-03", added.attributes.get("MAINID"));
        // DIAMETER is not typed in the test, so it arrives with the template's attributes; 8L is
        // used because the stored value is a Long and Integer 8 would not be equal.
        assertEquals(8L, added.attributes.get("DIAMETER"));
        JsonNode path = added.geometry.path("paths").get(0);
        assertEquals(2, path.size());
        // Both coordinates are compared within 10 map units, since the tap went through pixel
        // rounding.
        assertEquals(-11686100, path.get(1).get(0).asDouble(), 10);
        assertEquals(4829500, path.get(1).get(1).asDouble(), 10);
    }

    /** Selects the feature at the point: its callout is shown on the screen, where the spinner picks its first feature. */
    private static View SelectFeature(MapActivity map, double x, double y) {
        View callout = Selected(map, x, y);
        // The callout view is attached to the activity, because otherwise it never gets a size and
        // LaidOut would wait forever.
        map.addContentView(callout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LaidOut(callout);
        callout.findViewById(R.id.btn_callout).performClick();
        // The editable fields container of the dialog opened by the callout button is returned;
        // its save and delete buttons sit outside it, so callers reach them through getRootView.
        return ShadowDialog.getLatestDialog().findViewById(R.id.editable_features_container);
    }

    @Test
    public void aSelectedFeatureIsSavedThenDeleted() {
        MapActivity map = EditLayer(OpenMap(_dashboard).get(), 0);
        map.findViewById(R.id.select_layer).performClick();
        View popup = SelectFeature(map, -11687466.73, 4828535.43);
        FieldInput(popup, "MANUFACTURER").setText("Lakeside Foundry");
        popup.getRootView().findViewById(R.id.feature_save).performClick();
        TestSession.WaitFor(() -> "Lakeside Foundry".equals(Features("Water/FeatureServer", 0).get(0).attributes.get("MANUFACTURER")));
        // HYDRANTID was not edited and must survive the save unchanged.
        assertEquals("HYD-0001", Features("Water/FeatureServer", 0).get(0).attributes.get("HYDRANTID"));

        map.findViewById(R.id.select_layer).performClick();
        SelectFeature(map, -11687466.73, 4828535.43).getRootView().findViewById(R.id.feature_delete).performClick();
        Press(AlertDialog.BUTTON_POSITIVE);
        TestSession.WaitFor(() -> "Graphic was deleted successfully".equals(ShadowToast.getTextOfLatestToast()));
        // After the delete, the first feature of layer 0 is HYD-0002, so HYD-0001 was removed.
        assertEquals("HYD-0002", Features("Water/FeatureServer", 0).get(0).attributes.get("HYDRANTID"));
    }

    @Test
    public void undoPastTheFirstVertexLeavesNothingToUndo() {
        MapActivity map = EditLayer(OpenMap(_dashboard).get(), 1);
        Stroke(map, -11686200, 4829600);
        // The first undo removes the only vertex; the second has nothing left and shows the toast.
        map.findViewById(R.id.undo_change).performClick();
        map.findViewById(R.id.undo_change).performClick();
        assertEquals("There is nothing to undo.", ShadowToast.getTextOfLatestToast());
        // The drawing layer is checked directly: no graphic is left after undoing the single
        // vertex.
        assertEquals(0, ((GraphicsLayer) MapSteps.LayerNamed(map, "Water Mains")).getGraphicIDs().length);
    }
}
