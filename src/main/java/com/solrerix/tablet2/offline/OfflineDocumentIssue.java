/*
 * Base class for issues tied to one offline document row, which is identified by its auto number.
 * The error text is the document name, loaded once and cached. Abandoning the issue deletes the
 * row, and equality needs the same class and the same auto number.
 */
package com.solrerix.tablet2.offline;

import com.google.inject.Inject;
import com.solrerix.tablet2.repositories.OfflineDocumentsSQLRepository;
import com.solrerix.tablet2.repositories.dataobjects.OfflineDocument;

public abstract class OfflineDocumentIssue extends OfflineIssue {
    public int DocumentAutoNumber;
    @Inject private transient OfflineDocumentsSQLRepository _docRepo;
    /**
     * This field is not transient, so once filled the cached name is serialized along with the
     * issue.
     */
    private String commonID;

    public OfflineDocumentIssue(int docAuto, Throwable t) {
        super(t);
        DocumentAutoNumber = docAuto;
    }

    @Override
    public String getErrorText() {
        if (commonID == null) {
            // Loads the name only on first use, so later calls skip the repository.
            commonID = ((OfflineDocument)_docRepo.GetByPrimaryKey(DocumentAutoNumber)).Name;
        }
        return commonID;
    }

    @Override
    public void AbandonChanges()
    {
        _docRepo.DeleteByAutoNumber(DocumentAutoNumber);
    }

    @Override
    public boolean equals(java.lang.Object o) {
        boolean basicEquals = super.equals(o);
        if (!basicEquals)
            return false;
        // The cast cannot fail here because super.equals has already confirmed the same runtime
        // class.
        return DocumentAutoNumber == ((OfflineDocumentIssue) o).DocumentAutoNumber;
    }

    @Override
    public boolean areDiscardChangesLogged()
    {
        return false;
    }

    @Override
    public String getErrorCategory() { return "Document"; }
}
