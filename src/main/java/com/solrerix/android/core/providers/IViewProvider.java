/*
 * Contract for opening views by id, with overloads differing in whether a title, primary key, save
 * options, key or back trail is supplied.
 */
package com.solrerix.android.core.providers;

import android.content.Context;

import com.solrerix.android.core.ui.CookieTrail;

public interface IViewProvider {
    void ShowDefaultView(Context context, String title, int viewId, String primaryKey, boolean isOffline, boolean showSaveOptions);

    void ShowDefaultView(Context context, int viewDefineId, boolean isOffline);

    void ShowDefaultView(Context context, String title, int viewDefineId, boolean isOffline);

    /**
     * Offline variant that takes a key column and offline key instead of an isOffline flag.
     */
    void ShowSpecificOfflineView(Context context, String title, int viewDefineId, String primaryKey, boolean showSaveOptions, String keyColumn, String offlineKey);

    void ShowSpecificView(Context context, String title, int viewDefineId, String primaryKey, boolean isOffline, String key, boolean singleRecordOnly);

    /**
     * Same as the overload above plus a CookieTrail passed as back.
     */
    void ShowSpecificView(Context context, String title, int viewDefineId, String primaryKey, boolean isOffline, String key, boolean singleRecordOnly, CookieTrail back);
}
