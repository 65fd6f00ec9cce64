/*
 * Background task that rebuilds a ModuleListPopup's recent-modules list. It fetches all modules
 * and keeps the stored recent records that still point to an openable module for the current
 * client and user. It then sorts them newest first, trims the stored set, and binds the result to
 * the popup's recent list, writing the popup's fields directly.
 */
package com.solrerix.tablet2.ui.modules;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.core.IPredicate;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.core.Module;
import com.solrerix.tablet2.repositories.dataobjects.OfflineModuleView;

import java.util.ArrayList;
import java.util.Collections;

class RecentModulesTask extends RESTTask<ArrayList<Module>> {

    /**
     * The popup whose injected providers and fields this task reads and updates.
     */
    final ModuleListPopup outer;

    RecentModulesTask(ModuleListPopup outer, Context context) {
        super(context);
        this.outer = outer;
    }

    @Override
    protected RESTCallResult<ArrayList<Module>> Get() throws Exception {
        return outer._provider.GetAllModules();
    }

    @Override
    protected void resultReceived(final FetchTaskResult<RESTCallResult<ArrayList<Module>>> result) {
        // On an error or an unsuccessful call, the recent list and _moduleInfoList are left
        // unchanged.
        if (result.Error != null) {
            outer._feedback.InformUser("There was an error fetching module list. See log for details.");
            outer._logging.Log("Module List Popup", "Fetching Module", result.Error);
        }
        else if (!result.Value.isSuccess())
            outer._feedback.InformUser("There was an error fetching module list. See log for details.");
        else {
            RecentModulesTask task = this;
            IPredicate<ModuleInfo> predicate = new IPredicate<ModuleInfo>() {
                @Override
                public boolean Evaluate(final ModuleInfo modInfo) {
                    // A record is kept only if the fetched list has a module with the same ID and
                    // a non-empty DefaultViewDefinitionUrl.
                    Module module = Linq.FirstOrNull(result.Value.Content, module1 -> modInfo.ModuleID == module1.ModuleID && module1.DefaultViewDefinitionUrl != null && !module1.DefaultViewDefinitionUrl.isEmpty());

                    boolean moduleHasDefaultViewUrl = module != null;

                    // When working offline, a record is also dropped if no default offline view
                    // exists for its module.
                    if (task.outer._sessionVariables.getIsWorkingOffline()) {
                        OfflineModuleView view = Linq.FirstOrNull(task.outer.offlineModuleViews, new IPredicate<OfflineModuleView>() {
                            @Override
                            public boolean Evaluate(OfflineModuleView entity) {
                                return entity.ModuleId == modInfo.ModuleID;
                            }
                        });
                        if (view == null)
                            return false;
                    }

                    // Records that belong to another client or user are excluded.
                    boolean result = moduleHasDefaultViewUrl
                            && modInfo.ClientID == task.outer._RESTClientProvider.getCurrentRestClient().AutoNumber
                            && modInfo.UserName.equals(task.outer._currentUserProvider.getCurrentUser());

                    return result;
                }
            };

            task.outer._moduleInfoList = task.outer._moduleInfoSQLRepository.GetAllFor(predicate);
            // Descending Order puts the most recently picked module first.
            Collections.sort(task.outer._moduleInfoList, (lhs, rhs) -> lhs.Order > rhs.Order ? -1 : (lhs.Order == rhs.Order ? 0 : 1));

            // Each run deletes only the entry at index 10, the oldest beyond the first ten, from
            // both the repository and the list; with 11 records this leaves 10.
            if (task.outer._moduleInfoList.size() > 10) {
                task.outer._moduleInfoSQLRepository.Delete(outer._moduleInfoList.get(10));
                task.outer._moduleInfoList.remove(10);
            }
            ArrayAdapter<ModuleInfo> adapter = new ArrayAdapter<>(task.outer._context, android.R.layout.simple_list_item_1, task.outer._moduleInfoList);
            task.outer._moduleListViewRecent.setAdapter(adapter);
        }
    }
}
