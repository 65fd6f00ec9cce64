/*
 * Offline issue for a stored value that was not recognised. Resolving it shows a dialog naming the
 * value. On OK, it loads the offline key, readies a controller and opens the online form for the
 * property with the old value. It then deletes the stored values for that key and property. The
 * key ID, property, value, logger and value repository used here are inherited from
 * OfflineValueLookupIssue.
 */
package com.solrerix.tablet2.offline;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.inject.Inject;
import com.solrerix.android.core.OfflineObjectKey;
import com.solrerix.core.IAction;
import com.solrerix.tablet2.providers.FormProvider;
import com.solrerix.tablet2.repositories.OfflineObjectKeyRepository;

public class InvalidManualValueOfflineIssue extends OfflineValueLookupIssue
{
    @Inject private transient OfflineObjectKeyRepository _keyRepo;
    @Inject private transient com.solrerix.rest.forms.FormProvider _formRestProvider;
    @Inject private transient FormProvider _formProvider;

    public InvalidManualValueOfflineIssue(int keyID, String property, String value, Throwable exception)
    {
        super(keyID, property, value, exception);
    }

    @Override
    public void ResolveIssue(final Activity activity, final IAction completeResolutionAction)
    {
        // completeResolutionAction is not invoked anywhere in this method.
        AlertDialog.Builder b = new AlertDialog.Builder(activity);

        b.setMessage("The value '" + _value + "' is unrecognized. Please select a new value for " + _property + ".");
        b.setTitle("Unrecognized Value");
        b.setCancelable(true);

        final InvalidManualValueOfflineIssue issue = this;

        b.setPositiveButton("OK", (dialogInterface, i)->
        {
            // This lookup and EnsureReadySync both run synchronously inside the button's click
            // handler.
            OfflineObjectKey key = issue._keyRepo.GetByPrimaryKey(_keyID);

            PersistableOfflineObjectController controller = new PersistableOfflineObjectController(key, activity);

            try
            {
                controller.EnsureReadySync();
            }
            catch (Exception ex)
            {
                _logging.Log("Offline", "Unable to Resolve Invalid Manual Value", ex);
                // Returning here skips both the form and the deletion, so the stored values remain
                // for another attempt.
                return;
            }

            // The form is shown before the stored values are deleted, so the form still receives
            // the rejected value.
            issue._formProvider.ShowOnlineFormFor(activity, controller, issue._property, issue._value);

            //clear the stored values for this property once the form is shown
            issue._valueRepo.DeleteFor(_keyID, _property);
        });


        AlertDialog dialog = b.create();
        dialog.show();
    }

    /**
     * Returns true because resolution opens the online form.
     */
    @Override public boolean doesResolutionStartAnActivity() { return true; }
}
