package com.solrerix.tablet2.gis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.esri.android.map.Callout;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.TestSession;
import com.solrerix.tablet2.gis.ui.MapActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackEndServer;

/**
 * Steps the map tests share: logging in with the mapping SDK stand-in pointed at the back-end
 * stand-in, opening the map from the dashboard, taps and drags in map coordinates, and reading
 * what the map shows.
 */
public final class MapSteps {
    private MapSteps() {
    }

    /** Logs in and returns the dashboard; the SDK stand-in's services are the server's. */
    public static Activity LogIn(BackEndServer server) throws Exception {
        System.setProperty("stub.server", "http://" + server.getHost());
        return TestSession.LogIn(server, "JDOE", "Field2024");
    }

    /** The next intent that starts an activity of the type (the queue is shared by all activities). */
    public static Intent Started(Activity activity, Class<? extends Activity> type) {
        Intent[] started = new Intent[1];
        TestSession.WaitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(type.getName()));
        return started[0];
    }

    /** Opens the map from the dashboard's menu and waits until its layers have loaded. */
    static ActivityController<MapActivity> OpenMap(Activity dashboard) {
        shadowOf(dashboard).clickMenuItem(R.id.menu_map);
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, Started(dashboard, MapActivity.class)).setup();
        MapActivity map = controller.get();
        TestSession.WaitFor(() -> map.ViewModel.getActiveBaseMap() != null && map.ViewModel.getActiveMapDetailLayerList() != null
                && map.ViewModel.getCanViewBookMarks() && !map.ViewModel.getIsLoading());
        return controller;
    }

    static Layer LayerNamed(MapActivity map, String name) {
        for (Layer layer : map.map.getLayers())
            if (name.equals(layer.getName()))
                return layer;
        return null;
    }

    private static float[] Screen(MapActivity map, double x, double y) {
        Envelope e = map.GetCurrentExtent();
        return new float[] { (float) ((x - e.getXMin()) / (e.getXMax() - e.getXMin()) * map.map.getWidth()),
                (float) ((e.getYMax() - y) / (e.getYMax() - e.getYMin()) * map.map.getHeight()) };
    }

    /** Taps the map at a point in map coordinates. */
    static void Tap(MapActivity map, double x, double y) {
        float[] at = Screen(map, x, y);
        long now = SystemClock.uptimeMillis();
        map.map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        map.map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
    }

    /** Drags a finger across the map from one point to another (map coordinates). */
    static void Drag(MapActivity map, double x1, double y1, double x2, double y2) {
        float[] from = Screen(map, x1, y1), to = Screen(map, x2, y2);
        long now = SystemClock.uptimeMillis();
        map.map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        for (int step = 1; step <= 4; step++)
            map.map.dispatchTouchEvent(MotionEvent.obtain(now, now + 100 * step, MotionEvent.ACTION_MOVE,
                    from[0] + (to[0] - from[0]) * step / 4, from[1] + (to[1] - from[1]) * step / 4, 0));
        map.map.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, to[0], to[1], 0));
    }

    /** The view the map's callout shows while it is shown, else null (the stand-in draws no callout). */
    public static View Callout(MapActivity map) {
        try {
            Field shown = Callout.class.getDeclaredField("_shown");
            Field content = Callout.class.getDeclaredField("_content");
            shown.setAccessible(true);
            content.setAccessible(true);
            return (boolean) shown.get(map.map.getCallout()) ? (View) content.get(map.map.getCallout()) : null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The points the map's graphics layer holds, as "x,y" rounded to metres. */
    public static List<String> PlottedPoints(MapActivity map) {
        List<String> points = new ArrayList<>();
        for (Layer layer : map.map.getLayers())
            if (layer.getClass() == GraphicsLayer.class)
                for (int id : ((GraphicsLayer) layer).getGraphicIDs()) {
                    Point p = MapHelper.GetPointFromGometry(((GraphicsLayer) layer).getGraphic(id).getGeometry());
                    points.add(Math.round(p.getX()) + "," + Math.round(p.getY()));
                }
        return points;
    }

    /** The list of the tool on show in the side panel. */
    static ListView PanelList(MapActivity map) {
        ViewGroup panel = map.findViewById(R.id.map_panel);
        for (int i = 0; i < panel.getChildCount(); i++)
            if (panel.getChildAt(i).getVisibility() == View.VISIBLE)
                return panel.getChildAt(i).findViewById(android.R.id.list);
        return null;
    }

    /** Runs frames until the view has been laid out (dialogs, rows and spinners lay out on the next frame). */
    public static void LaidOut(View view) {
        TestSession.WaitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return !view.isLayoutRequested() && view.getWidth() > 0;
        });
    }

    /** Clicks the row once it is laid out. */
    public static void ClickRow(ListView list, int position) {
        TestSession.WaitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return list.getChildCount() > position;
        });
        shadowOf(list).performItemClick(position);
    }

    /** Picks an item of the context menu of the panel list's row. */
    static void ContextMenuOfRow(MapActivity map, int position, int itemId) {
        ListView list = PanelList(map);
        LaidOut(list);
        RoboMenuItem item = new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, position);
            }
        };
        map.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
    }

    /** Presses a button of the latest dialog. */
    public static void Press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Fills in the latest text prompt and presses OK. */
    static void AnswerPrompt(String text) {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText(text);
        Press(AlertDialog.BUTTON_POSITIVE);
    }
}
