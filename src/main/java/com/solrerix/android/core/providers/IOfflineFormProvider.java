/*
 * Contract for opening a form for an offline record, identified by module view, cookie trail and
 * OfflineObjectKey.
 */
package com.solrerix.android.core.providers;

import android.content.Context;

import com.solrerix.android.core.OfflineObjectKey;
import com.solrerix.android.core.ui.CookieTrail;
import com.solrerix.rest.views.ModuleView;

public interface IOfflineFormProvider {
    void ShowSpecificForm(Context context, ModuleView moduleView, CookieTrail cookieTrail, OfflineObjectKey offlineKey);
}
