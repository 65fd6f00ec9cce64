/*
 * Lets the user create, edit, select and delete features of one ArcGIS feature layer from a side
 * list of the layer's templates and a row of toolbar buttons. onCreateView must run first, because
 * it binds the toolbar views. Setup comes next: it reads the layer's create, edit and delete
 * capabilities, builds the attribute popup and the point tracker, and installs a map touch
 * listener. The private CurrentState value decides both which buttons show and what a map tap
 * does. When the tracker saves, the popup opens, and the popup's save, edit and delete callbacks
 * send asynchronous applyEdits calls to the layer, whose results are reported on the UI thread.
 */
package com.solrerix.tablet2.gis.ui;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.esri.android.map.MapOnTouchListener;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.core.ags.LayerServiceCapabilities;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.Graphic;
import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.core.IAction;
import com.solrerix.core.IActionT;
import com.solrerix.core.IActionTG;
import com.solrerix.core.ILoggingService;
import com.solrerix.core.enumeration.KeyValuePair;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.gis.MapHelper;

import java.util.ArrayList;

/**
 * Implements IHaveEnableDisableState so the host can ask it to shut down through OnDisable, which
 * may first ask the user before dropping unsaved work.
 */
public class FeatureEditingFragment extends ListFragment implements IHaveEnableDisableState {
    /**
     * Called with the layer and a flag. The flag is false when OnDisable closes without asking and
     * true when the user confirmed discarding unsaved work.
     */
    public IActionTG<ArcGISFeatureLayer, Boolean> Close;

    ArcGISFeatureLayer _featureLayer;
    /**
     * Called after an identify with the tapped map point and the matching layer graphics, each
     * labelled by the layer's display field.
     */
    public IActionTG<Point, ArrayList<CustomToString<Graphic>>> CreateCallout;
    /**
     * Optional hook; every call site checks it for null first.
     */
    public IAction CloseCallout;
    /**
     * Final list that the adapter uses as its backing store. Setup clears and refills it instead
     * of replacing it, so the adapter keeps reading the same list.
     */
    private final ArrayList<FeatureTemplate> _allTemplateFromLayer = new ArrayList<>();
    private TextView _titleText;
    private ImageView _editImage;
    private ImageView _saveImage;
    private ImageView _selectImage;
    private ImageView _undoImage;
    private ImageView _redoImage;
    private ImageView _deleteImage;
    private ImageView _cancelImages;
    /**
     * Search tolerance passed to MapHelper.IdentifyFromLayer around the tapped point.
     */
    private final int _identifyRadius = 30;
    private FeatureLayerEditingPopup _popup;
    /**
     * Set by SelectGraphic and cleared by ChangeState(None). Save and delete fall back to it when
     * the popup's graphic has no match in the layer.
     */
    private Graphic _selectedGraphic = null;
    /**
     * Only ChangeState assigns this. It starts at None, so taps are ignored until a template is
     * picked or selection is turned on.
     */
    private CurrentState _currentState = CurrentState.None;
    /**
     * The three capability flags are filled by Setup. The popup receives the edit and delete
     * flags, and onListItemClick checks _canAdd.
     */
    private boolean _canEdit;
    private boolean _canDelete;
    private boolean _canAdd;
    private SolrerixPointTracker _pointTracker;
    private FeatureTemplateAdapter _adapter;
    /**
     * The template currently being created. It is compared by reference in onListItemClick and in
     * the adapter, which paints its row yellow.
     */
    private FeatureTemplate _selectedFeatureTemplate;

    @Inject
    FeedbackService _feedback;

    @Inject
    ILoggingService _logging;

