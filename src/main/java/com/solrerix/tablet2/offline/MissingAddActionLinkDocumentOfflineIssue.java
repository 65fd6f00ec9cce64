/*
 * Handles a document that could not be saved. The prompt tells the current user to check their
 * permission to add documents to the owning module and offers to abandon the document. The module
 * is found through the document's object key, and its name falls back to "this module." when it
 * cannot be obtained.
 */
package com.solrerix.tablet2.offline;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.inject.Inject;
import com.solrerix.android.core.OfflineObjectKey;
import com.solrerix.core.IAction;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.core.Module;
import com.solrerix.rest.core.ModuleProvider;
import com.solrerix.tablet2.providers.SessionVariablesProvider;
import com.solrerix.tablet2.repositories.OfflineDocumentsSQLRepository;
import com.solrerix.tablet2.repositories.OfflineObjectKeyRepository;
import com.solrerix.tablet2.repositories.dataobjects.OfflineDocument;

public class MissingAddActionLinkDocumentOfflineIssue extends OfflineDocumentIssue {

    /**
     * The injected fields are transient, so they are filled again by OfflineIssue.Init after
     * deserialization.
     */
    @Inject
    private transient OfflineObjectKeyRepository _keyRepo;
    @Inject
    private transient OfflineDocumentsSQLRepository _docRepo;
    @Inject
    private transient ModuleProvider _moduleProvider;
    @Inject
    private transient SessionVariablesProvider _sessionVars;
    public MissingAddActionLinkDocumentOfflineIssue(int docAuto, Throwable t) {
        super(docAuto, t);
    }

    @Override
    public void ResolveIssue(Activity activity, IAction onComplete) {
        AlertDialog.Builder abandonPrompt = new AlertDialog.Builder(activity);
        abandonPrompt.setTitle("Upload Document");

        String message = "There was a problem saving. Additional details are available in the log.";

        message += "\r\n" + "\r\n" + "Ensure " + _sessionVars.getCurrentUser() + " has permission to add documents to ";

        // The document and key lookups sit outside the try block, so only the module lookup has a
        // fallback.
        OfflineDocument doc = _docRepo.GetByPrimaryKey(this.DocumentAutoNumber);
        OfflineObjectKey keyRecord = _keyRepo.GetByPrimaryKey(doc.ObjectKeyID);

        // Any exception, a null result or null content all produce "this module.", so the prompt
        // is still shown.
        try {
           RESTCallResult mod = _moduleProvider.GetModuleBy(keyRecord.ModuleID);
            if (mod == null || mod.Content == null) {
                message += "this module.";
            }
            else {
                message += ((Module)mod.Content).Name + ".";
            }
        }
        catch (Exception e) {
           message += "this module.";
        }


        // The gallery note is added only for documents that are not URL documents.
        if (!doc.isURLDocument())
            message += "\r\n" + "\r\n" + "If you choose to abandon your document, the document may still be available in your device's gallery.";
        abandonPrompt.setMessage(message);
        // Abandoning deletes the document row on a background thread, and onComplete runs only if
        // that deletion succeeds.
        abandonPrompt.setPositiveButton("Abandon Document", (dialog, which) -> AbandonChangesOnBackgroundThread(onComplete));
        abandonPrompt.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        abandonPrompt.show();
    }

    @Override
    public boolean doesResolutionStartAnActivity() {
        return false;
    }
}
