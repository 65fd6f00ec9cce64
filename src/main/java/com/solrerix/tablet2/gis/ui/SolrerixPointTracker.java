package com.solrerix.tablet2.gis.ui;

import android.graphics.Color;

import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.Symbol;
import com.solrerix.core.IAction;
import com.solrerix.core.IActionT;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Vertex sketch of one feature for one feature layer. Vertices are added, picked and moved, or
 * deleted; every change can be undone and redone. The sketch is drawn as graphics on the feature
 * layer itself until Clear, and Save hands the finished feature to onSave without writing it.
 */
public class SolrerixPointTracker {
    public IActionT<String> onError;
    public IActionT<Graphic> onSave;
    /**
     * Runs when the sketch gets its first vertex.
     */
    public IAction onInitialized;

    private final ArcGISFeatureLayer _featureLayer;
    private Geometry.Type _polyType;
    private FeatureTemplate _template;
    private Graphic _graphic;
    private ArrayList<Point> _vertices = new ArrayList<>();
    private final Stack<ArrayList<Point>> _undoStack = new Stack<>();
    private final Stack<ArrayList<Point>> _redoStack = new Stack<>();
    private int _selectedVertex = -1;
    private boolean _highlightLastVertex = true;
    private final ArrayList<Integer> _sketchGraphicIDs = new ArrayList<>();

    public SolrerixPointTracker(ArcGISFeatureLayer featureLayer) {
        _featureLayer = featureLayer;
    }

    /**
     * The geometry type being sketched; null while nothing is set up.
     */
    public Geometry.Type get_polyType() {
        return _polyType;
    }

    /**
     * Starts a new feature of the layer's geometry type, to be created from the template.
     */
    public void Setup(FeatureTemplate template) {
        Reset();
        _template = template;
        _polyType = _featureLayer.getGeometryType();
        Draw();
    }

    /**
     * Takes the vertices of an existing feature; Save keeps its symbol and attributes.
     */
    public void Setup(Graphic graphic) {
        Reset();
        _graphic = graphic;
        Geometry geometry = graphic.getGeometry();
        _polyType = geometry.getType();
        if (geometry instanceof Point) {
            _vertices.add((Point) geometry);
        } else if (geometry instanceof MultiPath) {
            MultiPath multiPath = (MultiPath) geometry;
            for (int i = 0; i < multiPath.getPointCount(); i++) {
                _vertices.add(multiPath.getPoint(i));
            }
        }
        Draw();
        if (!_vertices.isEmpty() && onInitialized != null) {
            onInitialized.Do();
        }
    }

    /**
     * Appends a vertex; a point feature has its single vertex replaced.
     */
    public void Add(Point point) {
        if (_polyType == null) {
            return;
        }
        boolean wasEmpty = _vertices.isEmpty();
        Remember();
        if (_polyType == Geometry.Type.POINT) {
            _vertices.clear();
        }
        _vertices.add(point);
        _selectedVertex = -1;
        Draw();
        if (wasEmpty && onInitialized != null) {
            onInitialized.Do();
        }
    }

    /**
     * With no vertex picked, picks the nearest vertex within tolerance (map units) of the point;
     * with one picked, moves it to the point.
     */
    public void Edit(Point point, int tolerance) {
        if (_polyType == null) {
            return;
        }
        if (_selectedVertex < 0) {
            double nearest = tolerance;
            for (int i = 0; i < _vertices.size(); i++) {
                double distance = Math.hypot(_vertices.get(i).getX() - point.getX(), _vertices.get(i).getY() - point.getY());
                if (distance <= nearest) {
                    nearest = distance;
                    _selectedVertex = i;
                }
            }
            if (_selectedVertex < 0) {
                Inform("Tap on a vertex to select it, then tap where it should move to.");
            }
        } else {
            Remember();
            _vertices.set(_selectedVertex, point);
            _selectedVertex = -1;
        }
        Draw();
    }

    /**
     * Removes the picked vertex, or the last one when none is picked.
     */
    public void Delete() {
        if (_vertices.isEmpty()) {
            Inform("There are no vertices to delete.");
            return;
        }
        Remember();
        _vertices.remove(_selectedVertex >= 0 ? _selectedVertex : _vertices.size() - 1);
        _selectedVertex = -1;
        Draw();
    }

    public void Undo() {
        if (_undoStack.isEmpty()) {
            Inform("There is nothing to undo.");
            return;
        }
        _redoStack.push(_vertices);
        _vertices = _undoStack.pop();
        _selectedVertex = -1;
        Draw();
    }

