/*
 * Adds a map redlining toolbar with point, polyline, polygon and select buttons that switch the
 * mode held in _currentState. The nested TouchListener reads that mode on every map gesture: it
 * builds a shape, previews it on DrawingLayer, then opens an attribute dialog that posts the new
 * feature through applyEdits. In select mode it queries each registered feature layer around the
 * tap, merges the answers and shows them in a callout whose edit button opens the update and
 * delete dialog. Layers are found by position (0 point, 1 polyline, 2 polygon), so the order of
 * AddLayer calls matters. onCreateView must run before AddLayer, and Initialize before any button
 * is pressed.
 */
package com.solrerix.tablet2.gis.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.esri.android.map.Callout;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapOnTouchListener;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.CodedValueDomain;
import com.esri.core.map.Domain;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.tasks.ags.query.Query;
import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.UserSettings;
import com.solrerix.android.core.UserSettingsSQLRepository;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.android.core.ui.LoadingIndicator;
import com.solrerix.android.core.ui.input.DateInput;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.IActionT;
import com.solrerix.core.IFuncT;
import com.solrerix.core.ILoggingService;
import com.solrerix.core.enumeration.KeyValuePair;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.core.exceptions.NotImplementedException;
import com.solrerix.rest.ICurrentUserProvider;
import com.solrerix.rest.communication.ICurrentRestClientProvider;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.gis.MapHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The enable and disable hooks at the end of the class put the toolbar back to no mode, and on
 * disable they also return the map to its default touch handling.
 */
public class RedliningToolbarFragment extends Fragment implements IHaveEnableDisableState{

    /**
     * Layers are looked up by position through GetLayerIndex: points at 0, polylines at 1,
     * polygons at 2. AddLayer appends every named layer whatever its suffix, so the call order
     * alone decides which layer sits at each index.
     */
    ArrayList<ArcGISFeatureLayer> _featureLayers = new ArrayList<ArcGISFeatureLayer>();
    MapView _map;
    /**
     * Holds the preview graphics drawn while a shape is being made. ResetTouchListener empties it
     * with removeAll.
     */
    GraphicsLayer DrawingLayer;
    LoadingIndicator _progress;
    /**
     * Loaded once in onCreateView. Its PlottedColor colours every preview marker, line and fill.
     */
    UserSettings _userSettings;
    /**
     * One instance is created in Initialize and shared by all modes, so its graphicID and
     * currentPoly carry over from one shape to the next until reset.
     */
    TouchListener _touchListener;

    @Inject UserSettingsSQLRepository _userSettingsSQLRepository;
    @Inject ICurrentUserProvider _currentUserProvider;
    @Inject ICurrentRestClientProvider _currentRestClientProvider;
    @Inject FeedbackService _feedback;
    @Inject ILoggingService _logging;

    ImageView _btn_point;
    ImageView _btn_polyline;
    ImageView _btn_polygon;
    ImageView _btn_select;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Injection has to come first, because the @Inject repository and providers are used at
        // the end of this method to load the user settings.
        AndroidHelperMethods.RoboInject(this);
        View contentView = inflater.inflate(R.layout.redlining_fragment, null);

        contentView.setBackgroundResource(R.drawable.border_background);
        _btn_point = (ImageView)contentView.findViewById(R.id.redlining_point);
        _btn_point.setOnClickListener(this.Point_OnClick);
        // The three drawing buttons stay hidden until AddLayer receives a layer whose name has the
        // matching suffix. The select button is always shown.
        _btn_point.setVisibility(View.GONE);

        _btn_polyline = (ImageView)contentView.findViewById(R.id.redlining_polyline);
        _btn_polyline.setOnClickListener(this.Polyline_OnClick);
        _btn_polyline.setVisibility(View.GONE);

        _btn_polygon = (ImageView)contentView.findViewById(R.id.redlining_polygon);
        _btn_polygon.setOnClickListener(this.Polygon_OnClick);
        _btn_polygon.setVisibility(View.GONE);


        _btn_select = (ImageView)contentView.findViewById(R.id.redlining_select);
        _btn_select.setOnClickListener(this.Select_OnClick);

        _progress = (LoadingIndicator)contentView.findViewById(R.id.redlining_progress);

        // The settings are keyed by the current user together with the AutoNumber of the current
        // REST client.
        _userSettings = _userSettingsSQLRepository.GetBy(_currentUserProvider.getCurrentUser(), _currentRestClientProvider.getCurrentRestClient().AutoNumber);

