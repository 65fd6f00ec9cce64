/*
 * Dialog for a business object save the server rejected. The body shows the failure's message, or
 * a note that the data may no longer exist, plus a hint when discarded changes are logged.
 */
package com.solrerix.tablet2.offline;

import android.app.Activity;
import android.app.AlertDialog;

import com.solrerix.core.IAction;

public class UnknownServerErrorBusinessObjectOfflineIssue extends BusinessObjectOfflineIssue
{
	public UnknownServerErrorBusinessObjectOfflineIssue(PersistableOfflineObjectController controller, Throwable cause) {
		super(controller, cause);
	}

	@Override
	public void ResolveIssue(Activity activity, IAction callBack)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle("Error");

		String description = "There was a problem saving. ";
		// Reads the inherited field named Throwable; an empty message is treated like null.
		String message = Throwable.getMessage();
		if(message != null && !message.isEmpty()){
			description += "\r\n\r\n" + message;
		}else {
			description += "\r\n\r\nThis may be due to the data no longer existing.\r\n\r\n";
		}


		if(areDiscardChangesLogged()){
			description += "\r\n\r\nIf you choose to discard your changes, the changes will be available in the log.";
		}

		alert.setMessage(description);

		// Abandon Changes runs the inherited background abandon with callBack; Cancel dismisses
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
		// False because resolution stays in a dialog over the given activity.
		return false;
	}
}