    /**
     * Set in Setup as the tracker's onSave, so a tracker save opens the popup on the tracked
     * graphic for attribute entry.
     */
    private IActionT<Graphic> _promptEdit = new IActionT<Graphic>() {
        @Override
        public void Do(Graphic graphic) {
            _popup.Inform(graphic);
        }
    };
    /**
     * The popup's OnEdit. It loads the graphic into the tracker and switches to Editing, and for a
     * point geometry it also calls Edit on that point with the same 50 that single taps use.
     */
    private IActionT<Graphic> _editGraphic = new IActionT<Graphic>() {
        @Override
        public void Do(Graphic graphic) {
            // Clears the layer's selection before the tracker takes the graphic over.
            _featureLayer.clearSelection();
            MapHelper.GetTemplates(_featureLayer);
            _pointTracker.Setup(graphic);
            ChangeState(CurrentState.Editing);
            Geometry geometry = graphic.getGeometry();
            if (geometry instanceof Point) {
                _pointTracker.Edit((Point)geometry, 50);
            }
            if (CloseCallout != null) {
                CloseCallout.Do();
            }
        }
    };
    /**
     * The popup's OnDelete. It prefers the layer's own copy of the graphic and falls back to
     * _selectedGraphic. If neither exists, nothing is sent, but the state still resets to None.
     */
    private IActionT<Graphic> _deleteGraphic = new IActionT<Graphic>() {
        @Override
        public void Do(Graphic graphic) {
            Graphic graphicToDelete = MapHelper.getGraphicFromLayer(_featureLayer, graphic);

            if (graphicToDelete == null) {
                graphicToDelete = _selectedGraphic;
            }
            if (graphicToDelete != null) {
                DeleteGraphic(graphicToDelete);
            }
            ChangeState(CurrentState.None);
            if (CloseCallout != null) {
                CloseCallout.Do();
            }
        }
    };
    /**
     * The popup's OnSave. It chooses between update and add by whether an existing graphic can be
     * found, either by a match in the layer or through _selectedGraphic. For an update, the
     * existing object id is copied into the popup's attributes, so a selected feature with object
     * id 12 is sent as an update carrying id 12. Otherwise a new feature is added.
     */
    private IActionT<Graphic> _saveGraphic = new IActionT<Graphic>() {
        @Override
        public void Do(Graphic graphic) {
            Graphic graphicToSaveTo = MapHelper.getGraphicFromLayer(_featureLayer, graphic);

            if (graphicToSaveTo == null) {
                graphicToSaveTo = _selectedGraphic;
            }
            boolean isUpdate = graphicToSaveTo != null;
            if (isUpdate)
            {
                Object value = graphicToSaveTo.getAttributeValue(_featureLayer.getObjectIdField());
                Graphic newGraphic = _popup.setAttributes(graphic,
                        new KeyValuePair<String, Object>(_featureLayer.getObjectIdField(), value));
                UpdateGraphic(newGraphic);
            }
            else {
                Graphic newGraphic = _popup.setAttributes(graphic);
                AddGraphic(newGraphic);
            }
            // The state resets to None before the server answers, so the tracker is cleared
            // whether the edit succeeds or fails.
            ChangeState(CurrentState.None);
            if (CloseCallout != null) {
                CloseCallout.Do();
            }
        }
    };

