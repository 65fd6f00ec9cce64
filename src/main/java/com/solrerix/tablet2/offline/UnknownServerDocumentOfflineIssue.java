/*
 * Dialog for a document that failed to save on the server side. It shows the failure's message, or
 * a fallback about missing data, and lets the user abandon the document or cancel.
 */
package com.solrerix.tablet2.offline;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.inject.Inject;
import com.solrerix.core.IAction;
import com.solrerix.tablet2.repositories.OfflineDocumentsSQLRepository;

public class UnknownServerDocumentOfflineIssue extends OfflineDocumentIssue {
	@Inject
	private transient OfflineDocumentsSQLRepository _docRepo;

	public UnknownServerDocumentOfflineIssue(int docAutoNumber, Throwable cause) {
		super(docAutoNumber, cause);
	}

	@Override
	public void ResolveIssue(Activity activity, IAction callBack) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle("Error");

		String message = "There was a problem saving. ";
		// Reads the inherited field named Throwable; an empty message is treated the same as null.
		String reason = Throwable.getMessage();

		if (reason != null && !reason.isEmpty()) {
			message += "\r\n\r\n" + reason;
		} else {
			message += "\r\n\r\nThis may be due to the data no longer existing.\r\n\r\n";
		}

		//The abandoned document may still be there.
		message += "\r\n\r\nIf you choose to discard your document, the document maybe still be available in your device's gallery.";

		alert.setMessage(message);

		// Only the abandon path passes callBack on; Cancel dismisses without calling back.
		alert.setPositiveButton("Abandon Document", (dialog1, whichButton) -> {
			AbandonChangesOnBackgroundThread(callBack);
		});

		alert.setNegativeButton("Cancel", (dialog12, whichButton) -> {
			dialog12.dismiss();
		});

		alert.show();
	}

	@Override
	public boolean doesResolutionStartAnActivity() {
		return false;
	}
}
