/*
 * Module view stored offline that keeps its signatures and reports as serialized byte blobs. Each
 * blob is decoded on first access through HelperMethods.ConvertBlobToObject and the result is
 * cached in a transient field, so stored data stays in blob form while callers get lists.
 */
package com.solrerix.tablet2.repositories.dataobjects;

import com.solrerix.core.HelperMethods;
import com.solrerix.rest.core.Report;
import com.solrerix.rest.core.Signature;
import com.solrerix.rest.views.ModuleView;

import java.util.ArrayList;

public class OfflineModuleView extends ModuleView {
    public int ID;
    public int DataLifeID;
    public String ParentCollectionURL;
    public String UrlForThisView;
    public byte[] AvailableSignatures;
    /**
     * Transient, so the decoded cache is left out when the view is serialized and only the blob
     * travels.
     */
    private transient ArrayList<Signature> _signatures;

    /**
     * Decodes only on the first call, and later calls return the cached list. Returns null while
     * the blob is null, and rethrows any decode failure as an unchecked exception. Replacing the
     * blob after a decode does not refresh the cache.
     */
    public ArrayList<Signature> getAvailableSignatures() {
        if (_signatures == null && AvailableSignatures != null) {
            try {
                _signatures = (ArrayList<Signature>) HelperMethods.ConvertBlobToObject(AvailableSignatures, true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return _signatures;
    }

    public byte[] OfflineReports;
    private transient ArrayList<Report> _reports;

    /**
     * Follows the same lazy decode-and-cache steps as getAvailableSignatures, applied to the
     * reports blob.
     */
    public ArrayList<Report> getOfflineReports() {
        if (_reports == null && OfflineReports != null) {
            try {
                _reports = (ArrayList<Report>) HelperMethods.ConvertBlobToObject(OfflineReports, true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return _reports;
    }

    public int DataOwnerID;
}
