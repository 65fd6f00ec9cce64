/*
 * Builds Intents for ViewActivity and starts them, mapping view parameters onto named extras such
 * as "dataUrl", "moduleID", "title" and "gridID". Most ShowDefaultView and ShowSpecificView
 * overloads funnel into two methods that fill in the intent, and every launch goes through Show.
 * RetrievePossibleViews runs CreateWorkOrderProvider's view lookup in a FetchTask, reports
 * failures through FeedbackService and LoggingService, and passes the list to a callback.
 * CreateViewSelectionPopup shows such a list in a ViewSelectionPopup and opens the chosen view
 * through ShowSpecificView.
 */
package com.solrerix.tablet2.providers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.providers.IViewProvider;
import com.solrerix.android.core.ui.CookieTrail;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.core.IActionT;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.views.ModuleView;
import com.solrerix.rest.views.ViewOpenLink;
import com.solrerix.tablet2.services.LoggingService;
import com.solrerix.tablet2.ui.modules.ViewActivity;
import com.solrerix.tablet2.ui.modules.input.ViewSelectionPopup;

import java.util.ArrayList;

public class ViewProvider implements IViewProvider {

    @Inject
    private FormProvider _formProvider;

    @Inject
    private LoggingService _logging;

    @Inject
    private FeedbackService _feedback;

    /**
     * Supplies the REST call that RetrievePossibleViews runs.
     */
    @Inject
    private CreateWorkOrderProvider _createWorkOrderProvider;

    /**
     * Start the passed-in Intent via the passed-in context.
     *
     * @param context the context that should be used to start the intent.
     * @param intent  the intent that should be started.
     */
    public void Show(Context context, Intent intent) {
        // An Activity starts the view with request code 0, so the result returns to that
        // activity's onActivityResult; any other context uses a plain startActivity.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, 0);
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    public void ShowDefaultView(Context context, String baseUri, int moduleID, String title, boolean useModuleCount, boolean useOfflineData) {
        // A null viewUrl means no "gridID" extra is added.
        ShowSpecificView(context, baseUri, moduleID, title, useModuleCount, null, useOfflineData);
    }

    @Override
    public void ShowSpecificView(Context context, String baseUri, int moduleID, String title, boolean useModuleCount, String viewUrl, boolean useOfflineData) {
        // Passes null cookie trail and parent id, so neither extra is added.
        ShowSpecificView(context, baseUri, moduleID, title, useModuleCount, viewUrl, useOfflineData, null, null);
    }

    public void ShowSpecificView(Context context, String baseUri, int moduleID, String title, boolean useModuleCount, String viewUrl, boolean useOfflineData, CookieTrail cookieTrail, Integer offlineParentID) {
        Intent intent = new Intent(context, ViewActivity.class);
        intent.putExtra("dataUrl", baseUri);
        intent.putExtra("moduleID", moduleID);
        // A null or empty title is left out, whereas ShowSpecificOfflineView always puts one.
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra("title", title);
        }
        intent.putExtra("useOfflineData", useOfflineData);
        // The extra is the inverse of the parameter: useModuleCount true stores false under
        // "showModuleCountInsteadOfOriginal".
        intent.putExtra("showModuleCountInsteadOfOriginal", !useModuleCount);
        if (!TextUtils.isEmpty(viewUrl)) {
            intent.putExtra("gridID", viewUrl);
        }
        if (cookieTrail != null) {
            intent.putExtra("cookieTrail", cookieTrail);
        }
        // The Integer is put only when present, so ViewActivity can detect that no parent was
        // given.
        if (offlineParentID != null) {
            intent.putExtra("offlineParentID", offlineParentID);
        }
        Show(context, intent);
    }

    @Override
    public void ShowSpecificView(Context context, String baseUri, int moduleID, String title, boolean useModuleCount, String viewUrl, boolean useOfflineData, CookieTrail cookieTrail) {
        ShowSpecificView(context, baseUri, moduleID, title, useModuleCount, viewUrl, useOfflineData, cookieTrail, null);
    }

    @Override
    public void ShowSpecificOfflineView(Context context, String baseUri, int moduleID, String title, boolean useModuleCount, String viewUrl, String CommaListIDs) {
        Intent intent = new Intent(context, ViewActivity.class);
        intent.putExtra("dataUrl", baseUri);
        intent.putExtra("moduleID", moduleID);
        intent.putExtra("title", title);
        // Offline data is always used here, and CommaListIDs is passed as given, including null.
        intent.putExtra("useOfflineData", true);
        intent.putExtra("showModuleCountInsteadOfOriginal", !useModuleCount);
        intent.putExtra("CommaListIDs", CommaListIDs);
        if (!TextUtils.isEmpty(viewUrl)) {
            intent.putExtra("gridID", viewUrl);
        }
        Show(context, intent);
    }