    /**
     * RoboInject must run before anything uses _feedback or _logging. This method also binds each
     * toolbar image to its click listener, and it must run before Setup, which writes to
     * _titleText.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AndroidHelperMethods.RoboInject(this);
        View retView = inflater.inflate(R.layout.layer_editing_listfragment, null);
        retView.setBackgroundResource(R.drawable.border_background);
        _titleText = (TextView)retView.findViewById(R.id.feature_layer_header);
        _editImage = (ImageView)retView.findViewById(R.id.edit_layer);
        _editImage.setOnClickListener(editFeatureClick);
        _saveImage = (ImageView)retView.findViewById(R.id.save_layer);
        _saveImage.setOnClickListener(saveFeatureClick);
        _selectImage = (ImageView)retView.findViewById(R.id.select_layer);
        _selectImage.setOnClickListener(selectFeatureClick);
        _undoImage = (ImageView)retView.findViewById(R.id.undo_change);
        _undoImage.setOnClickListener(undoChangeClick);
        _redoImage = (ImageView)retView.findViewById(R.id.redo_change);
        _redoImage.setOnClickListener(redoChangeClick);
        _deleteImage = (ImageView)retView.findViewById(R.id.delete_point);
        _deleteImage.setOnClickListener(deletePointClick);
        _cancelImages = (ImageView)retView.findViewById(R.id.feature_cancel_edits);
        _cancelImages.setOnClickListener(cancelPointTrackerClick);
        return retView;
    }

    /**
     * Called once a layer is chosen, after onCreateView. It creates _popup, _pointTracker and
     * _adapter, which ChangeState, the click handlers and onListItemClick all use without null
     * checks, apart from the tracker checks in the toolbar handlers.
     */
    public void Setup(final MapView mapToEdit, ArcGISFeatureLayer layer){

        LayerServiceCapabilities capabilities = layer.getCapabilities();
        _canAdd = capabilities.isCreateSupported();
        _canEdit = capabilities.isEditingSupported();
        _canDelete = capabilities.isDeleteSupported();

        _titleText.setText(layer.getName());
        _featureLayer = layer;

        _popup = new FeatureLayerEditingPopup(getActivity(), _featureLayer, _canEdit, _canDelete);
        _popup.OnSave = _saveGraphic;
        _popup.OnEdit = _editGraphic;
        _popup.OnDelete = _deleteGraphic;

        // Clears the list before refilling it, so calling Setup again for another layer replaces
        // its templates instead of adding to them.
        _allTemplateFromLayer.clear();
        _allTemplateFromLayer.addAll(MapHelper.GetTemplates(layer));

        _pointTracker = new SolrerixPointTracker(_featureLayer);
        // Captures the fragment so the anonymous error callback can reach the injected feedback
        // service.
        FeatureEditingFragment feat = this;
        _pointTracker.onError = new IActionT<String>() {
            @Override
            public void Do(String s) {
                feat._feedback.InformUser(s);
            }
        };
        _pointTracker.onSave = _promptEdit;
        // When the tracker reports it is initialised, the current state is reapplied so the
        // toolbar reflects whether the tracker now holds geometry.
        _pointTracker.onInitialized = new IAction() {
                                                @Override
                                                public void Do() {
                                                    ChangeState(_currentState);
                                                }
                                            };
        // Replaces the map's touch handling, so every tap on the map is routed through the current
        // editing state from now on.
        TouchListener tappedMap = new TouchListener(getActivity(), mapToEdit, _pointTracker);
        mapToEdit.setOnTouchListener(tappedMap);

        _adapter = new FeatureTemplateAdapter(getActivity());
        setListAdapter(_adapter);
    }

    /**
     * Picking a template starts creating a feature. If creation is not supported, the user is told
     * and nothing changes.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id){

        if(!_canAdd) {
            _feedback.InformUser("The current layer does not support creating new features");
            return;
        }
        final FeatureTemplate template = (FeatureTemplate)l.getItemAtPosition(position);
        // If the tracker reports it is complete, picking the highlighted template again toggles
        // back to None, and picking any other template starts creating with it.
        if(_pointTracker.IsComplete()) {
            _featureLayer.clearSelection();
            if(template == _selectedFeatureTemplate){
                ChangeState(CurrentState.None);
            }
            else {
                InitializePointTracker(template);
            }

            _adapter.notifyDataSetChanged();
        }
        else if (_currentState == CurrentState.Selecting){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Solrerix");
            builder.setMessage("Are you finished with what you currently have selected?");

            builder.setPositiveButton("Yes", (dialog, which) -> {
                if(CloseCallout != null) {
                    CloseCallout.Do();
                }
                _featureLayer.clearSelection();
                _selectedGraphic = null;

                InitializePointTracker(template);
                _adapter.notifyDataSetChanged();
            });

            builder.setNegativeButton("No", (dialog, which) -> {
                dialog.dismiss();
            });

            builder.show();
        }
        else {
            // In any other state with unfinished tracker work, switching templates is refused
            // until the work is saved.
            _feedback.InformUser("You must save your changes before selecting a new layer.");
        }
    }

    /**
     * Clears the tracker before loading the graphic, so no earlier geometry remains. The state is
     * left unchanged.
     */
    public void SelectGraphic(Graphic graphic){

        _selectedGraphic = graphic;
        _pointTracker.Clear();
        _pointTracker.Setup(_selectedGraphic);
    }

    /**
     * Opens the popup for the graphic last passed to SelectGraphic.
     */
    public void ShowInformationForSelectedGraphic() {
        _popup.Inform(_selectedGraphic);
    }

