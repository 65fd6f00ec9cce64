/*
 * Deletes one or more ModuleBusinessObject records after a Yes/No confirmation. Once confirmed,
 * the optional beforeDelete runs, then a FetchTask handles each record in turn: it syncs the
 * record with the server, uses the returned record when the response content is a
 * ModuleBusinessObject, and calls DeleteSelf only if that record's getCanDelete allows it. The
 * collected DeleteResult list goes to afterDelete, then a summary is shown, or a generic failure
 * message and a log entry if the task reported an error.
 */
package com.solrerix.android.core.providers;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.core.IAction;
import com.solrerix.core.IActionT;
import com.solrerix.core.ILoggingService;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.core.ModuleBusinessObject;

import java.util.ArrayList;

@Singleton
public class ModuleBusinessObjectDeleteProvider {
    /**
     * A non-static inner class, so each instance needs an enclosing provider; see provider.new
     * DeleteResult() below.
     */
    public class DeleteResult
    {
        RESTCallResult DeleteResult;
        RESTCallResult GetResult;
        boolean CanDelete;

        public boolean getDeleteSuccessful()
        {
            // A record skipped because CanDelete was false has no DeleteResult and so counts as
            // failed.
            return DeleteResult != null && DeleteResult.isSuccess();
        }
    }

    @Inject Injector _injector;
    @Inject ConfirmProvider _prompts;
    @Inject FeedbackService _feedback;
    @Inject ILoggingService _logging;

    public void Delete(Context context, ModuleBusinessObject object, IAction beforeDelete, IActionT<ArrayList<DeleteResult>> afterDelete) {
        Delete(context, Linq.ToList(object), beforeDelete, afterDelete);
    }

    public void Delete(final Context context, final ArrayList<ModuleBusinessObject> list, final IAction beforeDelete, final IActionT<ArrayList<DeleteResult>> afterDelete) {

        ArrayList<ModuleBusinessObject> objects = Linq.ToList(list);

        // For example, 1 record asks about "this record" and 3 about "these records"; an empty
        // list also gets the singular wording.
        String question = objects.size() > 1 ? "Are you sure you want to delete " + "these" + " records?" : "Are you sure you want to delete " + "this" + " record?";

        // Captured because inside the anonymous FetchTask, this refers to the task and cannot
        // create DeleteResult instances.
        ModuleBusinessObjectDeleteProvider provider = this;

        _prompts.Confirm(context, question, () -> {
            if(beforeDelete != null)
                beforeDelete.Do();

            new FetchTask<ArrayList<DeleteResult>>(context) {
                @Override
                protected ArrayList<DeleteResult> Get() throws Exception {
                    ArrayList<DeleteResult> results = new ArrayList<>();

                    for (ModuleBusinessObject object : objects) {
                        DeleteResult result = provider.new DeleteResult();

                        // Every record is synced before its permission is checked, so the server's
                        // copy decides whether deletion is allowed.
                        result.GetResult = object.SynchronizeObjectWithServer(_injector);

                        // When the content is not a ModuleBusinessObject, including null, the
                        // local object is used.
                        ModuleBusinessObject record = result.GetResult.Content instanceof ModuleBusinessObject ? (ModuleBusinessObject) result.GetResult.Content : object;

                        result.CanDelete = record.getCanDelete();

                        if (result.CanDelete) {
                            result.DeleteResult = record.DeleteSelf(_injector);
                        }
                        
                        // Every input record gets one entry, in input order, whether deleted or
                        // not.
                        results.add(result);
                    }
                    return results;
                }

                @Override
                protected void resultReceived(FetchTaskResult<ArrayList<DeleteResult>> result) {
                    // afterDelete runs before the error check, so it is called in both outcomes
                    // with whatever Value the task produced.
                    if(afterDelete != null)
                        afterDelete.Do(result.Value);

                    if (result.Error != null) {
                        _feedback.InformUser("There was an error deleting selected records. See log for details.");
                        _logging.Log("Module View", "Delete", result.Error);

                    } else {
                        // For example, 3 records with 2 deleted and 1 failed give "2 record(s)
                        // deleted. 1 records failed to delete."
                        int failedRecords = 0;
                        int deletedRecords = 0;
                        for (DeleteResult deleteResult : result.Value) {
                            if (!deleteResult.getDeleteSuccessful()) {
                                // Only permission refusals are logged here; a delete call that
                                // returned a failure is counted without a log entry.
                                if (!deleteResult.CanDelete)
                                    _logging.Log("Informative", "Module View", "Delete", "Record marked unable to delete for current user.");

                                failedRecords++;
                            } else {
                                deletedRecords++;
                            }
                        }

                        if (failedRecords > 0) {
                            if (deletedRecords > 0) {
                                _feedback.InformUser(deletedRecords + " record(s) deleted. " + failedRecords + " records failed to delete. See log for details.");
                            } else {
                                _feedback.InformUser("Unable to delete selected records. See log for details.");
                            }
                        } else {
                            // An empty list reaches the else branch with 0 and shows "0 records
                            // deleted."
                            if (deletedRecords == 1) {
                                _feedback.InformUser("Record deleted.");
                            } else {
                                _feedback.InformUser(deletedRecords + " records deleted.");
                            }
                        }
                    }

                }
            }.executeInParallel();
        });
    }
}
