/*
 * Throws away unsynchronised offline edits on the records the user selected, then tells the user
 * whether anything was removed. Run walks the selected controllers and abandons changes only on
 * those that have edits, recording this in a flag array shared with the caller. onComplete clears
 * the view's loading state before anything else. It then reports the error it was given, or
 * refreshes the list and marks the parent views stale when at least one record had changes.
 */
package com.solrerix.tablet2.ui.modules;

import android.content.Context;

import com.solrerix.android.core.concurrency.SimpleTask;
import com.solrerix.tablet2.offline.OfflineObjectController;

import java.util.ArrayList;

class OfflineChangesDeleteTask extends SimpleTask
{
    /**
     * Raw list. Run casts it to OfflineObjectController while iterating, so any other element type
     * fails with a ClassCastException and reaches onComplete as the error.
     */
    final ArrayList selectedRecords;
    /**
     * One-element array created by ViewActivity.DeleteSelected with false. It acts as a mutable
     * flag written by Run and read by onComplete.
     */
    final boolean[] hadChanges;
    final ViewActivity activity;

    OfflineChangesDeleteTask(ViewActivity viewActivity, Context context, ArrayList selectedRecords, boolean[] hadChanges)
    {
        super(context);
        this.activity = viewActivity;
        this.selectedRecords=selectedRecords;
        this.hadChanges=hadChanges;
    }

    @Override
    public void Run() throws Exception
    {

        for (OfflineObjectController controller : (Iterable<OfflineObjectController>) this.selectedRecords)
        {
            // Records without edits are skipped, so selecting only unchanged records leaves the
            // flag false.
            if (controller.getHasEdits())
            {
                controller.AbandonOfflineChangesSync(false);
                this.hadChanges[0] = true;
            }
        }
    }

    @Override
    public void onComplete(Throwable error)
    {
        // Loading is cleared on every path, including errors, so the list is never left dimmed.
        activity.ViewModel.setIsLoading(false);

        if (error != null)
        {
            activity._feedback.InformUser("A problem occurred while attempting to delete offline changes. See log for details.");
            activity._logging.Log("Module View", "Delete Offline Changes", error);
            return;
        }

        // Refresh and the parent-refresh flag happen only when something was removed. The flag
        // later makes finishForCrumb and onActivityResult ask parent views to reload.
        if(this.hadChanges[0])
        {
            activity._feedback.InformUser("Delete complete.");
            activity.ViewModel.Refresh();
            activity.ViewModel.setParentObjectsNeedRefresh(true);
        }
        else //didn't do anything. Means only records that had no changes were selected.
        {
            activity._feedback.InformUser("Nothing was deleted.\r\n\r\nDuring offline mode you can only delete changes you've made during the offline session.");
        }
    }

}
