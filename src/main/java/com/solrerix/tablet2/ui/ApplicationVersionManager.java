/*
 * Compares a version number stored in SharedPreferences with the built-in target and raises the
 * stored value to that target. The stored value is read once and cached in _currentVersion.
 * needsUpgrade and Upgrade both go through that cache, and each step Upgrade takes is written
 * through setCurrentVersion.
 */
package com.solrerix.tablet2.ui;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

@Singleton
public class ApplicationVersionManager
{
    private final static int InternalVersion = 4;
    private final static String CURRENTVERSION = "ApplicationVersionManager_CurrentVersion";

    @Inject
    Application _application;

    private Integer _currentVersion = null;

    public boolean needsUpgrade()
    {
        return InternalVersion > getCurrentVersion();
    }

    private int getCurrentVersion()
    {
        if (_currentVersion == null)
        {
            // The preferences file and its key share one name, and mode 0 opens the file as
            // private to the app.
            SharedPreferences pref = _application.getApplicationContext().getSharedPreferences(CURRENTVERSION, 0);
            // Version 0 by default if nothing is set.
            _currentVersion = pref.getInt(CURRENTVERSION, 0);
        }
        return _currentVersion;
    }

    private void setCurrentVersion(Integer value){
        _currentVersion = value;
        SharedPreferences pref = _application.getApplicationContext().getSharedPreferences(CURRENTVERSION, 0);
        SharedPreferences.Editor editor = pref.edit();
        if (value == null){
            editor.remove(CURRENTVERSION);
        }else{
            editor.putInt(CURRENTVERSION, value);
        }
        editor.commit();
    }

    public boolean Upgrade() throws IOException, ClassNotFoundException, InterruptedException
    {
        // A stored 1 writes 2, 3 and 4 in turn, while a stored 4 or above runs no step.
        for(int i = getCurrentVersion() + 1; i <= InternalVersion; i++){
            setCurrentVersion(i);
        }
        return true;
    }

}