    public void Redo() {
        if (_redoStack.isEmpty()) {
            Inform("There is nothing to redo.");
            return;
        }
        boolean wasEmpty = _vertices.isEmpty();
        _undoStack.push(_vertices);
        _vertices = _redoStack.pop();
        _selectedVertex = -1;
        Draw();
        if (wasEmpty && !_vertices.isEmpty() && onInitialized != null) {
            onInitialized.Do();
        }
    }

    public void UnSelect() {
        _selectedVertex = -1;
        Draw();
    }

    /**
     * Drops the sketch, its history and what it was set up with.
     */
    public void Clear() {
        Reset();
        _polyType = null;
    }

    /**
     * Builds the feature from the vertices and passes it to onSave; a sketch with too few vertices
     * for its type goes to onError instead.
     */
    public void Save() {
        if (_polyType == null || _vertices.size() < GetMinimumVertexCount()) {
            Inform(_polyType == Geometry.Type.POLYGON ? "A polygon needs at least three vertices."
                    : _polyType == Geometry.Type.POLYLINE ? "A line needs at least two vertices."
                    : "There is nothing to save.");
            return;
        }
        Geometry geometry = BuildGeometry();
        Graphic graphic = _template != null
                ? _featureLayer.createFeatureWithTemplate(_template, geometry)
                : new Graphic(geometry, _graphic.getSymbol(), _graphic.getAttributes());
        if (onSave != null) {
            onSave.Do(graphic);
        }
    }

    public boolean HasState() {
        return !_vertices.isEmpty();
    }

    /**
     * True while there is no sketch waiting to be saved or dropped.
     */
    public boolean IsComplete() {
        return _vertices.isEmpty();
    }

    /**
     * Draws the last vertex highlighted, to show where the next one joins.
     */
    public void setHighlistLastVertex(boolean value) {
        _highlightLastVertex = value;
        Draw();
    }

    private void Reset() {
        _vertices = new ArrayList<>();
        _undoStack.clear();
        _redoStack.clear();
        _selectedVertex = -1;
        _template = null;
        _graphic = null;
        Draw();
    }

    private void Remember() {
        _undoStack.push(new ArrayList<>(_vertices));
        _redoStack.clear();
    }

    private void Inform(String message) {
        if (onError != null) {
            onError.Do(message);
        }
    }

    private int GetMinimumVertexCount() {
        if (_polyType == Geometry.Type.POLYGON) {
            return 3;
        }
        if (_polyType == Geometry.Type.POLYLINE) {
            return 2;
        }
        return 1;
    }

    private Geometry BuildGeometry() {
        if (_polyType != Geometry.Type.POLYLINE && _polyType != Geometry.Type.POLYGON) {
            return _vertices.get(_vertices.size() - 1);
        }
        MultiPath shape = _polyType == Geometry.Type.POLYGON ? new Polygon() : new Polyline();
        shape.startPath(_vertices.get(0));
        for (int i = 1; i < _vertices.size(); i++) {
            shape.lineTo(_vertices.get(i));
        }
        return shape;
    }

    /**
     * Replaces the sketch graphics: the shape once it has two vertices, then a marker per vertex,
     * red when picked and blue for a highlighted last vertex.
     */
    private void Draw() {
        for (int id : _sketchGraphicIDs) {
            _featureLayer.removeGraphic(id);
        }
        _sketchGraphicIDs.clear();

        if (_vertices.size() > 1 && (_polyType == Geometry.Type.POLYLINE || _polyType == Geometry.Type.POLYGON)) {
            SimpleLineSymbol line = new SimpleLineSymbol(Color.BLACK, 2);
            Symbol shapeSymbol = line;
            if (_polyType == Geometry.Type.POLYGON) {
                SimpleFillSymbol fill = new SimpleFillSymbol(Color.GRAY);
                fill.setAlpha(60);
                fill.setOutline(line);
                shapeSymbol = fill;
            }
            _sketchGraphicIDs.add(_featureLayer.addGraphic(new Graphic(BuildGeometry(), shapeSymbol)));
        }

        for (int i = 0; i < _vertices.size(); i++) {
            int color = Color.BLACK;
            if (i == _selectedVertex) {
                color = Color.RED;
            } else if (_highlightLastVertex && i == _vertices.size() - 1) {
                color = Color.BLUE;
            }
            _sketchGraphicIDs.add(_featureLayer.addGraphic(new Graphic(_vertices.get(i), new SimpleMarkerSymbol(color, 12, SimpleMarkerSymbol.STYLE.CIRCLE))));
        }
    }
}
