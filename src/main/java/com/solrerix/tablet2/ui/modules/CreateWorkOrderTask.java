/*
 * Asks the server to create a work order from the selected records and then opens a view on the
 * resulting work order. Get passes the list of record IDs together with the module ID and version
 * from the activity's view model. resultReceived handles three outcomes: a thrown error, a
 * successful response and a server-side failure. On success, any server message is shown first.
 * Then either the user picks from the candidate views, or the activity's
 * OpenNewViewForCommandResponse opens one.
 */
package com.solrerix.tablet2.ui.modules;

import android.content.Context;
import android.text.TextUtils;

import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.rest.CommandResponse;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.views.ViewOpenLink;

import java.util.ArrayList;

class CreateWorkOrderTask extends FetchTask<RESTCallResult<CommandResponse>>
{
    /**
     * Raw list of the selected records' auto numbers, built by ViewActivity.CreateOnlineWorkOrder
     * and sent to the server as given.
     */
    final ArrayList ids;
    final ViewActivity activity;

    CreateWorkOrderTask(ViewActivity viewActivity,Context context, ArrayList inIDs)
    {
        super(context);
        this.activity=viewActivity;
        this.ids=inIDs;
    }

    @Override
    protected RESTCallResult<CommandResponse> Get() throws Exception
    {

        // Uses the module ID and version from the view model at the moment the task runs, not when
        // it was created.
        return this.activity._createWorkOrderProvider.CreateWorkOrderFor(this.activity.ViewModel.getModuleID(), this.ids, this.activity.ViewModel.getVersion());
    }

    @Override
    protected void resultReceived(FetchTaskResult<RESTCallResult<CommandResponse>> i)
    {
        // A thrown call is reported generically and logged under "Create Work Order", and the
        // response is not touched.
        if (i.Error != null)
        {
            this.activity._feedback.InformUser("A problem occurred while attempting to create work order. See log for details.");
            this.activity._logging.Log("Module View", "Create Work Order", i.Error);
        }
        else
        {
            if (i.Value.isSuccess() == true)
            {
                String successMessage = i.Value.Content.Message;
                if (!TextUtils.isEmpty(successMessage))
                {
                    this.activity._feedback.InformUser(successMessage);
                }

                // The same two switches as for requests decide this. The server version must
                // support prompting, and the session flag must ask for the popup.
                if (this.activity.ViewModel.getVersion().SupportsPromptForViewSelection() && this.activity._sessionVars.getWorkOrderViewToOpenPopup())
                {
                    this.activity._viewProvider.RetrievePossibleViews(this.activity, i.Value.Content.ModuleId, (ArrayList<ViewOpenLink> allViewOptions) ->
                    {
                        // Only a single candidate view opens directly, and this call also passes
                        // the response's ItemsUrl. Any other count, including zero, is handed to
                        // the selection popup with the list as it is.
                        if (allViewOptions.size() == 1)
                        {
                            this.activity._viewProvider.ShowDefaultView(this.activity, i.Value.Content.DataUrl, i.Value.Content.ModuleId, i.Value.Content.ItemsUrl, false);
                        }
                        else
                        {
                            this.activity.CreateViewSelectionPopup(i.Value.Content.DataUrl, i.Value.Content.ModuleId, allViewOptions);
                        }
                    });
                }
                else
                {
                    // With no prompt, the activity is given the response and no ModuleView, so
                    // OpenNewViewForCommandResponse takes its default-view branch.
                    this.activity.OpenNewViewForCommandResponse(i.Value.Content, null);
                }
            }
            else
            {
                // The server's description is used only if it is non-null and non-empty. Otherwise
                // the generic work-order message is shown.
                if (i.Value.CustomError != null && i.Value.CustomError.Description != null && !i.Value.CustomError.Description.isEmpty())
                {
                    this.activity._feedback.InformUser(i.Value.CustomError.Description);
                }
                else
                {
                    this.activity._feedback.InformUser("A problem occurred while attempting to create work order. See log for details.");
                }
            }
        }
    }
}
