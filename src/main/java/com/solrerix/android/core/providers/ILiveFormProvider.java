/*
 * Contract for opening online forms, either a specific one chosen by module view or view
 * association id, or a default one by form id.
 */
package com.solrerix.android.core.providers;

import android.content.Context;

import com.solrerix.android.core.ui.CookieTrail;
import com.solrerix.rest.views.ModuleView;

public interface ILiveFormProvider {
    void ShowSpecificForm(Context context, String title, ModuleView moduleView, CookieTrail cookieTrail, String primaryKey);
    void ShowSpecificForm(Context context, String title, int viewAssociationId, String primaryKeyValue);
    void ShowDefaultForm(Context context, String title, int formId, CookieTrail cookieTrail, String primaryKey);
}
