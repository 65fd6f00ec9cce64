/*
 * Serializable base for an offline issue, which subclasses resolve or abandon. Injection runs in
 * the constructor and again after deserialization, because the injected fields are transient.
 * AbandonChangesOnBackgroundThread runs AbandonChanges as a SimpleTask, logs the error and informs
 * the user if it fails, and otherwise calls onComplete.
 */
package com.solrerix.tablet2.offline;

import android.app.Activity;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.ContextApplication;
import com.solrerix.android.core.concurrency.SimpleTask;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.core.IAction;
import com.solrerix.tablet2.services.LoggingService;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public abstract class OfflineIssue implements Serializable {

    public OfflineIssue(Throwable t)
    {
        this.Throwable = t;
        Init();
    }
    /**
     * defaultReadObject restores the non-transient fields, and Init then injects the services
     * again.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        Init();
    }
    protected void Init(){
        AndroidHelperMethods.RoboInject(this);
    }

    @Inject protected transient FeedbackService _feedback;
    @Inject protected transient LoggingService _logging;

    public Throwable Throwable;

    public abstract void ResolveIssue(Activity a, IAction onComplete);

    public abstract void AbandonChanges() throws Exception;

    public abstract String getErrorCategory();

    public abstract String getErrorText();

    public abstract boolean areDiscardChangesLogged();

    @Override
    public boolean equals(java.lang.Object o) {
        // Compares the runtime classes only, and subclasses add their own identity checks on top.
        return getClass().equals(o.getClass());
    }

    public boolean isStillValid()
    {
        return true;
    }

    public abstract boolean doesResolutionStartAnActivity();

    protected void AbandonChangesOnBackgroundThread(IAction onComplete)
    {
        // Uses the application context, so the task does not depend on the activity that started
        // it.
        SimpleTask removeConflict = new SimpleTask(ContextApplication.getAppContext()) {
            @Override
            public void Run() throws Exception {
                AbandonChanges();
            }
            @Override
            public void onComplete(Throwable t) {
            // On failure onComplete is skipped, so callers such as IssuesPopup keep the issue
            // listed.
            if (t != null) {
                _logging.Log("Dashboard", "Resolving Conflict", t);
                _feedback.InformUser("There was an error removing conflicts. See log for details.");
                return;
            }
            onComplete.Do();
            }
        };
        removeConflict.executeInParallel();
    }
}