    /**
     * None is idle. Creating adds a vertex for each tap, Editing passes taps to the tracker's
     * Edit, and Selecting runs an identify on each tap.
     */
    private enum CurrentState {
        None, Creating, Editing, Selecting
    }

    @Override
    public void OnEnable() {

    }

    /**
     * Closes at once when idle or when no result callback is given, passing false to Close.
     * Otherwise a dialog asks first, and Close gets true if the user accepts.
     */
    @Override
    public void OnDisable(IActionT<Boolean> onDisableResult) {
        // The dialog branch calls onDisableResult without a null check, so a null callback always
        // takes this branch and discards any work without asking.
        if(_currentState == CurrentState.None || onDisableResult == null){
            CurrentState oldState = _currentState;
            ChangeState(CurrentState.None);
            if(CloseCallout != null) {
                CloseCallout.Do();
            }
            if(Close != null) {
                Close.Do(_featureLayer, false);
            }
            if(onDisableResult != null) {
                onDisableResult.Do(true);
            }
        }
        else {
            // Unsaved work exists: ask before discarding it
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Solrerix");
            builder.setMessage("Are you sure you want to cancel? You will lose all unsaved changes.");

            builder.setPositiveButton("Yes", (dialog, which) -> {
                ChangeState(CurrentState.None);
                if (CloseCallout != null) {
                    CloseCallout.Do();
                }
                if (Close != null) {
                    Close.Do(_featureLayer, true);
                }
                onDisableResult.Do(true);
            });

            builder.setNegativeButton("No", (dialog, which) -> {
                dialog.dismiss();
            });
            builder.show();
        }
    }

    /**
     * Inner class so it can read _currentState, _featureLayer and the callbacks of the enclosing
     * fragment.
     */
    class TouchListener extends MapOnTouchListener {

        private final MapView _mapToSearch;
        private final SpatialReference _mapSpatialReference;
        SolrerixPointTracker _pointTracker;
        /**
         * Set by a long press and cleared at each ACTION_DOWN and single tap. It tells
         * onDragPointerUp whether the drag began with a long press.
         */
        private boolean _longPressing;
        Point _tappedPoint;

        public TouchListener(Context c, MapView view, SolrerixPointTracker tracker) {
            super(c, view);
            _mapToSearch = view;
            _mapSpatialReference = view.getSpatialReference();
            _pointTracker = tracker;
        }

        @Override
        public boolean onSingleTap(MotionEvent point)
        {
            _longPressing = false;
            // Taps do nothing while the tracker has no geometry type, meaning no template or
            // graphic is loaded, unless the state is Selecting, which needs no tracker geometry.
            if (_pointTracker.get_polyType() == null && _currentState != CurrentState.Selecting) {
                return true;
            }
            // Converts the screen pixel position into map coordinates. The point is also kept in a
            // field for IdentifyLayer and the callout.
            _tappedPoint = _mapToSearch.toMapPoint(point.getX(), point.getY());

            switch (_currentState){
                case Editing:
                    // Hands the tapped point to the tracker with 50 as the second argument, the
                    // same value _editGraphic uses.
                    _pointTracker.Edit(_tappedPoint,50);
                    break;
                case Creating:
                    _pointTracker.Add(_tappedPoint);
                    break;
                case Selecting:
                    IdentifyLayer();
                    break;
                default:
                    break;
            }
            return true;
        }

        // A drag that started with a long press is handled as a tap where it ends
        @Override
        public boolean onDragPointerUp(MotionEvent from, MotionEvent to){

            if(_longPressing){
                return onSingleTap(to);
            }
            return super.onDragPointerUp(from, to);
        }

        @Override
        public void onLongPress(MotionEvent point){

            _longPressing = true;
            super.onLongPress(point);
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Resetting the flag on each new press keeps an earlier long press from turning a
            // later ordinary drag into a tap.
            if(motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN){
                _longPressing = false;
            }
            return super.onTouch(view, motionEvent);
        }

