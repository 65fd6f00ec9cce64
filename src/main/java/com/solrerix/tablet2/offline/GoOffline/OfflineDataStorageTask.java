/*
 * Writes a downloaded OfflineData payload into local storage on a background task. It first
 * creates one object key per business object, linking child objects under their parents through
 * OfflineModuleDataProvider. It then creates data-set entries that link each data set's URL to
 * those keys. The work runs inside AndroidHelperMethods.ChainTransactions with the key and
 * data-set repositories, and checks for cancellation between items. On completion it closes the
 * provider's "store" call and then either flags an integrity error or advances progress.
 */
package com.solrerix.tablet2.offline.GoOffline;

import android.content.Context;

import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.concurrency.SimpleTask;
import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.offline.OfflineBO;
import com.solrerix.rest.offline.OfflineData;
import com.solrerix.rest.offline.OfflineDataset;

import java.util.ArrayList;

class OfflineDataStorageTask extends SimpleTask{
    final OfflineData data;
    final OfflineModuleDataProvider provider;

    OfflineDataStorageTask(OfflineModuleDataProvider parent, Context context, OfflineData d) {
        super(context);
        provider = parent;
        data = d;
    }

    @Override
    public void Run(){
        AndroidHelperMethods.ChainTransactions(() -> {
            if(isCancelled()){ return; }

            //Create records for each of the principal business objects
            for (int i = 0; i < data.BusinessObjects.size(); i++) {
                if(isCancelled()){ return; }

                OfflineBO bo = data.BusinessObjects.get(i);
                if (bo == null) {
                    continue;
                }

                // Checked exceptions are rewrapped as unchecked so they can leave the lambda; one
                // failure stops both the remaining business objects and all data sets.
                try {
                    provider.CreateOfflineDataFor(data, bo, null);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            //Add data sets
            int ownerID = provider._ownerRepo.GetCurrentUserAndClientAsOwner().ID;
            int lifeID = provider._lifeRepo.GetLifeForOfflineSession().ID;
            // All keys are created before this loop, so the key lookups by module and record id
            // inside AttemptAddToRepo can find them.
            for (int i = 0; i < data.DataSets.size(); i++) {
                if(isCancelled()){ return; }

                OfflineDataset dset = data.DataSets.get(i);

                // Record ids become strings for the String[] overload, e.g. [12, 40] → {"12",
                // "40"}; passing this task lets that method stop as soon as it is cancelled.
                ArrayList<String> strings = Linq.Select(dset.getRecordIds(), (a)-> String.valueOf(a));
                String[] ids = strings.toArray(new String[strings.size()]);

                provider.AttemptAddToRepo(ownerID, lifeID, dset.ModuleID, ids, dset.DataUrl, this);
            }

        }, false, new SQLRepository[]{provider._keyRepo, provider._dataSetRepo});
    }

    @Override
    public void onComplete(Throwable exc){
        // The literal must equal the provider's STOREKEY so that it closes the call BeginStorage
        // opened.
        provider.NoteInCallFor("store");
        // On failure progress is not advanced; the session is flagged as lacking data integrity
        // instead.
        if(exc != null){
            provider._logging.Log("Going Offline", "Storing Module Data", exc);

            provider.ThereWasAErrorPreventingDataIntegrity();

            return;
        }

        provider.UpdateProgress();
    }

}
