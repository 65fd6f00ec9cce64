package com.solrerix.tablet2.offline;

//With both syncable controllers and controllers, we need a way to display _and_ keep track of items that had errors discarding or registering the same.  This class helps that need.
//This class is for errors that involve the error on an entire object.
public abstract class BusinessObjectOfflineIssue extends OfflineIssue {
    public PersistableOfflineObjectController Controller;

    /**
     * This issue covers errors on a whole object. It is keyed by its controller's offline key.
     */
    public BusinessObjectOfflineIssue(final PersistableOfflineObjectController controller, final Throwable bubbledUpException) {
        super(bubbledUpException);
        this.Controller  = controller;
        this.Throwable = bubbledUpException;
    }

    @Override
    public String getErrorCategory()
    {
        return Controller.getModule().Name;
    }

    @Override
    public String getErrorText() {
        return Controller.GetUserFriendlyName();
    }

    @Override
    public void AbandonChanges() throws Exception {
        // Abandoning offline changes is delegated to the controller, passing true.
        Controller.AbandonOfflineChangesSync(true);
    }

    @Override
    public boolean areDiscardChangesLogged() {
        return true;

    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o))
            return false;

        // After base equality holds, two issues match only if their controllers share the same
        // offline key ID.
        return Controller.getOfflineKey().ID == ((BusinessObjectOfflineIssue)o).Controller.getOfflineKey().ID;
    }

    @Override
    public boolean isStillValid() {
        return Controller.isStillValid();
    }


}
