/*
 * Opens the map screens from other parts of the app. The online variants pack a module view, its
 * ID and one or more business objects into an Intent for MapActivity. The offline variant passes
 * offline controllers to OfflineMapActivity. Each starts its activity for a result with request
 * code 0 from the given parent activity.
 */
package com.solrerix.tablet2.gis.providers;

import android.app.Activity;
import android.content.Intent;

import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.core.ModuleBusinessObject;
import com.solrerix.rest.views.ModuleView;
import com.solrerix.tablet2.gis.ui.MapActivity;
import com.solrerix.tablet2.gis.ui.OfflineMapActivity;
import com.solrerix.tablet2.offline.OfflineObjectController;

import java.util.ArrayList;

public class ViewInMapProvider {
    public void ViewInMap(Activity parentActivity, ModuleView moduleView, int moduleId, ModuleBusinessObject businessObj) {
        // Wrapping the single object in a list lets both overloads send the same
        // ModuleBusinessObjects extra.
        ArrayList<ModuleBusinessObject> moduelBizObjectList = Linq.ToList(businessObj);
        ViewInMap(parentActivity, moduleView, moduleId, moduelBizObjectList);
    }

    public void ViewInMap(Activity parentActivity, ModuleView moduleView, int moduleId, ArrayList<ModuleBusinessObject> businessObjList) {
        Intent newIntent = new Intent(parentActivity, MapActivity.class);
        newIntent.putExtra("ModuleView", moduleView);
        newIntent.putExtra("ModuleBusinessObjects", businessObjList);
        newIntent.putExtra("ModuleID", moduleId);
        parentActivity.startActivityForResult(newIntent, 0);
    }

    public void ViewInMapOffline(Activity parentActivity, OfflineObjectController... offlineController) {
        Intent offlineMapIntent = new Intent(parentActivity, OfflineMapActivity.class);
        offlineMapIntent.putExtra("showinmap", true);
        offlineMapIntent.putExtra("IsNewMap", false);
        // The varargs arrive as an array, so this extra is an OfflineObjectController array, which
        // is empty when no controller is passed.
        offlineMapIntent.putExtra("offlineController", offlineController);
        parentActivity.startActivityForResult(offlineMapIntent, 0);
    }
}
