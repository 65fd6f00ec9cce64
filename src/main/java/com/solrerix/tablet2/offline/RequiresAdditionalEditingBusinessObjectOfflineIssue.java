/*
 * Resolves the issue by opening the online form for the inherited Controller instead of showing a
 * dialog. That is why doesResolutionStartAnActivity reports true, and ResolveIssue never uses
 * callBack.
 */
package com.solrerix.tablet2.offline;

import android.app.Activity;

import com.google.inject.Inject;
import com.solrerix.core.IAction;
import com.solrerix.tablet2.providers.FormProvider;

public class RequiresAdditionalEditingBusinessObjectOfflineIssue extends BusinessObjectOfflineIssue
{
    @Inject
    private transient FormProvider _formProvider;

    public RequiresAdditionalEditingBusinessObjectOfflineIssue(PersistableOfflineObjectController controller, Throwable cause) {
        super(controller, cause);
    }

    @Override
    public void ResolveIssue(Activity activity, IAction callBack)
    {
        _formProvider.ShowOnlineFormFor(activity, Controller);
    }

    @Override
    public boolean doesResolutionStartAnActivity()
    {
        return true;
    }
}
