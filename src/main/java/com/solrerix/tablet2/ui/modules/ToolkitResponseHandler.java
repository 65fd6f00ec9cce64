/*
 * Turns the list of actions a toolkit run sends back into UI steps on the owning ViewActivity. Do
 * goes through the response once. For each entry it shows any messages straight away and queues a
 * deferred action chosen by the entry's action type: open a form, open a view, or refresh. The
 * toolkit panel is closed before any queued action runs. After the actions run, the activity's
 * stored action mode is finished.
 */
package com.solrerix.tablet2.ui.modules;

import android.text.TextUtils;

import com.solrerix.core.IAction;
import com.solrerix.core.IActionT;
import com.solrerix.rest.toolkits.ToolResponseActionView;

import java.util.ArrayList;

class ToolkitResponseHandler implements IActionT<ArrayList<ToolResponseActionView>>
        {
final ViewActivity activity;

ToolkitResponseHandler(ViewActivity viewActivity)
        {
        this.activity = viewActivity;
        }

/**
 * Actions are collected first and run only after CloseToolkits, so forms and views open after the
 * panel is hidden. The actions then run in response order.
 */
@Override
public void Do(final ArrayList<ToolResponseActionView> response)
        {
        final ArrayList<IAction> actions = new ArrayList<IAction>();
        for (final ToolResponseActionView path : response)
        {
        // Message holds several lines, which TextUtils.join combines with newlines into one popup
        // per response entry.
        if (path.Message != null && !path.Message.isEmpty())
        {
        String message = TextUtils.join("\n", path.Message);
        activity._feedback.InformUser(message);
        }
        // Action types other than OpenForm, OpenView and Refresh queue nothing.
        switch (path.GetActionType())
        {
        case OpenForm:
        actions.add(() ->
        {
        // On versions that support form selection from a toolkit, a specific form opens only when
        // FormUrl is non-empty, and an empty one opens nothing. Older versions always open the
        // default form.
        if (activity.ViewModel.getVersion().SupportsFormSelectionFromToolkit())
        {
        if (!path.FormUrl.isEmpty())
        {
        activity._formProvider.ShowSpecificForm(activity, path.Url, path.ModuleId, path.FormUrl);
        }
        }
        else
        {
        activity._formProvider.ShowDefaultForm(activity, path.Url, path.ModuleId, null, null);
        }
        });
        break;
        case OpenView:
        actions.add(() ->
        {
        // A specific view opens only when the version supports it and ViewUrl is non-null and does
        // not contain the fixed "UI/Views/0?format=json" path. Every other case falls back to the
        // module's default view.
        if (activity.ViewModel.getVersion().SupportsFormSelectionFromToolkit() && path.ViewUrl != null && !path.ViewUrl.contains("UI/Views/0?format=json"))
        {
        activity._viewProvider.ShowSpecificView(activity, path.Url, path.ModuleId, "", false, path.ViewUrl, false);
        }
        else
        {
        activity._viewProvider.ShowDefaultView(activity, path.Url, path.ModuleId, false);
        }
        });
        break;
        case Refresh:
        actions.add(() ->
        {
        ViewViewModel model = activity.ViewModel;
        ((ViewViewModel) model).Refresh();
        // Refreshing also ends any open selection action mode, since the selected rows are
        // replaced by new data.
        if (activity._currentActionMode != null) activity._currentActionMode.finish();
        });
        }
        }
        activity.CloseToolkits();

        for (IAction a : actions)
        {
        a.Do();
        }

        if (activity._mode != null) activity._mode.finish();
        }
        }
