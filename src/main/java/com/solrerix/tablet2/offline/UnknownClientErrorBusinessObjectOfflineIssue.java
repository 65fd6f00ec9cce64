/*
 * Dialog for a business object save that failed on the client. It always points to the log rather
 * than showing the cause's message, and it adds the discard-log hint only when
 * areDiscardChangesLogged is true.
 */
package com.solrerix.tablet2.offline;

import android.app.Activity;
import android.app.AlertDialog;

import com.solrerix.core.IAction;

public class UnknownClientErrorBusinessObjectOfflineIssue extends BusinessObjectOfflineIssue {
    public UnknownClientErrorBusinessObjectOfflineIssue(PersistableOfflineObjectController controller, Throwable cause) {
        super(controller, cause);
    }

    @Override
    public void ResolveIssue(Activity activity, IAction callBack)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle("Error");

        String message = "There was a problem saving. ";

        message += "The details are available in the log.";

        if(areDiscardChangesLogged()){
            message += "\r\n\r\nIf you choose to discard your changes, the changes will be available in the log.";
        }

        alert.setMessage(message);

        // Abandon hands callBack to the inherited background abandon; Cancel merely dismisses
        // without calling back.
        alert.setPositiveButton("Abandon Changes", (dialog1, whichButton) -> {
					AbandonChangesOnBackgroundThread(callBack);
				});

        alert.setNegativeButton("Cancel", (dialog12, whichButton) -> {
            dialog12.dismiss();
        });

        alert.show();
    }

    @Override
    public boolean doesResolutionStartAnActivity()
    {
        // False because the dialog is shown over the given activity instead of starting a new one.
        return false;
    }
}