        /**
         * Queries the layer around the last tapped point within _identifyRadius. The result
         * arrives asynchronously in featureSetFound or featureSetError.
         */
        private void IdentifyLayer(){

           MapHelper.IdentifyFromLayer(_tappedPoint, _featureLayer, _mapSpatialReference,
                   _identifyRadius, featureSetFound, featureSetError);
        }

        /**
         * Runs its work through runOnUiThread so the views and callout change on the UI thread.
         * Only returned graphics that have a counterpart in the layer reach the callout. If the
         * identify returns graphics but none match, the callout still opens with an empty list.
         */
        private IActionT<FeatureSet> featureSetFound = new IActionT<FeatureSet>() {
            @Override
            public void Do(FeatureSet set) {
                getActivity().runOnUiThread(() -> {
                    if(set.getGraphics().length > 0) {
                        ArrayList<Graphic> graphicsFound = new ArrayList<>();
                        for (Graphic graphic : set.getGraphics()) {
                            Graphic existingGrahpic = MapHelper.getGraphicFromLayer(_featureLayer, graphic);
                            if(existingGrahpic != null){
                                graphicsFound.add(existingGrahpic);
                            }
                        }

                        // Each entry is labelled with its display field value, and a missing value
                        // becomes an empty label instead of "null".
                        CreateCallout.Do(_tappedPoint, CustomToString.CreateFromArrayList(graphicsFound, fromItem -> {
                            Object returnValue = fromItem.getAttributeValue(_featureLayer.getDisplayField());
                            if(returnValue == null) {
                                return "";
                            }
                            return returnValue.toString();
                        }));
                    }
                    else {
                        // With no hits, the tracker is cleared and any open callout is closed, so
                        // the map shows nothing stale.
                        _feedback.InformUser("No Items were found.");
                        _pointTracker.Clear();
                        if(CloseCallout != null) {
                            CloseCallout.Do();
                        }
                    }
                });
            }
        };

        private IActionT<Throwable> featureSetError = new IActionT<Throwable>() {
            @Override
            public void Do(Throwable throwable) {
                // A failed identify is logged and reported to the user on the UI thread.
                getActivity().runOnUiThread(() -> {
                    _feedback.InformUser("There was a problem finding features. See log for more information.");
                    _logging.Log("Feature Editing", "Map Feature Identify", throwable);
                });
            }
        };
    }

    /**
     * Toggles selection mode on and off. Turning it off goes through None, which also clears the
     * tracker and the selection.
     */
    View.OnClickListener selectFeatureClick = view -> {
        if (_currentState == CurrentState.Selecting) {
            ChangeState(CurrentState.None);
        } else {
            ChangeState(CurrentState.Selecting);
        }
    };

