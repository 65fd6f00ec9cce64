/*
 * Reports a client-side failure to save an offline document in a dialog that points to the log.
 * Abandon Document hands the callback to the inherited background abandon, while Cancel only
 * dismisses. The dialog stays over the given activity, so doesResolutionStartAnActivity reports
 * false.
 */
package com.solrerix.tablet2.offline;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.inject.Inject;
import com.solrerix.core.IAction;
import com.solrerix.tablet2.repositories.OfflineDocumentsSQLRepository;

public class UnknownClientDocumentOfflineIssue extends OfflineDocumentIssue{
    @Inject
    private transient OfflineDocumentsSQLRepository _docRepo;

    public UnknownClientDocumentOfflineIssue(int docAutoNumber, Throwable cause) {
        super(docAutoNumber, cause);
    }

    @Override
    public void ResolveIssue(Activity activity, IAction callBack)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle("Error");

		String description = "There was a problem saving. ";
		description += "The details are available in the log.";

		// Loads the stored document by DocumentAutoNumber. Only a document that is not a URL
		// document gets the gallery hint appended.
		boolean isURLDocument = this._docRepo.GetByPrimaryKey(DocumentAutoNumber).isURLDocument();

		if(!isURLDocument){
			//The abandoned document may still be there.
			description += "\r\n\r\nIf you choose to abandon your document, the document may still be available in your device's gallery.";
		}

		alert.setMessage(description);

		alert.setPositiveButton("Abandon Document", (dialog1, whichButton) -> {
			AbandonChangesOnBackgroundThread(callBack);
		});

		// The callback is not invoked on cancel, so the caller hears back only when the document
		// is abandoned.
		alert.setNegativeButton("Cancel", (dialog12, whichButton) -> {
			dialog12.dismiss();
		});

		alert.show();
    }

	@Override
	public boolean doesResolutionStartAnActivity()
	{
		return false;
	}
}
