/*
 * Asks the server to create a request from one record and, on the UI side, opens the view that
 * shows the new request. The task is built with the owning ViewActivity, and it borrows that
 * activity's providers, its view model and its feedback and logging services. Get makes the call
 * using the view model's module ID and version. resultReceived then goes one of three ways. A
 * thrown error gets a generic message and a log entry. A success opens a view, possibly after
 * asking which one. A server failure shows the server's error description when one is present.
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

class CreateRequestTask extends FetchTask<RESTCallResult<CommandResponse>>
{
    /**
     * Auto number of the single selected record that the request is created from.
     */
    final int id;
    /**
     * Owning activity. Every provider, service and view-model value used here is read from it when
     * needed, not copied at construction.
     */
    final ViewActivity activity;

    CreateRequestTask(ViewActivity viewActivity,Context context, int id)
    {
        super(context);
        this.activity = viewActivity;
        this.id=id;
    }

    /**
     * Sends the module ID, the record's ID and the server version held by the view model to the
     * create-request call, and returns its result unchanged.
     */
    @Override
    protected RESTCallResult<CommandResponse> Get() throws Exception
    {
        return this.activity._createWorkOrderProvider.CreateRequestFor(this.activity.ViewModel.getModuleID(), this.id, this.activity.ViewModel.getVersion());
    }

    @Override
    protected void resultReceived(FetchTaskResult<RESTCallResult<CommandResponse>> i)
    {
        // A non-null Error means the call threw, so Value is not read on this branch.
        if (i.Error != null)
        {
            this.activity._feedback.InformUser("A problem occurred while attempting to create request. See log for details.");
            this.activity._logging.Log("Module View", "Create Request", i.Error);
        }
        else
        {
            if (i.Value.isSuccess() == true)
            {
                String successMessage = i.Value.Content.Message;
                // The server's message is shown only when it is non-empty, so a blank success
                // message produces no empty popup.
                if (!TextUtils.isEmpty(successMessage))
                {
                    this.activity._feedback.InformUser(successMessage);
                }

                // The user is asked to choose a view only when the server version supports it and
                // the session setting asks for the popup. Otherwise the default view for the new
                // record's module opens at once.
                if (this.activity.ViewModel.getVersion().SupportsPromptForViewSelection() && this.activity._sessionVars.getWorkOrderViewToOpenPopup())
                {
                    this.activity._viewProvider.RetrievePossibleViews(this.activity, i.Value.Content.ModuleId, (ArrayList<ViewOpenLink> allViewOptions) ->
                    {
                        // Zero or one candidate view leaves nothing to choose, so the default view
                        // opens. For example, three links open the selection popup, while one link
                        // goes straight to ShowDefaultView.
                        if (allViewOptions.size() == 1 || allViewOptions.size() == 0)
                        {
                            //nothing to choose from, just open the view.
                            this.activity._viewProvider.ShowDefaultView(this.activity, i.Value.Content.DataUrl, i.Value.Content.ModuleId, false);
                        }
                        else
                        {
                            this.activity.CreateViewSelectionPopup(i.Value.Content.DataUrl, i.Value.Content.ModuleId, allViewOptions);
                        }
                    });
                }
                else
                {
                    this.activity._viewProvider.ShowDefaultView(this.activity, i.Value.Content.DataUrl, i.Value.Content.ModuleId, false);
                }
            }
            else
            {
                // The server's description is preferred only when it is present and non-empty. A
                // missing CustomError, a null description or an empty description all fall back to
                // the generic message.
                if (i.Value.CustomError != null && i.Value.CustomError.Description != null && !i.Value.CustomError.Description.isEmpty())
                {
                    this.activity._feedback.InformUser(i.Value.CustomError.Description);
                }
                else
                {
                    this.activity._feedback.InformUser("A problem occurred while attempting to create request. See log for details.");
                }
            }
        }
    }
}
