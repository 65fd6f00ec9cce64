/*
 * Reports whether a module has a default form or a default view. In offline mode it asks the local
 * repositories, and in online mode it asks the REST providers. Exceptions from either source are
 * passed on to the caller.
 */
package com.solrerix.tablet2.ui.modules;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.core.ModuleProvider;
import com.solrerix.rest.forms.FormProvider;
import com.solrerix.rest.views.ModuleViewProvider;
import com.solrerix.rest.views.NoDefaultViewException;
import com.solrerix.tablet2.repositories.OfflineFormRepository;
import com.solrerix.tablet2.repositories.OfflineModuleViewRepository;

@Singleton
public class DefaultFormAndViewValidator {

    @Inject
    OfflineModuleViewRepository _offlineModuleViewRepository;

    @Inject
    ModuleViewProvider _moduleViewProvider;

    @Inject
    OfflineFormRepository _offlineFormRepository;

    @Inject
    FormProvider _formProvider;

    public boolean HasDefaultForm(int moduleId, boolean isOffline) throws ModuleProvider.ModuleNotInListException {
        if(isOffline)
        {
            // Offline, any non-null default form stored locally counts.
            return _offlineFormRepository.GetDefaultFormFor(moduleId) != null;
        }
        else
        {
            // Online, the call must both succeed and return content; a successful call with a null
            // body still counts as missing.
            RESTCallResult result = _formProvider.GetDefaultFormFor(moduleId);
            return result.isSuccess() && result.Content != null;
        }
    }

    public boolean HasDefaultView(int moduleId, boolean isOffline) throws ModuleProvider.ModuleNotInListException, NoDefaultViewException {
        if (isOffline) {
            return _offlineModuleViewRepository.getDefaultViewFor(moduleId) != null;
        } else {
            // The view provider's GetViewFor result stands for the default view here, under the
            // same success-and-content rule as the form check.
            RESTCallResult result = _moduleViewProvider.GetViewFor(moduleId);
            return result.isSuccess() && result.Content != null;
        }
    }
}
