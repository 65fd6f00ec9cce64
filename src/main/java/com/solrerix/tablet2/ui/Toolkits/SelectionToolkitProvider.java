/*
 * Filters a stored list of toolkits that need a selection, dropping those the server reports as
 * unavailable for the current selection. LoadToolkits injects services into the instance and then
 * takes one of two paths. Without a URL or a non-empty selection, it hands back the stored list.
 * Otherwise it runs a background REST task that builds a GET URL from the selected IDs and the
 * parent ID, and removes each toolkit whose name appears in the returned strings. The result
 * always reaches the caller through the onReceived callback, never as a return value.
 */
package com.solrerix.tablet2.ui.Toolkits;

import android.content.Context;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.core.IActionT;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.translation.ArrayOfStringTranslator;
import com.solrerix.rest.core.ModuleBusinessObject;
import com.solrerix.rest.toolkits.ToolkitView;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The injected services are transient, so Java serialization skips them; LoadToolkits injects them
 * again on every call before they are used.
 */
public class SelectionToolkitProvider implements Serializable {
    @Inject
    private transient FeedbackService _feedback;
    @Inject
    private transient IJSONConverterProvider _converterProvider;
    @Inject
    private transient RequestExecutor _requestExecutor;
    public SelectionToolkitProviderSerializable SerializedInformation;

    public SelectionToolkitProvider(SelectionToolkitProviderSerializable serializable) {
        SerializedInformation = serializable;
    }

    /**
     * ParentID may be null. A null or empty businessObjects list skips the server call entirely.
     */
    public void LoadToolkits(Context context, Integer ParentID, ArrayList<ModuleBusinessObject> businessObjects, IActionT<ArrayList<ToolkitView>> onReceived) {

        // This must run before the task starts, because the REST call and the user feedback depend
        // on the injected fields.
        AndroidHelperMethods.RoboInject(context, this);
        final String conditionalToolsURL = this.SerializedInformation.UrlForListOfConditionallyUnavailableTools;
        if (!TextUtils.isEmpty(conditionalToolsURL) && businessObjects != null && !businessObjects.isEmpty()) {
            // The auto numbers of the selected objects become the SelectedIds query values.
            final ArrayList<Integer> selectedIDs = Linq.Select(businessObjects, (obj) -> obj.getAutoNumber());
            new RESTTask<ArrayList<String>>(context) {
                @Override
                protected RESTCallResult<ArrayList<String>> Get() throws Exception {
                    return GetConditionallyUnavailableTools(conditionalToolsURL, selectedIDs, ParentID);
                }

                @Override
                protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<String>>> result) {
                    ArrayList<ToolkitView> resultList = new ArrayList<>();
                    // A failed or empty response yields an empty list rather than the full list,
                    // and the user gets no message.
                    if (result.Value == null || result.Value.Content == null) {
                        onReceived.Do(resultList);
                        return;
                    }
                    for (ToolkitView view : SerializedInformation.ToolkitsThatRequireSelection) {
                        // Matching uses exact names via contains on the returned string list.
                        if (result.Value.Content.contains(view.Name)) {
                            continue;
                        }
                        resultList.add(view);
                    }
                    // The message appears only when every toolkit was filtered out; the callback
                    // still receives the empty list.
                    if (resultList.size() == 0) {
                        _feedback.InformUser("All available toolkits are currently unavailable due to the selected state.");
                    }
                    onReceived.Do(resultList);

                }
            }.executeInParallel();

        } else {
            // The stored list itself is passed on, not a filtered copy.
            onReceived.Do(this.SerializedInformation.ToolkitsThatRequireSelection);
        }

    }

    /**
     * For IDs 4 and 7 with parent 2 this builds url?SelectedIds=4,7&ParentID=2. With no IDs it
     * builds url?ParentID=2, and with neither it leaves the URL unchanged.
     */
    private RESTCallResult<ArrayList<String>> GetConditionallyUnavailableTools(String url, ArrayList<Integer> selectedIDs, Integer ParentID) {
        RESTRequest request = new RESTRequest();
        request.RequestType = RESTRequest.Type.Get;
        request.URL = url;

        boolean hasIds = false;
        if (selectedIDs != null && selectedIDs.size() > 0) {
            int index = 0;
            for(Integer id : selectedIDs) {
                if (!hasIds) {
                    request.URL += "?SelectedIds=";
                    hasIds = true;
                }

                request.URL += id;
                // A comma follows every ID except the last.
                if (index < selectedIDs.size() - 1) {
                    request.URL += ",";
                }

                index++;
            }
        }

        if (ParentID != null) {
            if (hasIds) {
                request.URL += "&";
            } else {
                request.URL += "?";
            }

            request.URL += "ParentID=" + ParentID;
        }

        // The result is returned directly, so this call blocks; it is invoked from the task's Get.
        return _requestExecutor.Execute(request, new ArrayOfStringTranslator(_converterProvider));
    }
}
