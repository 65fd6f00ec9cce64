/*
 * Resolves a merge conflict by opening ConflictResolutionActivity with the controller's offline
 * key ID as an extra.
 */
package com.solrerix.tablet2.offline;

import android.app.Activity;
import android.content.Intent;

import com.solrerix.core.IAction;

public class MergeConflictBusinessObjectOfflineIssue extends BusinessObjectOfflineIssue  {


    public MergeConflictBusinessObjectOfflineIssue(PersistableOfflineObjectController c, Throwable t){
        super(c, t);
    }
    @Override
    public void ResolveIssue(Activity activity, IAction onComplete) {
        Intent conflictView = new Intent(activity, ConflictResolutionActivity.class);
        conflictView.putExtra("com.solrerix.ConflictResolutionActivity.offlineKeyID", this.Controller.getOfflineKey().ID);
        // onComplete runs right after the activity starts, without waiting for its result. Because
        // doesResolutionStartAnActivity returns true, IssuesPopup keeps the row instead of
        // removing it.
        activity.startActivityForResult(conflictView, 0);
        onComplete.Do();
    }

    @Override
    public boolean doesResolutionStartAnActivity(){
        return true;
    }
}