    /**
     * The tracker's onSave, set in Setup, is _promptEdit, so saving leads to the popup, whose
     * OnSave writes the feature to the layer.
     */
    View.OnClickListener saveFeatureClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The toolbar handlers check the tracker because a button can be pressed before Setup
            // has created it.
            if (_pointTracker != null) {
                _pointTracker.Save();
            }
        }
    };

    /**
     * Switches between Editing and Creating, so the same button lets the user move vertices or go
     * back to adding them.
     */
    View.OnClickListener editFeatureClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_pointTracker != null) {
                if (_currentState == CurrentState.Editing) {
                    ChangeState(CurrentState.Creating);
                } else {
                    ChangeState(CurrentState.Editing);
                }
            }
        }
    };

    View.OnClickListener undoChangeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_pointTracker != null) {
                _pointTracker.Undo();
            }
        }
    };

    View.OnClickListener redoChangeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_pointTracker != null) {
                _pointTracker.Redo();
            }
        }
    };

    View.OnClickListener deletePointClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_pointTracker != null) {
                _pointTracker.Delete();
            }
        }
    };

    /**
     * Cancelling asks for confirmation, then returns to None, which clears the tracker, the
     * selection and the template highlight.
     */
    View.OnClickListener cancelPointTrackerClick = view -> {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Solrerix");
        builder.setMessage("Are you sure you want to cancel? You will lose all unsaved changes.");

        builder.setPositiveButton("Yes", (dialog, which) -> {
            ChangeState(CurrentState.None);
        });

        builder.setNegativeButton("No", (dialog, which) -> {
            dialog.dismiss();
        });
        builder.show();
    };

    /**
     * Sends one new feature in the adds slot of applyEdits. Success and failure are both shown on
     * the UI thread, and failures are also logged.
     */
    private void AddGraphic(Graphic graphic){

        CallbackListener<FeatureEditResult[][]> resultsCallback = new CallbackListener<FeatureEditResult[][]>() {
            @Override
            public void onCallback(FeatureEditResult[][] result) {
                getActivity().runOnUiThread(() -> {
                    _feedback.InformUser("Graphic was added successfully");
                });
            }

            @Override
            public void onError(final Throwable throwable) {
                getActivity().runOnUiThread(() -> {
                    _feedback.InformUser("There was a problem adding the graphic. See log for more information.");
                    _logging.Log("Feature Editing", "Map Graphic Adding", throwable);
                });
            }
        };

        _featureLayer.applyEdits(new Graphic[]{graphic}, null, null, resultsCallback);
    }

    /**
     * Same pattern as AddGraphic, with the graphic in the deletes slot.
     */
    private void DeleteGraphic(Graphic graphic){

        CallbackListener<FeatureEditResult[][]> resultsCallback = new CallbackListener<FeatureEditResult[][]>() {
            @Override
            public void onCallback(FeatureEditResult[][] result) {
                getActivity().runOnUiThread(() -> {
                    _feedback.InformUser("Graphic was deleted successfully");
                });
            }

            @Override
            public void onError(final Throwable throwable) {
                getActivity().runOnUiThread(() -> {
                    _feedback.InformUser("There was a problem deleting a graphic. See log for more information.");
                    _logging.Log("Feature Editing", "Map Graphic Deleting", throwable);
                });
            }
        };

        _featureLayer.applyEdits(null, new Graphic[]{graphic}, null, resultsCallback);
    }

    /**
     * Same pattern, with the graphic in the updates slot. It relies on _saveGraphic having set the
     * object id attribute.
     */
    private void UpdateGraphic(Graphic graphic){

        CallbackListener<FeatureEditResult[][]> resultsCallback = new CallbackListener<FeatureEditResult[][]>() {
            @Override
            public void onCallback(FeatureEditResult[][] result) {
                getActivity().runOnUiThread(() -> {
                    _feedback.InformUser("Graphic was updated successfully");
                });
            }

            @Override
            public void onError(final Throwable throwable) {
                getActivity().runOnUiThread(() -> {
                    _feedback.InformUser("There was a problem editing a graphic. See log for more information.");
                    _logging.Log("Feature Editing", "Map Graphic Editing", throwable);
                });
            }
        };

        _featureLayer.applyEdits(null, null, new Graphic[]{graphic}, resultsCallback);
    }

    /**
     * Sets the new state and updates toolbar visibility, icons and the tracker's last-vertex
     * highlight to match. It needs onCreateView and Setup to have run first.
     */
    private void ChangeState(CurrentState state){

        _currentState = state;

        Resources r = getResources();

        switch (state){
            case Creating:
                _pointTracker.setHighlistLastVertex(true);

                _editImage.setBackgroundDrawable(r.getDrawable(R.drawable.edit_poly));
                _selectImage.setBackgroundDrawable(r.getDrawable(R.drawable.redline_tap));

                _selectImage.setVisibility(View.GONE);
                _cancelImages.setVisibility(View.VISIBLE);

                // Until the tracker holds any state, only cancel is shown. Once it does, the
                // selection inside the tracker is cleared and the save, edit, undo, redo and
                // delete buttons appear.
                if(!_pointTracker.HasState()) {
                    _saveImage.setVisibility(View.GONE);
                    _editImage.setVisibility(View.GONE);
                    _undoImage.setVisibility(View.GONE);
                    _redoImage.setVisibility(View.GONE);
                    _deleteImage.setVisibility(View.GONE);
                }
                else {
                    _pointTracker.UnSelect();
                    _saveImage.setVisibility(View.VISIBLE);
                    _editImage.setVisibility(View.VISIBLE);
                    _undoImage.setVisibility(View.VISIBLE);
                    _redoImage.setVisibility(View.VISIBLE);
                    _deleteImage.setVisibility(View.VISIBLE);
                }
                break;
            case Editing:
                _pointTracker.setHighlistLastVertex(false);

                _selectImage.setBackgroundDrawable(r.getDrawable(R.drawable.redline_tap));
                _editImage.setBackgroundDrawable(r.getDrawable(R.drawable.edit_poly_select));

                _selectImage.setVisibility(View.GONE);

                _saveImage.setVisibility(View.VISIBLE);
                _editImage.setVisibility(View.VISIBLE);
                _undoImage.setVisibility(View.VISIBLE);
                _redoImage.setVisibility(View.VISIBLE);
                _deleteImage.setVisibility(View.VISIBLE);
                _cancelImages.setVisibility(View.VISIBLE);
                break;
            case Selecting:
                _pointTracker.setHighlistLastVertex(false);

                _cancelImages.setVisibility(View.VISIBLE);
                _editImage.setVisibility(View.GONE);
                _undoImage.setVisibility(View.GONE);
                _redoImage.setVisibility(View.GONE);
                _deleteImage.setVisibility(View.GONE);
                _selectImage.setBackgroundDrawable(r.getDrawable(R.drawable.redline_tap_select));
                break;
            // Besides resetting the toolbar, None clears the layer selection, the selected
            // graphic, the chosen template and the tracker.
            case None:

                _pointTracker.setHighlistLastVertex(true);

                _featureLayer.clearSelection();

                _selectedGraphic = null;
                _selectedFeatureTemplate = null;
                _pointTracker.Clear();

                _editImage.setBackgroundDrawable(r.getDrawable(R.drawable.edit_poly));
                _selectImage.setBackgroundDrawable(r.getDrawable(R.drawable.redline_tap));

                _selectImage.setVisibility(View.VISIBLE);
                _editImage.setVisibility(View.GONE);
                _undoImage.setVisibility(View.GONE);
                _redoImage.setVisibility(View.GONE);
                _deleteImage.setVisibility(View.GONE);
                _saveImage.setVisibility(View.GONE);
                _cancelImages.setVisibility(View.GONE);

                // Refreshes the list so the yellow row highlight disappears now that no template
                // is chosen.
                _adapter.notifyDataSetChanged();
                if(CloseCallout != null) {
                    CloseCallout.Do();
                }
                break;
        }
    }

    /**
     * The template is stored first so the adapter can highlight it. The tracker is cleared before
     * the template is loaded, and then the state becomes Creating.
     */
    private void InitializePointTracker(FeatureTemplate featureTemplate){

        _selectedFeatureTemplate = featureTemplate;

        _pointTracker.Clear();
        _pointTracker.Setup(_selectedFeatureTemplate);
        ChangeState(CurrentState.Creating);
    }

    /**
     * Backed by _allTemplateFromLayer. It reuses recycled row views and paints the chosen
     * template's row yellow and every other row white.
     */
    private class FeatureTemplateAdapter extends ArrayAdapter<FeatureTemplate>{

        public FeatureTemplateAdapter(Context context){
            super(context, R.layout.layer_editing_template, _allTemplateFromLayer);
        }

        @Override
        public View getView(int position, View v, ViewGroup parent){

            View view = v;
            if(view == null){
                LayoutInflater li = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = li.inflate(R.layout.layer_editing_template,null);
            }

            FeatureTemplate templateAtPosition = getItem(position);
            if(templateAtPosition == _selectedFeatureTemplate){
                view.setBackgroundColor(Color.YELLOW);
            }
            else{
                view.setBackgroundColor(Color.WHITE);
            }

            ImageView templateImage = (ImageView)view.findViewById(R.id.fragment_editing_legend);
            // Builds the legend bitmap from MapHelper on every bind, with no caching in this
            // adapter.
            Bitmap image = MapHelper.GetTemplateImage(getActivity(), _featureLayer, templateAtPosition, 50);
            templateImage.setImageBitmap(image);

            TextView label = (TextView)view.findViewById(R.id.fragment_editing_name);
            label.setText(templateAtPosition.getName());

            return view;
        }
    }
}
