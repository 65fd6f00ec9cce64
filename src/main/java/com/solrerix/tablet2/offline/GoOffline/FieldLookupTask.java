/*
 * Downloads the lookup values behind a form's fields on a background task and stores them locally
 * for offline use, reporting back to the OfflineFormDataProvider that started it. Run walks the
 * fields, fetches each field's lookup URL through the owner's providers, and saves a data-URL
 * record plus its values tagged with the current owner and the owner's _lifeID. onComplete then
 * marks the owner's "fieldlookup" call as returned and updates progress.
 */
package com.solrerix.tablet2.offline.GoOffline;

import android.content.Context;

import com.solrerix.android.core.concurrency.SimpleTask;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.forms.FormFieldDetail;
import com.solrerix.rest.lookups.CodedValue;
import com.solrerix.tablet2.repositories.dataobjects.OfflineCodedValue;
import com.solrerix.tablet2.repositories.dataobjects.OfflineDataURL;

import java.util.ArrayList;

class FieldLookupTask extends SimpleTask {
    final OfflineFormDataProvider owner;
    /**
     * Raw type: Run casts it to Iterable<FormFieldDetail>, so an element of any other type fails
     * with ClassCastException inside Run.
     */
    final Iterable fields;
    FieldLookupTask (OfflineFormDataProvider owner, Context context, Iterable fields) {
        super(context);
        this.owner = owner;
        this.fields = fields;
    }
    @Override
    public void Run() throws Exception {
        for(final FormFieldDetail detail:(Iterable<FormFieldDetail>)fields) {
            if(detail.isCodeType() || detail.isTimeCode() || detail.isWorkFlow()) {
                final RESTCallResult<ArrayList<CodedValue>> result = owner._codedValueProvided.GetFor(detail.LookupUrl);
                // A failed fetch skips this field before any data-URL record is added, so no URL
                // is stored without its values.
                if(!result.isSuccess()) continue;
                final OfflineDataURL url = owner._dataURLRepo.Add(detail.LookupUrl, owner._ownerRepo.GetCurrentUserAndClientAsOwner().ID, owner._lifeID);
                // All values for one URL are inserted in a single transaction, and each copies the
                // ID, owner and life of the URL record just added so it can be found through that
                // URL later.
                owner._codedValueRepo.RunAsTransaction(() -> {
                    for(CodedValue val:result.Content) {
                        OfflineCodedValue v = new OfflineCodedValue();
                        v.CodeValue = val.CodeValue;
                        v.TypeValue = val.TypeValue;
                        v.DataURLID = url.ID;
                        v.DataOwnerID = url.DataOwnerID;
                        v.DataLifeID = url.DataLifeID;

                        owner._codedValueRepo.Add(v);
                    }
                });
            } else if (detail.isStreet()) {
                //TODO
            } else if (detail.isCategory()) {
                final RESTCallResult<ArrayList<com.solrerix.rest.lookups.CategoryCodedValue>> result = owner._categoryCodedValueProvider.GetFor(detail.LookupUrl);
                if(!result.isSuccess()) continue;
                // Category lookups follow the same order as coded values: fetch, skip on failure,
                // add the URL record, then store the content against that record's ID, owner and
                // life.
                OfflineDataURL url = owner._dataURLRepo.Add(detail.LookupUrl, owner._ownerRepo.GetCurrentUserAndClientAsOwner().ID, owner._lifeID);
                owner._categoryRepo.AddCodeTypes(url.ID, result.Content, url.DataOwnerID, url.DataLifeID);
            } else if (detail.isValueLookup()) {
                //TODO
            } else if (detail.isProjectNumber()) {
                //TODO
            } else if (detail.isAccountNumber()) {
                //TODO
            } else if (detail.isWorkAsset()) {
                //TODO
            }
        }
    }

    @Override
    public void onComplete(Throwable throwable) {
        // The literal must equal FIELDLOOKUPKEY in OfflineFormDataProvider to balance the
        // NoteOutCallFor made before this task started; it is noted whether or not Run threw.
        owner.NoteInCallFor("fieldlookup");
        if (throwable != null) {
            owner._logging.Log("Module Form", "Fetching Offline Field Lookups", throwable);
            owner.UpdateProgress();
        }
        owner.UpdateProgress();
    }
}