    public void ShowChildView(Context context, String moduleUrl, ModuleView view, boolean useOfflineData, CookieTrail cookieTrail, Integer offlineParentID) {
        Intent intent = new Intent(context, ViewActivity.class);
        intent.putExtra("dataUrl", moduleUrl);
        // The module id comes from the ModuleView itself, and the whole view object is passed as
        // an extra.
        intent.putExtra("moduleID", view.ModuleId);
        // Always false here, while the default views always set it to true.
        intent.putExtra("showModuleCountInsteadOfOriginal", false);
        intent.putExtra("moduleView", view);
        intent.putExtra("useOfflineData", useOfflineData);
        if (cookieTrail != null) {
            intent.putExtra("cookieTrail", cookieTrail);
        }
        if (offlineParentID != null) {
            intent.putExtra("offlineParentID", offlineParentID);
        }
        Show(context, intent);
    }

    @Override
    public void ShowDefaultView(Context context, int moduleID, boolean useOfflineData) {
        // Delegates with no data url, so the resulting intent has no "dataUrl" extra.
        ShowDefaultView(context, (String) null, moduleID, useOfflineData);
    }

    /**
     * Present a view.
     *
     * @param context        the context used to start the view.
     * @param baseUrl        the data url, or null.
     * @param moduleID       the id of the module to show.
     * @param itemUrl        the items url, or null.
     * @param useOfflineData whether offline data should be used.
     */
    public void ShowDefaultView(Context context, String baseUrl, int moduleID, String itemUrl, boolean useOfflineData) {
        Intent intent = new Intent(context, ViewActivity.class);

        intent.putExtra("moduleID", moduleID);
        // Default views always show the module count.
        intent.putExtra("showModuleCountInsteadOfOriginal", true);
        intent.putExtra("useOfflineData", useOfflineData);

        if (itemUrl != null) {
            intent.putExtra("itemsUrl", itemUrl);
        }

        if (baseUrl != null) {
            intent.putExtra("dataUrl", baseUrl);
        }

        Show(context, intent);
    }

    @Override
    public void ShowDefaultView(Context context, String baseUri, int moduleID, boolean useOfflineData) {
        // Both branches pass a null itemUrl, so no "itemsUrl" extra is ever added from here.
        if (baseUri == null) {
            ShowDefaultView(context, null, moduleID, null, useOfflineData);
        } else {
            ShowDefaultView(context, baseUri, moduleID, null, useOfflineData);
        }
    }

    /**
     * Retrieves a list of views for the given module, and calls the onSuccess callback if/when a list is retrieved.
     *
     * @param parentContext The context to use to show messages to the user.
     * @param moduleId      the id of the module to show views for.
     * @param onSuccess     the callback to call when successful.
     */
    public void RetrievePossibleViews(final Context parentContext, final int moduleId, final IActionT<ArrayList<ViewOpenLink>> onSuccess) {
        // Get performs the REST call, and resultReceived handles its outcome once the task started
        // by execute() finishes.
        new FetchTask<RESTCallResult<ArrayList<ViewOpenLink>>>(parentContext) {
            @Override
            protected RESTCallResult<ArrayList<ViewOpenLink>> Get() throws Exception {
                return _createWorkOrderProvider.RetrievePossibleViews(moduleId);
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<ViewOpenLink>>> result) {
                // An exception from Get arrives as result.Error: the user sees a generic message,
                // the details are logged and the callback is not called.
                if (result.Error != null) {
                    _feedback.InformUser("A problem occurred while attempting to retrieve work order view selection. See log for details.");
                    _logging.Log("Module View", "Create Work Order View Retrieval", result.Error);
                    return;
                }

                // On a failed REST result the server's CustomError description is shown when it is
                // non-empty, otherwise the generic message; the callback is not called.
                if (!result.Value.isSuccess()) {
                    if (result.Value.CustomError == null
                            || result.Value.CustomError.Description == null
                            || result.Value.CustomError.Description.isEmpty()) {
                        _feedback.InformUser("A problem occurred while attempting to " +
                                "retrieve work order view selection. See log for details.");
                    } else {
                        _feedback.InformUser(result.Value.CustomError.Description);
                    }
                    return;
                }

                // An empty list still reaches onSuccess after the user is told no views exist, so
                // callers must accept an empty list.
                if (result.Value.Content.isEmpty()) {
                    _feedback.InformUser("There are no available views to open the new Work Order in.");
                }

                onSuccess.Do(result.Value.Content);
            }
        }.execute();
    }

    private void CreateViewSelectionPopup(final Context activityContext,
                                          final String dataUrl,
                                          final Integer moduleId,
                                          ArrayList<ViewOpenLink> views) {
        final ViewSelectionPopup viewSelectionPopup =
                new ViewSelectionPopup(activityContext, views);

        // On selection, opens the view's ViewUrl with its Name as title, useModuleCount false and
        // online data, using the context handed to the listener, then hides the popup.
        viewSelectionPopup.SetOnViewSelected(activityContext, (context, view) -> {
            ShowSpecificView(context, dataUrl, moduleId, view.Name, false, view.ViewUrl, false);

            viewSelectionPopup.Hide();
        });

        viewSelectionPopup.Show();
    }
}
