/*
 * Remembers, for each REST client, the user name that last logged in, using Android
 * SharedPreferences rather than a table. Each client gets its own preferences file. The
 * current-client methods resolve the client through ICurrentRestClientProvider and then delegate
 * to the methods that take settings.
 */
package com.solrerix.tablet2.repositories;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.solrerix.rest.communication.ICurrentRestClientProvider;
import com.solrerix.rest.communication.RestClientSettings;

@Singleton
public class LastUserForClientRepository {

    /**
     * Suffix of the per-client key. With AutoNumber 7 the key is 7_lastLoggedInUserName, which
     * serves both as the preferences file name and as the entry name inside it.
     */
    private final String lastLoggedInUserName = "lastLoggedInUserName";

    ICurrentRestClientProvider _currentRestClientProvider;
    Provider<Context> _contextProvider;

    @Inject
    public LastUserForClientRepository(ICurrentRestClientProvider currentRestClientProvider, Provider<Context> contextProvider) {
        _currentRestClientProvider = currentRestClientProvider;
        _contextProvider = contextProvider;
    }

    public String GetLastLoggedInUserFor(final RestClientSettings settings) {
        String sharedPreferenceKey = settings.AutoNumber + "_" + lastLoggedInUserName;
        SharedPreferences sharedPreferences = _contextProvider.get().getSharedPreferences(sharedPreferenceKey, Context.MODE_PRIVATE);
        // Returns null when nothing has been stored for this client.
        return  sharedPreferences.getString(sharedPreferenceKey, null);
    }

    public String GetLastLoggedInUserForCurrentClient() {
        return  GetLastLoggedInUserFor(_currentRestClientProvider.getCurrentRestClient());
    }

    public void setStoredValueForCurrentClient(String value) {
        setStoredValueFor(_currentRestClientProvider.getCurrentRestClient(), value);
    }

    public void setStoredValueFor(final RestClientSettings settings, String value) {
        String sharedPreferenceKey = settings.AutoNumber + "_" + lastLoggedInUserName;
        SharedPreferences sharedPreferences = _contextProvider.get().getSharedPreferences(sharedPreferenceKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // A null or empty value removes the entry rather than storing an empty string, so the
        // getter then returns null. commit writes the change synchronously before returning.
        if (value == null || value.isEmpty())
            editor.remove(sharedPreferenceKey);
        else
            editor.putString(sharedPreferenceKey, value);
        editor.commit();
    }

}