        return contentView;
    }

    /**
     * Must be called before any toolbar button is clicked, because the click handlers attach
     * _touchListener to _map. Calling it again creates a new listener, which drops any shape that
     * is still being drawn.
     */
    public void Initialize(MapView map){
        _map = map;
        _touchListener = new TouchListener(getActivity(), _map);
    }

    /**
     * Toolbar modes. none means the touch listener passes every gesture to the base map handling.
     */
    public enum state
    {
        none,
        point,
        polyline,
        polygon,
        select
    };

    /**
     * Read by the touch listener on each gesture and changed only through ResetButtonSelection.
     */
    private state _currentState = state.none;


    /**
     * Stores the new mode, then hides the callout and clears the layer selections. It sets all
     * four icons to their plain images and then swaps in the selected image for the matching
     * button only, so state.none leaves every button plain. The touch listener stays attached.
     */
    public void ResetButtonSelection(state targetState){
        _currentState = targetState;
        ClearSelection();

        _btn_point.setImageResource(R.drawable.redline_point);
        _btn_polyline.setImageResource(R.drawable.redline_line);
        _btn_polygon.setImageResource(R.drawable.redline_poly);
        _btn_select.setImageResource(R.drawable.redline_tap);

        switch(targetState){

            case point: _btn_point.setImageResource(R.drawable.redline_point_select);
                break;
            case polyline: _btn_polyline.setImageResource(R.drawable.redline_line_select);
                break;
            case polygon: _btn_polygon.setImageResource(R.drawable.redline_poly_select);
                break;
            case select: _btn_select.setImageResource(R.drawable.redline_tap_select);
                break;
            default:
                break;
        }

    }

    /**
     * Each button toggles. Pressing the active mode again goes back to none, and pressing another
     * mode switches to it and attaches the shared touch listener. Attaching it a second time has
     * no further effect, because it is the same instance.
     */
    View.OnClickListener Point_OnClick = new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            if(_currentState == state.point){
                ResetButtonSelection(state.none);
            }else{
                ResetButtonSelection(state.point);
                _map.setOnTouchListener(_touchListener);
            }
        }
    };

    View.OnClickListener Polyline_OnClick = new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            if(_currentState == state.polyline) {
                ResetButtonSelection(state.none);
            }else {
                ResetButtonSelection(state.polyline);
                _map.setOnTouchListener(_touchListener);
            }
        }
    };

    View.OnClickListener Polygon_OnClick = new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            if(_currentState == state.polygon) {
                ResetButtonSelection(state.none);
            }else {
                ResetButtonSelection(state.polygon);
                _map.setOnTouchListener(_touchListener);
            }
        }
    };

    View.OnClickListener Select_OnClick = new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            if(_currentState == state.select) {
                ResetButtonSelection(state.none);
            }else {
                ResetButtonSelection(state.select);
                _map.setOnTouchListener(_touchListener);
            }
        }
    };


    /**
     * Turns map gestures into redlining actions according to _currentState. Gestures it doesn't
     * handle go to the base MapOnTouchListener, so the map still pans and zooms.
     */
    class TouchListener extends MapOnTouchListener{

        public TouchListener(Context context, MapView mapView) {
            super(context, mapView);
        }

        /**
         * Id of the preview graphic in DrawingLayer, or -1 when there is none. The first drag move
         * adds the graphic and later moves update it. Only ResetTouchListener sets it back to -1.
         */
        int graphicID = -1;

        /**
         * The first move of a drag opens a path at the start point, and each move then adds the
         * new finger position as a vertex. For example, a drag from A past B to C gives the path
         * A, B, C. Polyline and polygon modes consume the event, so the map doesn't pan while
         * drawing.
         */
        @Override
        public boolean onDragPointerMove(MotionEvent from, MotionEvent to) {
            switch(_currentState){
                case polyline:
                    if(currentPoly == null){
                        this.InitiateMoving(from, new Polyline());
                    }
                    this.MovePolyLinePathTo(to);
                    return true;
                case polygon:
                    if(currentPoly == null){
                        this.InitiateMoving(from, new Polygon());
                    }
                    this.MovePolyGonPathTo(to);
                    return true;
                default:
                    return super.onDragPointerMove(from, to);
            }
        }

        /**
         * Lifting the finger ends the shape with the release point as its last vertex. When
         * nothing is being drawn, the event goes to the base handling.
         */
        @Override
        public boolean onDragPointerUp(MotionEvent from, MotionEvent to) {
            if(this.CanFinishRedliningItem(to)){ return true;}
            return super.onDragPointerUp(from, to);
        }

        /**
         * The tap's screen position is turned into map coordinates once, and point and select
         * modes both use it.
         */
        @Override
        public boolean onSingleTap(MotionEvent e) {
            Point point = _map.toMapPoint(e.getX(), e.getY());
            switch (_currentState){
                case point:
                    this.PointCreation(point);
                    return true;
                // In line and polygon modes a tap ends a shape in progress. With no shape in
                // progress the tap gets the normal map behaviour.
                case polyline:
                case polygon:
                    if(this.CanFinishRedliningItem(e)){return true;}
                    return super.onSingleTap(e);
                case select:
                    this.IdentifyLayer(point);
                    return true;
                default:
                    return super.onSingleTap(e);
            }
        }

        /**
         * A fast swipe can arrive as a fling with no move events. If no path exists yet, one is
         * started at from and extended to to, and then it is finished with whichever event is the
         * release. The finishing step adds the release point as another vertex. The fling is
         * always consumed in these modes, so the map does not fling-pan.
         */
        @Override
        public boolean onFling(MotionEvent from, MotionEvent to, float velocityX, float velocityY) {
            switch (_currentState){
                case polyline:
                case polygon:
                    if(to.getAction() == MotionEvent.ACTION_UP) {
                        if(currentPoly == null) {
                            this.onDragPointerMove(from, to);
                        }
                        this.CanFinishRedliningItem(to);
                    }else if(from.getAction() == MotionEvent.ACTION_UP) {
                        if(currentPoly == null) {
                            this.onDragPointerMove(from, to);
                        }
                        this.CanFinishRedliningItem(from);
                    }
                    return true;
                default:
                    return super.onFling(from, to, velocityX, velocityY);
            }
        }

        /**
         * Ending a pinch also ends a shape in progress.
         */
        @Override
        public boolean onPinchPointersUp(MotionEvent e) {
            if(this.CanFinishRedliningItem(e)){return true;}
            return super.onPinchPointersUp(e);
        }

        /**
         * The path being drawn, or null between shapes. InitiateMoving sets it and
         * CanFinishRedliningItem clears it.
         */
        MultiPath currentPoly;

        /**
         * startPath opens the first figure at the event's map point. Each later lineTo extends
         * that figure.
         */
        private void InitiateMoving(MotionEvent event, MultiPath polyLine){
            currentPoly = polyLine;
            currentPoly.startPath(_map.toMapPoint(event.getX(), event.getY()));
        }

        /**
         * Returns false when no shape is in progress or the mode is not polyline or polygon, and
         * the caller then falls back to default handling. Otherwise it always returns true, with
         * or without a template, and sets currentPoly back to null. The add dialog keeps its own
         * reference to the finished shape, so the next drag starts a new one.
         */
        private boolean CanFinishRedliningItem(MotionEvent e) {

            // If no poly line is being drawn yet, nothing to finish
            if( currentPoly == null){ return false; }

            // Pick the layer according to the state
            ArcGISFeatureLayer layer = null;
            switch (_currentState)
            {
                case polyline:
                    layer = _featureLayers.get(1);
                    break;
                case polygon:
                    layer = _featureLayers.get(2);
                    break;
                default:
                    return false;
            }

            // Complete the line
            currentPoly.lineTo(_map.toMapPoint(e.getX(), e.getY()));

            // Lastly return an add feature UI to gather attribute data
            ArrayList<FeatureTemplate> templates = MapHelper.GetTemplates(layer);

            // The first template is used. With none, the preview is removed and the user is told.
            if(templates.size() > 0){
                AddFeature(templates.get(0), currentPoly, layer);
            }else{
                ResetTouchListener();
                _feedback.InformUser("This layer does not have a template.");
            }

            currentPoly = null;
            return true;
        }

        /**
         * The polygon preview is filled in PlottedColor with alpha 100, so the map shows through,
         * and has a 2-pixel outline. After the first move, only the geometry of the same graphic
         * is updated.
         */
        private void MovePolyGonPathTo(MotionEvent e) {
            currentPoly.lineTo(_map.toMapPoint(e.getX(), e.getY()));

            if(graphicID == -1){
                SimpleFillSymbol markerSymbol = new SimpleFillSymbol(_userSettings.PlottedColor);
                markerSymbol.setOutline(new SimpleLineSymbol(_userSettings.PlottedColor, 2));
                markerSymbol.setAlpha(100);
                Graphic g = new Graphic(currentPoly, markerSymbol);
                graphicID = DrawingLayer.addGraphic(g);
            }else{
                DrawingLayer.updateGraphic(graphicID, currentPoly);
            }
        }

        /**
         * Same flow as the polygon preview, but it draws a 2-pixel line and no fill.
         */
        private void MovePolyLinePathTo(MotionEvent e) {

            currentPoly.lineTo(_map.toMapPoint(e.getX(), e.getY()));
            if(graphicID == -1){
                SimpleLineSymbol markerSymbol = new SimpleLineSymbol(_userSettings.PlottedColor, 2);
                Graphic g = new Graphic(currentPoly, markerSymbol);
                graphicID = DrawingLayer.addGraphic(g);
            }else{
                DrawingLayer.updateGraphic(graphicID, currentPoly);
            }
        }

        /**
         * A point geometry always gives index 0, so the first registered layer receives points.
         */
        private void PointCreation(Point point) {
            int index = GetLayerIndex(point);
            ArcGISFeatureLayer featureLayer = _featureLayers.get(index);

            FeatureTemplate[] pointTemplates;
            // The template comes from the first feature type when the layer has types. Otherwise
            // the layer's own template list is used.
            FeatureType[] types = featureLayer.getTypes();
            if(types != null && types.length > 0){
                pointTemplates = types[0].getTemplates();
            }else{
                pointTemplates = featureLayer.getTemplates();
            }

            // The 8-pixel circle marker is added without keeping its id. ResetTouchListener's
            // removeAll clears it together with the other previews.
            Graphic plotting = new Graphic(point, new SimpleMarkerSymbol(_userSettings.PlottedColor, 8, SimpleMarkerSymbol.STYLE.CIRCLE));
            DrawingLayer.addGraphic(plotting);

            // Lastly return an add feature UI to gather attribute data
            if(pointTemplates != null && pointTemplates.length > 0){
                AddFeature(pointTemplates[0], point, featureLayer);
            }else {
                ResetTouchListener();
                _feedback.InformUser("This layer does not have a template.");
            }
        }

        /**
         * Runs one query against every registered layer at once and gathers the hits into one list
         * for the callout.
         */
        private void IdentifyLayer(Point mapPoint) {

            // The search box is 400 by 400 units, in the map's own units, centred on the tap.
            Envelope envelope = new Envelope(mapPoint, 400, 400);
            Query query = new Query();

            query.setGeometry(envelope);
            // Asks for all fields and for the geometry in the map's spatial reference. The callout
            // labels and the edit dialog use those attributes, and the callout placement uses the
            // geometry.
            query.setOutFields(new String[] {"*"});
            query.setInSpatialReference(_map.getSpatialReference());
            query.setOutSpatialReference(_map.getSpatialReference());
            query.setReturnGeometry(true);

            // The count sits in a one-element array so the lambdas can decrement it. Whichever
            // callback, success or failure, brings it to zero hands off the results, so
            // LayersComplete runs once after every layer has answered. The answers come on their own
            // threads, so each takes the count's lock. With no layers, no callback runs and nothing
            // is shown.
            final int[] layersLeft = { _featureLayers.size() };
            // Shared by every layer's callbacks, and changed only while the layersLeft lock is
            // held.
            final ArrayList<Graphic> graphics = new ArrayList<Graphic>();
            for (final ArcGISFeatureLayer featureLayer : _featureLayers) {

                final TouchListener self = this;
                MapHelper.IdentifyFromLayer(featureLayer, query, featureSet -> {
                    try {
                        synchronized (layersLeft) {
                            layersLeft[0]--;
                            for (Graphic g : featureSet.getGraphics()) {
                                graphics.add(g);
                            }
                            if (layersLeft[0] == 0) {
                                self.LayersComplete(envelope, graphics);
                            }
                        }

                    } catch (final Exception ex) {
                        // An exception on the success path is reported on the UI thread, and the
                        // progress indicator and selection are cleared there.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _progress.setVisibility(View.GONE);
                                _feedback.InformUser(ex.getMessage());
                                ClearSelection();
                            }
                        });
                    }
                }, throwable -> {
                    // A failed layer still counts as having answered. If it is the last one, the
                    // earlier hits are shown when there are any.
                    synchronized (layersLeft) {
                        layersLeft[0]--;
                        if (layersLeft[0] == 0) {
                            // The message depends on which answer comes last. For example, with
                            // three layers where two succeed with no hits and the last one fails,
                            // the user sees "Can't select any features.". If the last one succeeds
                            // instead, LayersComplete shows its own "nothing found" message.
                            if (graphics.size() == 0) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        _progress.setVisibility(View.GONE);
                                        _feedback.InformUser("Can't select any features.");
                                    }
                                });
                            } else {
                                self.LayersComplete(envelope, graphics);
                            }
                        }
                    }
                });
            }
        }

        /**
         * Runs on a callback thread while the count lock is held. All view work is posted to the
         * UI thread.
         */
        private void LayersComplete(final Envelope envelope, final ArrayList<Graphic> graphics)
        {
            if(graphics.size() > 0){

                //  Show the callout window
                final FeatureSet featureSet = new FeatureSet();
                // The hits are copied into the FeatureSet array before the shared list is cleared,
                // so the callout still gets every graphic after the clear.
                featureSet.setGraphics(graphics.toArray(new Graphic[graphics.size()]));
                graphics.clear();

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _progress.setVisibility(View.GONE);
                        ShowCallout(envelope, featureSet);
                    }
                });
            }
            else{

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _progress.setVisibility(View.GONE);
                        _feedback.InformUser("No redlining features could be found.");
                        ClearSelection();
                    }
                });
            }
        }
    }

    /**
     * Builds the attribute dialog for a new feature. The template's prototype values are cleared
     * in place first, so earlier input doesn't prefill the rows. The rows come from the prototype
     * keys that match editable layer fields. Save and Cancel both reset the preview and clear the
     * template again.
     */
    private void AddFeature(FeatureTemplate template, Geometry geometry, ArcGISFeatureLayer theFeatureLayer){

        ClearTemplate(template);
        final FeatureTemplate theTemplate = template;
        final Geometry theGeometry = geometry;
        final ArcGISFeatureLayer layer = theFeatureLayer;

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View client = li.inflate(R.layout.redlining_popup, null);
        alert.setView(client);

        LinearLayout _content = (LinearLayout)client.findViewById(R.id.redlining_list);
        ArrayList<Field> fields = new ArrayList<Field>();

        //Need to go through all the fields in the template and make sure those are matched with the layer config fields
        //This way the user is allowed to edit the right pieces.
        for(Map.Entry<String, Object> entry : template.getPrototype().entrySet()) {
            // The key is lowercased before the field lookup, so the match depends on the layer's
            // fields using lowercase names.
            Field item = layer.getField(entry.getKey().toLowerCase());

            //Needs to match the config for the layer and be editable.
            if(item != null &&  item.isEditable()) {
                fields.add(item);
            }
        }

        // With no graphic passed in, every input starts empty.
        final ArrayList<LinearLayout> itemList = AddContent(_content, fields, null);

        final RedliningToolbarFragment self = this;

        alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                _progress.setVisibility(View.VISIBLE);

                // The drawn geometry is simplified against the map's spatial reference before it
                // is saved, because a hand-drawn shape can cross itself.
                Geometry geoMetry = GeometryEngine.simplify(theGeometry, _map.getSpatialReference());
                Graphic graphic = new Graphic(geoMetry, MapHelper.GetTemplateSymbol(layer, theTemplate));
                // setAttributes returns a new graphic that carries only the typed field values,
                // with the template symbol and the simplified geometry.
                graphic = self.setAttributes(graphic, fields, itemList);

                // The graphic goes in the first (adds) slot of applyEdits. The result is a nested
                // array of per-feature outcomes, and every failed one is logged.
                layer.applyEdits(new Graphic[]{graphic}, null, null, new CallbackListener<FeatureEditResult[][]>() {
                    @Override
                    public void onCallback(final FeatureEditResult[][] featureEditResults) {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                boolean haserror = false;
                                for (FeatureEditResult[] group : featureEditResults) {
                                    for (FeatureEditResult feature : group) {
                                        if (!feature.isSuccess()) {
                                            _logging.Log("Map Feature Adding", "Error Adding Feature", "Unable To Add Feature", feature.getError().getDescription());
                                            haserror = true;
                                        }
                                    }
                                }

                                if(haserror){
                                    _feedback.InformUser("There was a problem adding a feature, see log for details");
                                }

                                _progress.setVisibility(View.GONE);

                                self.ResetTouchListener();
                                self.ClearTemplate(theTemplate);
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable throwable) {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _progress.setVisibility(View.GONE);
                                _logging.Log("Map", "Add Feature", throwable);
                                _feedback.InformUser("There was a problem adding a feature, see log for details");

                                self.ResetTouchListener();
                                self.ClearTemplate(theTemplate);
                            }
                        });

                    }
                });
            }
        });

        // Cancel removes the preview and puts the template back to empty values, the same as the
        // end of a save.
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                self.ResetTouchListener();
                _progress.setVisibility(View.GONE);

                self.ClearTemplate(theTemplate);
            }
        });

        AlertDialog alertDialog = alert.create();
        Window window = alertDialog.getWindow();
        // The dialog opens with the soft keyboard hidden, so the keyboard appears only when an
        // input is touched.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        alertDialog.show();
    }


    /**
     * Opens the update and delete dialog for a feature chosen in the callout. The layer is found
     * by the feature's geometry type, and the template by the same rule as for points. If no
     * template exists, the dialog is not shown.
     */
    private void EditFeature(final CustomToString<Graphic> theItem){

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View client = li.inflate(R.layout.redlining_popup, null);
        alert.setView(client);

        LinearLayout _content = (LinearLayout)client.findViewById(R.id.redlining_list);

        final Map<String, Object> hiddenData;

        int layerIndex = GetLayerIndex(theItem.getItem().getGeometry());
        final ArcGISFeatureLayer theLayer = _featureLayers.get(layerIndex);
        final FeatureTemplate theTemplate;

        FeatureType[] types = _featureLayers.get(layerIndex).getTypes();
        if(types != null && types.length > 0){
            FeatureTemplate[] templates = types[0].getTemplates();
            if(templates.length > 0) {
                theTemplate = templates[0];
            }else{
                ResetTouchListener();
                _feedback.InformUser("This layer does not have a template.");
                return;
            }
        }else{
             FeatureTemplate[] templates = _featureLayers.get(layerIndex).getTemplates();
            if(templates != null && templates.length > 0) {
                theTemplate = templates[0];
            }else{
                ResetTouchListener();
                _feedback.InformUser("This layer does not have a template.");
                return;
            }
        }

        // Collects the attributes that cannot be edited, so they can be sent again with the update
        // or delete.
        hiddenData = new HashMap<String, Object>();
        int count = 0;
        // Each attribute is checked against the layer field of the same name. Editable values go
        // into the template prototype, and the rest are kept aside in hiddenData.
        for (Map.Entry<String, Object> entry : theItem.getItem().getAttributes().entrySet()) {
            Field configField = theLayer.getField(entry.getKey());
            if (configField != null && configField.isEditable()){
                // The feature's editable values are written into the chosen template's prototype.
                // The field list built below comes from that prototype, so it gains these
                // attributes.
                theTemplate.getPrototype().put(entry.getKey(), entry.getValue());
            }else {
                hiddenData.put(entry.getKey(), entry.getValue());
            }
            count++;
        }

        //Need to go through all the fields in the template and make sure those are matched with the layer config fields
        //This way the user is allowed to edit the right pieces.
        final ArrayList<Field> fields = new ArrayList<Field>();
        for(Map.Entry<String, Object> entry : theTemplate.getPrototype().entrySet()) {
            // This lookup lowercases the key, but the split above uses the attribute name as it
            // is, so the two lookups can disagree when names are not all lowercase.
            Field item = theLayer.getField(entry.getKey().toLowerCase());

            if(item != null &&  item.isEditable()) {
                fields.add(item);
            }
        }

        // Passing the feature prefills each row with its current attribute value.
        final ArrayList<LinearLayout> itemList = AddContent(_content, fields, theItem.getItem());

        final RedliningToolbarFragment self = this;
        // A final copy of the index for the nested callbacks, which restore the template through
        // GetTemplateAndClear.
        final int savedLayerIndex = layerIndex;
        alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                _progress.setVisibility(View.VISIBLE);

                // The typed values are written into the prototype first and the non-editable
                // values after them. The feature is then rebuilt from the template with the
                // feature's original geometry.
                for(Field f : fields){
                    Object val = getValueFromField(f, itemList);
                    theTemplate.getPrototype().put(f.getName(), val);
                }
                
                if(hiddenData != null){
                    for(Map.Entry<String, Object> entry : hiddenData.entrySet()){
                        theTemplate.getPrototype().put(entry.getKey(), entry.getValue());
                    }
                }

                Graphic result = theLayer.createFeatureWithTemplate(theTemplate, theItem.getItem().getGeometry());
                // The graphic goes in the third (updates) slot of applyEdits, so the existing
                // feature is changed rather than added.
                theLayer.applyEdits(null, null, new Graphic[]{result}, new CallbackListener<FeatureEditResult[][]>() {
                    @Override
                    public void onCallback(final FeatureEditResult[][] resultArrays) {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                boolean haserror = false;
                                for (FeatureEditResult[] group : resultArrays) {
                                    for (FeatureEditResult feature : group) {
                                        if (!feature.isSuccess()) {
                                            _logging.Log("Map Feature Adding", "Error Adding Feature", "Unable To Add Feature", feature.getError().getDescription());
                                            haserror = true;
                                        }
                                    }
                                }

                                if (haserror) {
                                    _feedback.InformUser("There was a problem adding a feature, see log for details");
                                }

                                _progress.setVisibility(View.GONE);
                                // Success and failure both restore a cleared template, so the next
                                // dialog doesn't show this feature's values.
                                self.GetTemplateAndClear(savedLayerIndex, theTemplate, hiddenData);

                                // After a save the callout is hidden and every layer's selection
                                // is cleared.
                                Callout callout = _map.getCallout();

                                for(int x = 0; x < _featureLayers.size(); x++) {
                                    _featureLayers.get(x).clearSelection();
                                }
                                callout.hide();

                            }
                        });
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _progress.setVisibility(View.GONE);
                                self.GetTemplateAndClear(savedLayerIndex, theTemplate, hiddenData);
                            }
                        });
                    }
                });

            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                _progress.setVisibility(View.GONE);
                self.GetTemplateAndClear(savedLayerIndex, theTemplate, hiddenData);
            }
        });

        // Delete asks for confirmation first. Pressing "No" closes the confirmation and does
        // nothing else.
        alert.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {


                AlertDialog.Builder confirmDelete = new AlertDialog.Builder(getActivity());
                confirmDelete.setTitle("Confirm Delete");
                confirmDelete.setMessage("Are you sure you want to delete this graphic?");
                confirmDelete.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                confirmDelete.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        _progress.setVisibility(View.VISIBLE);

                        // The graphic for the delete request is built the same way as for an
                        // update, from the typed values, the non-editable values and the original
                        // geometry.
                        for(Field f : fields){
                            Object val = getValueFromField(f, itemList);
                            theTemplate.getPrototype().put(f.getName(), val);
                        }

                        if(hiddenData != null){
                            for(Map.Entry<String, Object> entry : hiddenData.entrySet()){
                                theTemplate.getPrototype().put(entry.getKey(), entry.getValue());
                            }
                        }

                            Graphic result = theLayer.createFeatureWithTemplate(theTemplate, theItem.getItem().getGeometry());
                            // The graphic goes in the second (deletes) slot of applyEdits.
                            theLayer.applyEdits(null, new Graphic[]{result}, null, new CallbackListener<FeatureEditResult[][]>() {
                                @Override
                                public void onCallback(final FeatureEditResult[][] resultArrays) {

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            boolean haserror = false;
                                            for (FeatureEditResult[] group : resultArrays) {
                                                for (FeatureEditResult feature : group) {
                                                    if (!feature.isSuccess()) {
                                                        _logging.Log("Map Feature Adding", "Error Adding Feature", "Unable To Add Feature", feature.getError().getDescription());
                                                        haserror = true;
                                                    }
                                                }
                                            }

                                            if (haserror) {
                                                _feedback.InformUser("There was a problem adding a feature, see log for details");
                                            }

                                            _progress.setVisibility(View.GONE);
                                            self.GetTemplateAndClear(savedLayerIndex, theTemplate, hiddenData);

                                            Callout callout = _map.getCallout();

                                            for (int x = 0; x < _featureLayers.size(); x++) {
                                                _featureLayers.get(x).clearSelection();
                                            }
                                            callout.hide();

                                        }
                                    });
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            _progress.setVisibility(View.GONE);
                                            self.GetTemplateAndClear(savedLayerIndex, theTemplate, hiddenData);
                                        }
                                    });
                                }
                            });


                    }
                });
                confirmDelete.show();
            }
        });

        android.app.AlertDialog alertDialog = alert.create();
        Window window = alertDialog.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        alertDialog.show();
    }

    /**
     * Save of the edit dialog: typed values go into the template first and the read-only values
     * after them, then the feature is rebuilt with its original geometry and sent as an update.
     */
    static void editFeatureClick(final RedliningToolbarFragment self, final ArrayList<Field> fields, final FeatureTemplate theTemplate,
                                 final ArrayList<LinearLayout> itemList, final Map<String, Object> hiddenData, final ArcGISFeatureLayer theLayer,
                                 final CustomToString<Graphic> theItem, final int savedLayerIndex, DialogInterface dialog, int whichButton) {
        // The progress indicator stays visible until one of the callbacks below hides it on the UI
        // thread.
        self._progress.setVisibility(View.VISIBLE);

        for(Field f : fields){
            theTemplate.getPrototype().put(f.getName(), self.getValueFromField(f, itemList));
        }
        if(hiddenData != null){
            theTemplate.getPrototype().putAll(hiddenData);
        }

        Graphic result = theLayer.createFeatureWithTemplate(theTemplate, theItem.getItem().getGeometry());
        // The third slot of applyEdits is the updates slot, so this changes an existing feature.
        theLayer.applyEdits(null, null, new Graphic[]{result}, new CallbackListener<FeatureEditResult[][]>() {
            @Override
            public void onCallback(final FeatureEditResult[][] resultArrays) {
                self.getActivity().runOnUiThread(() -> {
                    boolean haserror = false;
                    for (FeatureEditResult[] group : resultArrays) {
                        for (FeatureEditResult feature : group) {
                            if (!feature.isSuccess()) {
                                self._logging.Log("Map Feature Editing", "Error Editing Feature", "Unable To Edit Feature", feature.getError().getDescription());
                                haserror = true;
                            }
                        }
                    }
                    if (haserror) {
                        self._feedback.InformUser("There was a problem editing a feature, see log for details");
                    }

                    self._progress.setVisibility(View.GONE);
                    self.GetTemplateAndClear(savedLayerIndex, theTemplate, hiddenData);
                    // ClearSelection clears every layer's selection and hides the callout once the
                    // edit has been answered.
                    self.ClearSelection();
                });
            }

            @Override
            public void onError(Throwable throwable) {
                // A failure is only logged. The user is not told here, unlike an answer that
                // contains failed results.
                self.getActivity().runOnUiThread(() -> {
                    self._progress.setVisibility(View.GONE);
                    self._logging.Log("Map", "Edit Feature", throwable);
                    self.GetTemplateAndClear(savedLayerIndex, theTemplate, hiddenData);
                });
            }
        });
    }

    /**
     * Builds one horizontal row per field and returns the rows in field order. Each row is tagged
     * with the field name and holds the label as child 0 and the input as child 1, which is what
     * getValueFromField relies on to read it back.
     */
    private ArrayList<LinearLayout> AddContent(LinearLayout _content, ArrayList<Field> fields, Graphic item){

        float scale = getActivity().getResources().getDisplayMetrics().density;
        // The 50dp minimum row height is converted to pixels and rounded. At density 2.0 it is 50
        // × 2 + 0.5 = 100.5, truncated to 100 px. At 1.5 it is 75.5, giving 75 px.
        int minimumHeight = (int)(50 * scale + 0.5f);

        ArrayList<LinearLayout> dynamicViews = new ArrayList<LinearLayout>();
        codeArrayAdapter codeAdapter = null;
        for(Field templateField : fields) {

            String fieldLabel = templateField.getAlias();
            LinearLayout fieldGroup = new LinearLayout(getActivity());
            fieldGroup.setMinimumHeight(minimumHeight);
            fieldGroup.setOrientation(LinearLayout.HORIZONTAL);
            fieldGroup.setTag(templateField.getName());


            TextView tv = new TextView(getActivity());
            // A width of 0 with a weight of 0.5 splits the row evenly between the label and the
            // input.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f);
            tv.setLayoutParams(params);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            tv.setText(fieldLabel);
            fieldGroup.addView(tv);
            Domain domain = templateField.getDomain();
            View userInput = null;
            if(domain!=null){
                CodedValueDomain codedValueDomain;

                // Only coded-value domains are handled. Any other domain throws, and the dialog is
                // never built.
                if(!(domain instanceof CodedValueDomain)){
                    throw new NotImplementedException();
                }

                codedValueDomain = (CodedValueDomain)domain;

                // Each pair holds the code as its key and the code's description as its value.
                ArrayList<KeyValuePair<String, Object>> key_values = new ArrayList<KeyValuePair<String, Object>>();
                for(Map.Entry<String, String> entry : codedValueDomain.getCodedValues().entrySet()) {
                    key_values.add(new KeyValuePair<String, Object>(entry.getKey(), entry.getValue()));
                }

                // If every code is numeric, the codes are sorted as integers; a single non-numeric
                // code makes them all sort as text. For example, codes "1", "10", "2" sort to 1,
                // 2, 10, but adding "A" gives "1", "10", "2", "A".
                Boolean sortAsText = false;
                ArrayList<KeyValuePair<String, Object>> keys = key_values;

                for(KeyValuePair<String, Object> pair : keys){

                    if(!HelperMethods.IsNumeric((String)pair.Key)){
                        sortAsText = true;
                        break;
                    }
                }

                Boolean finalSortAsText = sortAsText;
                Linq.Sort(key_values, (pair) -> (Comparable) (finalSortAsText ? pair.Key : Integer.parseInt((String) pair.Key)));

                // Nullable fields get a blank entry, added after the sort so it stays first, which
                // lets the user choose no value.
                if(templateField.isNullable()){
                    key_values.add(0, new KeyValuePair<String, Object>("", ""));
                }

                Spinner spinner = new Spinner(getActivity());
                spinner.setEnabled(templateField.isEditable());
                // codeAdapter is declared outside the loop, but on a spinner row it is always the
                // adapter created here in the same pass, and the prefill below depends on that.
                codeAdapter = new codeArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, (ArrayList) key_values);

                spinner.setAdapter(codeAdapter);
                params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f);
                spinner.setLayoutParams(params);
                userInput = spinner;
                fieldGroup.addView(userInput);

            }else {

                int fieldType = templateField.getFieldType();

                // Fields of type code 50 get no row, so they are not shown and getValueFromField
                // finds nothing for them.
                if(fieldType == 50){continue;}


                EditText et = new EditText(getActivity());
                et.setEnabled(templateField.isEditable());

                // Type codes 10 and 20 get a whole-number keyboard and 30 allows a decimal point.
                // Other codes keep the default text input.
                switch (fieldType) {
                    case 10:
                    case 20:
                        et.setInputType(InputType.TYPE_CLASS_NUMBER);
                        break;
                    case 30:
                        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        break;
                }

                userInput = et;
                params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,  0.5f);
                userInput.setLayoutParams(params);

                // When the field declares a length, input is capped at that many characters.
                if(templateField.getLength() > 0){
                    et.setFilters(new InputFilter[] {new InputFilter.LengthFilter(templateField.getLength())});
                }

                fieldGroup.addView(userInput);
            }

            // Only rows that were built are returned and shown. Fields skipped above have no row.
            dynamicViews.add(fieldGroup);
            _content.addView(fieldGroup);

            // The prefill matches the attribute name exactly and shows a null value as an empty
            // string. A spinner is set to the position its adapter reports for that string.
            if(item != null){
                for(Map.Entry<String, Object> i : item.getAttributes().entrySet()){
                    if(i.getKey().equals(templateField.getName())) {

                        Object currentItem = i.getValue();
                        String value = "";
                        if (currentItem != null) {
                            value = i.getValue().toString();
                        }

                        if(userInput instanceof Spinner){
                            ((Spinner) userInput).setSelection(codeAdapter.getPosition(value));
                        }else if (userInput instanceof DateInput) {
                            // Date inputs are left unset
                        }
                        else{
                            ((EditText)userInput).setText(value);
                        }
                    }
                }
            }
        }

        return dynamicViews;
    }

    /**
     * Returns true only for type codes 10, 20, 30 and 60. For those codes setAttributes stores an
     * explicit null when the input is empty. For any other code an empty input leaves the
     * attribute out.
     */
    private boolean FieldAllowsEmptyString(int fieldtype) {
        switch (fieldtype) {
            case 10:
            case 20:
            case 30:
            case 60:
                return true;
        }

        return false;
    }

    /**
     * Builds a new graphic with ag's geometry and symbol but only the attributes read from the
     * dialog rows, so ag's own attributes are not carried over. For example, an empty input on a
     * type-30 field gives that field null, while an empty input on a type-code-50 field is
     * omitted.
     */
    public Graphic setAttributes(Graphic ag, ArrayList<Field> fields, ArrayList<LinearLayout> dynamicViews) {

        String temp;
        Map<String, Object> attributes = new HashMap<String, Object>();
        for(Field templateField : fields) {

            temp = getValueFromField(templateField, dynamicViews);
            //TODO Detect the right values and types
            if(TextUtils.isEmpty(temp)){

                // TextUtils treats null as empty too, so a field with no row follows the same
                // rule.
                if(FieldAllowsEmptyString(templateField.getFieldType())){
                    attributes.put(templateField.getName(), null);
                }

            }else {
                attributes.put(templateField.getName(), temp);
            }
        }

        // The input graphic is left unchanged, and callers use the graphic returned here.
        Graphic mappedGraphic = new Graphic(ag.getGeometry(),ag.getSymbol(), attributes);

        return mappedGraphic;
    }

    /**
     * Finds the row whose tag equals the field name and reads its input, child 1. A spinner gives
     * the code for the selected entry, a text box gives its text, and a date input gives
     * MM/dd/yyyy in UTC. Returns null when no row matches.
     */
    private String getValueFromField(final Field templateField, ArrayList<LinearLayout> dynamicViews)
    {

        for( LinearLayout fieldGroup : dynamicViews){

            if (HelperMethods.isEqual(fieldGroup.getTag(), templateField.getName())) {
                String temp = null;
                View userInput = fieldGroup.getChildAt(1);
                if (userInput instanceof Spinner) {
                    Spinner spinner = (Spinner)userInput;
                    codeArrayAdapter adapter = (codeArrayAdapter) spinner.getAdapter();
                    // The spinner shows descriptions, so the selected item is mapped back to its
                    // code through the adapter.
                    temp = adapter.GetKeyFromValue(spinner.getSelectedItem().toString());
                } else if (userInput instanceof EditText) {
                    temp = ((EditText) userInput).getText().toString();
                } else if (userInput instanceof DateInput) {
                    Date date = ((DateInput) userInput).getCurrentValue();

                    if (date != null) {
                        // Formatting in UTC with a US locale gives the same date text on every
                        // device, whatever its time zone or language.
                        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        temp = sdf.format(date);
                    } else {
                        // No date chosen; keep looking through the remaining groups
                        continue;
                    }
                }

                return temp;
            }
        }
        return null;
    }

    /**
     * Finds the layer's template the same way EditFeature did and puts a cleared copy of the
     * edited template into slot 0 of the returned array. In the copy, the non-editable keys are
     * removed and the other values set to null. With no template, the preview is removed and the
     * user is told.
     */
    final void GetTemplateAndClear(final int savedLayerIndex, FeatureTemplate theTemplate, Map<String, Object> hiddenData){
        FeatureType[] types = _featureLayers.get(savedLayerIndex).getTypes();

        if(types != null && types.length > 0){
            FeatureTemplate[] templates = types[0].getTemplates();
            if(templates.length > 0) {
                templates[0] = ClearTemplateForEdit(theTemplate, hiddenData);
            }else{
                ResetTouchListener();
                _feedback.InformUser("This layer does not have a template.");
            }
        }else{
            FeatureTemplate[] templates = _featureLayers.get(savedLayerIndex).getTemplates();
            if(templates != null && templates.length > 0) {
                templates[0] = ClearTemplateForEdit(theTemplate, hiddenData);
            }else{
                ResetTouchListener();
                _feedback.InformUser("This layer does not have a template.");
            }
        }
    }

    /**
     * Must be called after onCreateView, because it changes the visibility of the buttons. A layer
     * with a null name is ignored. Any other layer is appended even when no suffix matches, which
     * shifts the positions later layers get. For example, adding "XPoint", "XPolyline" and
     * "XPolygon" in that order puts them at 0, 1 and 2, as GetLayerIndex expects.
     */
    public void AddLayer(ArcGISFeatureLayer layer) {

        String name = layer.getName();
        if(name ==null){return;}

        _featureLayers.add(layer);

        if(name.endsWith("Point")){
            _btn_point.setVisibility(View.VISIBLE);
        }

        if(name.endsWith("Polyline")){
            _btn_polyline.setVisibility(View.VISIBLE);
        }

        if(name.endsWith("Polygon")){
            _btn_polygon.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Shows a callout with a spinner listing the found features. Choosing an entry moves the
     * callout to that feature, the edit button opens EditFeature for the chosen entry, and tapping
     * the callout view hides it.
     */
    private void ShowCallout(final Geometry geometry, final FeatureSet featureSet)
    {
        // Get a callout object
        Callout callout = _map.getCallout();

        // Get our custom callout view and get callout view properties
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.callout_redlining, null);
        LinearLayout calloutViewContainer = (LinearLayout) view.findViewById(R.id.callout_redlining_view);
        final Spinner spinner = (Spinner)calloutViewContainer.findViewById(R.id.callout_spinner);

        // The callout is anchored by GetPlottingData: the point itself, a line's middle vertex, or
        // a polygon's first vertex.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long viewid) {
                Graphic item = ((CustomToString<Graphic>)spinner.getSelectedItem()).getItem();

                Point point = GetPlottingData(item.getGeometry());
                _map.getCallout().hide();
                _map.getCallout().setCoordinates(point);
                _map.getCallout().show();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Each graphic is labelled through graphicToString, which reads the layer's display field.
        ArrayList<CustomToString<Graphic>> list = CustomToString.CreateFromArray(featureSet.getGraphics(), graphicToString);
        ArrayAdapter<CustomToString<Graphic>> adapter = new ArrayAdapter<CustomToString<Graphic>>(getActivity(), android.R.layout.simple_list_item_1, list);
        spinner.setAdapter(adapter);

        final RedliningToolbarFragment self = this;
        ImageView edit =(ImageView)view.findViewById(R.id.btn_callout);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.EditFeature((CustomToString<Graphic>) spinner.getSelectedItem());
            }
        });

        callout.setContent(calloutViewContainer);


        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _map.getCallout().hide();
            }
        });

        callout.refresh();

        // The callout first opens at the centre of the geometry's envelope, which for a select
        // query is the tap point. The map extent is then set to that same point.
        Envelope env= new Envelope();
        geometry.queryEnvelope(env);

        Point expPoint = new Point();
        expPoint.setX(env.getCenterX());
        expPoint.setY(env.getCenterY());

        callout.show(expPoint);
        _map.setExtent(expPoint);
    }

    /**
     * Returns a new template with the same name, description and drawing tool. Its prototype keeps
     * only the keys that are not in hiddenData, each set to null, and the input template is not
     * changed. For example, {NAME:"A", ID:5} with hiddenData {ID:5} gives {NAME:null}.
     */
    private FeatureTemplate ClearTemplateForEdit(FeatureTemplate template, Map<String, Object> hiddenData){
        Map<String, Object> attribs = new HashMap<String, Object>();

        for(Map.Entry<String, Object> entry : template.getPrototype().entrySet()) {
            if(hiddenData != null) {
                if(!hiddenData.containsKey(entry.getKey())) {
                    attribs.put(entry.getKey(), null);
                }
            }else{
                attribs.put(entry.getKey(), null);
            }
        }

        return new FeatureTemplate(template.getName(), template.getDescription(), attribs, template.getDrawingTool());
    }

    /**
     * Sets every prototype value to null in place, keeping the keys, and returns the same object.
     * AddFeature relies on the kept keys to build its rows.
     */
    final FeatureTemplate ClearTemplate(FeatureTemplate template) {
        for (Map.Entry<String, Object> entry : template.getPrototype().entrySet()) {
            template.getPrototype().put(entry.getKey(), null);
        }
        return template;
    }

    /**
     * The label is the value of the display field of the layer chosen by the graphic's geometry
     * type, or an empty string when that value is missing.
     */
    IFuncT<Graphic, String> graphicToString = new IFuncT<Graphic, String>(){

        @Override
        public String Do(Graphic graphic) {
            Object data = graphic.getAttributeValue(_featureLayers.get(GetLayerIndex(graphic.getGeometry())).getDisplayField());
            if(data!= null)
                return data.toString();
            else{
                return "";
            }
        }
    };

    private Point GetPlottingData(Geometry geometry){
        Point returnValue = null;

        switch(geometry.getType()){
            case POINT:
                returnValue = ((Point)geometry);
                break;
            case POLYLINE:
                Polyline line = ((Polyline)geometry);
                // Half the point count is used as a point index, which is the line's middle
                // vertex.
                int half = line.getPointCount() /2;

                // For example, 5 points give index 2, the third vertex, and 4 points also give
                // index 2.
                returnValue = line.getPoint(half);
                break;
            case POLYGON:
                // Polygons are anchored at their first vertex. Any other geometry type returns
                // null.
                returnValue = ((Polygon)geometry).getPoint(0);
                break;
        }

        return returnValue;
    }

    /**
     * Point and any type not listed map to 0, polyline to 1 and polygon to 2. These are positions
     * in _featureLayers, so they only work when AddLayer was called in that order.
     */
    private int GetLayerIndex(Geometry geometry){

        int returnValue = 0;

        switch(geometry.getType()){
            case POINT:
                break;
            case POLYLINE:
                returnValue = 1;
                break;
            case POLYGON:
                returnValue = 2;
                break;
        }

        return returnValue;
    }

    /**
     * Skips null entries and works with no map or callout yet, so it is safe to run before
     * Initialize, for example through OnEnable.
     */
    public void ClearSelection(){
        if(_featureLayers != null && _featureLayers.size() > 0){
            for(int i = 0; i < _featureLayers.size(); i++){
                ArcGISFeatureLayer layer = _featureLayers.get(i);
                if(layer != null){
                    _featureLayers.get(i).clearSelection();
                }
            }
        }
        if(_map != null && _map.getCallout() != null){
            _map.getCallout().hide();
        }
    }

    public void ResetTouchListener(){
        // Setting -1 makes the next drag add a new preview graphic instead of updating the one
        // removed here. This needs Initialize to have run, since it uses _touchListener.
        _touchListener.graphicID = -1;
        DrawingLayer.removeAll();
    }


    /**
     * Clears the selection and mode, hides the callout, and replaces the redlining listener with a
     * plain MapOnTouchListener so gestures get the default map behaviour. It then reports true to
     * the caller.
     */
    @Override
    public void OnDisable(IActionT<Boolean> resolveCallback) {
        ClearSelection();
        ResetButtonSelection(state.none);
        if(_map != null){
            Callout callout = _map.getCallout();
            if(callout != null){
                callout.hide();
            }
            _map.setOnTouchListener(new MapOnTouchListener(this.getActivity(), _map));
        }
        if(resolveCallback!=null){
            resolveCallback.Do(true);
        }
    }
    /**
     * Only resets the mode and icons. The redlining listener is attached again only when a button
     * is next pressed.
     */
    @Override
    public void OnEnable() {
        ResetButtonSelection(state.none);
    }

}
