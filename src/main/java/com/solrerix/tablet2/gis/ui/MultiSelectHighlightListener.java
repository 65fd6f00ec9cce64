/*
 * Lets the user drag a box on the map to select features. The first drag move adds an empty
 * graphic and records the map point where the drag began. Later moves replace its geometry with
 * the envelope spanning that point and the current touch. On lift, the box becomes an intersects
 * Query in the map's spatial reference that returns all fields and geometry. The query goes to
 * onQueryCreated, the graphic is removed, and the drag state is reset.
 */
package com.solrerix.tablet2.gis.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapOnTouchListener;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.ags.query.Query;
import com.solrerix.core.IActionT;

public class MultiSelectHighlightListener  extends MapOnTouchListener {
    MapView map = null;
    Graphic selectionGraphic;
    GraphicsLayer gLayer = null;
    SimpleFillSymbol fillSymbol;
    Point beginningPoint = null;
    /**
     * Id of the box graphic in gLayer; -1 means no drag is in progress.
     */
    int selectionGraphicID = -1;
    /**
     * Optional receiver of the finished query; if null, the box is still cleared but no query is
     * delivered.
     */
    public IActionT<Query> onQueryCreated;
    
    public MultiSelectHighlightListener(Context context, MapView view , GraphicsLayer gLayer) {
        super(context, view);
        this.map = view;
        this.gLayer = gLayer;
        // semi-transparent black fill with a red outline for the selection box
        fillSymbol = new SimpleFillSymbol(Color.BLACK);
        fillSymbol.setOutline(new SimpleLineSymbol(Color.RED, 2));
        fillSymbol.setAlpha(100);
    }

    @Override
    public boolean onDragPointerMove(MotionEvent from, MotionEvent to) {
        // The first move of a drag only adds a graphic with null geometry; the box becomes visible
        // from the second move on.
        if(selectionGraphicID==-1){
            //no selection graphic yet
            selectionGraphic = new Graphic(null, fillSymbol);
            beginningPoint = this.map.toMapPoint(from.getX(), from.getY());
            selectionGraphicID = gLayer.addGraphic(selectionGraphic);
        } else {
            // resize envelope while finger is moving on screen
            Point mapPoint  = this.map.toMapPoint(new Point(to.getX(), to.getY()));
            // Merging both points covers any drag direction: a start of (0,0) and a current point
            // of (10,-5) give x from 0 to 10 and y from -5 to 0.
            Envelope env = new Envelope();
            env.merge(beginningPoint);
            env.merge(mapPoint);
            gLayer.updateGraphic(selectionGraphicID, env);
        }
        return true;
    }

    @Override
    public boolean onDragPointerUp(MotionEvent from, MotionEvent to) {
        // finger lifted
        if(selectionGraphicID!=-1) {
            // The geometry was set through updateGraphic on the layer, so it is read back from the
            // layer here.
            selectionGraphic = (Graphic) gLayer.getGraphic(selectionGraphicID);

            // A drag that ended after a single move has no geometry, so no query is built.
            if(selectionGraphic!=null && selectionGraphic.getGeometry() != null) {
                SpatialReference sr = this.map.getSpatialReference();
                Query query = new Query();
                query.setReturnGeometry(true);
                query.setOutFields(new String[]{"*"});
                query.setInSpatialReference(sr);
                query.setOutSpatialReference(sr);
                query.setGeometry(selectionGraphic.getGeometry());

                query.getObjectIdsInLong();
                query.setSpatialRelationship(SpatialRelationship.INTERSECTS);

                if(onQueryCreated != null)
                    onQueryCreated.Do(query);

                gLayer.removeGraphic(selectionGraphicID);
            }
        }

        // Resetting here, whatever happened above, makes the next drag start a fresh box.
        beginningPoint = null;
        selectionGraphicID = -1;
        return true;
    }
}
