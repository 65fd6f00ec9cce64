/*
 * Shows an error dialog for a manual value whose lookup failed. The user can abandon the changes
 * on a background thread or cancel.
 */
package com.solrerix.tablet2.offline;

import android.app.Activity;
import android.app.AlertDialog;

import com.solrerix.core.IAction;

public class UnexpectedValueLookupError extends OfflineValueLookupIssue
{
	public UnexpectedValueLookupError(int keyID, String property, String value, Throwable cause) {
		super(keyID,property, value, cause);
	}

	@Override
	public void ResolveIssue(Activity activity, IAction callBack)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle("Error");

		String description = "There was a problem saving. ";
		// Reads the inherited field named Throwable. A null or empty message falls back to a note
		// that the data may no longer exist.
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

		// Only this button passes callBack on; Cancel just dismisses and never calls back.
		alert.setPositiveButton("Abandon Changes", (dialog1, whichButton) -> {
			AbandonChangesOnBackgroundThread(callBack);
		});

		alert.setNegativeButton("Cancel", (dialog12, whichButton) -> {
			dialog12.dismiss();
		});

		alert.show();
	}
}
