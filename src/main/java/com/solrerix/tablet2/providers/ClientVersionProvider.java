/*
 * Reports the installed app's version code as a string for the core client-version contract,
 * reading it from the package manager once and keeping it in a field; a failed lookup is rethrown
 * unchecked.
 */
package com.solrerix.tablet2.providers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.inject.Singleton;
import com.solrerix.android.core.ContextApplication;
import com.solrerix.core.IClientVersionProvider;

@Singleton
public class ClientVersionProvider implements IClientVersionProvider {
    String clientVersion;

    @Override
    public String getClientVersion() {
        if (clientVersion == null) {
            PackageInfo pInfo;
            try {
                Context context = ContextApplication.getAppContext();
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                throw new RuntimeException(e);
            }
            // A versionCode of 42 is cached and returned as "42".
            clientVersion = String.valueOf(pInfo.versionCode);
        }
        return clientVersion;
    }
}
