/*
 * Uploads data captured offline in a chain of background stages: it loads all stored property-set
 * changes, then the offline object keys that those changes and the current data owner's manual
 * value-lookup entries refer to, then saves the edited records to the server, then uploads
 * documents, signatures and report runs. Each stage is started from the success callback of the
 * stage before it. A stage-level error is logged and shown to the user, and that callback starts
 * no further stage. Failures of a single record, document, signature or report inside the per-item
 * save methods are added to Issues instead, and the chain goes on. Records are saved from their
 * top-most edited key down, in parallel pages of PageSize keys, with progress kept through the
 * inherited NoteOutCallFor, NoteInCallFor and UpdateProgress under the keys registered in
 * AddCallsToTrack.
 */
package com.solrerix.tablet2.offline;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.solrerix.android.core.OfflineObjectKey;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.SimpleTask;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.core.ActionLink;
import com.solrerix.rest.core.DocumentProvider;
import com.solrerix.rest.core.InvalidServerStateException;
import com.solrerix.rest.core.ModuleProvider;
import com.solrerix.rest.core.ReportProvider;
import com.solrerix.rest.core.ReportRun;
import com.solrerix.tablet2.providers.SessionVariablesProvider;
import com.solrerix.tablet2.repositories.OfflineDataURLRepository;
import com.solrerix.tablet2.repositories.OfflineDocumentsSQLRepository;
import com.solrerix.tablet2.repositories.OfflineObjectKeyRepository;
import com.solrerix.tablet2.repositories.OfflinePropertySetRepository;
import com.solrerix.tablet2.repositories.OfflineReportSQLRepository;
import com.solrerix.tablet2.repositories.OfflineSignatureSQLRepository;
import com.solrerix.tablet2.repositories.OfflineValueLookupManualEntryRepository;
import com.solrerix.tablet2.repositories.dataobjects.OfflineDocument;
import com.solrerix.tablet2.repositories.dataobjects.OfflinePropertySet;
import com.solrerix.tablet2.repositories.dataobjects.OfflineSignature;
import com.solrerix.tablet2.repositories.dataobjects.OfflineValueLookupManualEntry;
import com.solrerix.tablet2.services.LoggingService;
import com.solrerix.tablet2.ui.modules.DocumentUploader;
import com.solrerix.tablet2.ui.modules.SignatureUploader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UploadCallTracker extends AsyncCallTracker {

    /**
     * Stage keys shared by AddCallsToTrack and the NoteOutCallFor/NoteInCallFor pairs, so each
     * stage's progress is counted under one name.
     */
    private static final String RECORDSAVEKEY = "saved";
    private static final String DOCUMENTSKEY = "documents";
    private static final String PROPERTYSETKEY = "propertySets";
    private static final String OFFLINEKEYKEY = "offlineObjectKeys";
    private static final String SIGNATURESKEY = "signatures";
    private static final String REPORTSKEY = "reports";
    /**
     * Number of top-most keys whose save tasks run in parallel before the next page starts; see
     * SaveRelatedRecords.
     */
    private static final int PageSize = 4;

    /**
     * These fields are filled by Guice field injection, so they hold nothing until the injector
     * has processed this instance.
     */
    @Inject
    OfflineObjectKeyRepository _keyRepo;
    @Inject
    OfflinePropertySetRepository _offlinePropertySetRepository;
    @Inject
    Activity _activity;
    @Inject
    Context _context;
    @Inject
    LoggingService _logging;
    @Inject
    OfflineDocumentsSQLRepository _docRepo;
    @Inject
    OfflineSignatureSQLRepository _signatureRepo;
    @Inject
    OfflineReportSQLRepository _reportRepo;
    @Inject
    OfflineValueLookupManualEntryRepository _valueLookupRepo;
    @Inject
    OfflineDataURLRepository _dataURLRepo;
    @Inject
    DocumentProvider _documentProvider;
    @Inject
    DocumentUploader _docUploader;
    @Inject
    SignatureUploader _signatureUploader;
    @Inject
    ReportProvider _reportProvider;
    @Inject
    FeedbackService _feedback;
    @Inject
    SessionVariablesProvider _sessionVars;
    /**
     * Set by the LoadChanges callback and read by the background task in LoadKeys, so LoadKeys
     * must not start before LoadChanges has succeeded.
     */
    private ArrayList<OfflinePropertySet> _offlineChanges;
    /**
     * Set by the LoadKeys callback; GetKeysForHighestLevelEdited and GetTopMostKey read it when
     * choosing which keys to save.
     */
    private ArrayList<OfflineObjectKey> _offlineKeysWithChanges;

    @Override
    protected void AddCallsToTrack() {
        // Registers one entry per stage key with a progress label; the stages themselves are
        // started in turn by the callback chain that begins in LoadChanges.
        AddCallToTrack(PROPERTYSETKEY, "Loading Changes",2F, 0);
        AddCallToTrack(OFFLINEKEYKEY, "Loading Keys",1F, 1);
        AddCallToTrack(RECORDSAVEKEY, "Saving Changes",10F, 2);
        AddCallToTrack(DOCUMENTSKEY, "Uploading Documents",5F, 3);
        AddCallToTrack(SIGNATURESKEY, "Uploading Signatures",5F, 4);
        AddCallToTrack(REPORTSKEY, "Uploading Reports",2F, 4);
    }

    @Override
    protected void BeginAsyncCalls() {
        // Only the first stage is started here; every later stage is launched from its
        // predecessor's success callback.
        LoadChanges();
    }

    private void LoadChanges() {
        // Marks the stage as outgoing before the task starts; the callback pairs it with
        // NoteInCallFor whether the fetch succeeded or failed.
        NoteOutCallFor(PROPERTYSETKEY);

        //the call should already be on the outgoing list, now track callback
        FetchTask<ArrayList<OfflinePropertySet>> call = new FetchTask<ArrayList<OfflinePropertySet>>(_context) {
            @Override
            protected ArrayList<OfflinePropertySet> Get() throws Exception {
                // Runs in the background task and loads every stored property set.
                return _offlinePropertySetRepository.GetAll();
            }

            @Override
            protected void resultReceived(FetchTaskResult<ArrayList<OfflinePropertySet>> result) {
                NoteInCallFor(PROPERTYSETKEY);

                // On failure the chain stops here: LoadKeys is never called, so no records,
                // documents, signatures or reports are uploaded in this run.
                if (result.Error != null) {
                    _feedback.InformUser("A problem occurred while attempting to fetch offline changes. See log for details.");
                    _logging.Log("Dashboard", "Fetching Offline Changes", result.Error);
                } else {
                    _offlineChanges = result.Value;
                    // _offlineChanges is assigned before LoadKeys is called, so its background
                    // task sees the list.
                    LoadKeys();
                    UpdateProgress();
                }
            }
        };

        // The task is also added to the inherited tasksToCancel list, and progress is refreshed
        // right after the outgoing call is noted.
        call.executeInParallel();
        tasksToCancel.add(call);
        UpdateProgress();
    }

    private void LoadKeys() {
        NoteOutCallFor(OFFLINEKEYKEY);

        //the call should already be on the outgoing list, now track callback
        FetchTask<ArrayList<OfflineObjectKey>> call = new FetchTask<ArrayList<OfflineObjectKey>>(_context) {
            @Override
            protected ArrayList<OfflineObjectKey> Get() throws Exception {
                // Holds distinct ObjectKeyIDs from the changes plus OfflineKeyIDs from manual
                // value-lookup entries; for example, changes on keys 5, 5 and 8 and an entry on
                // key 9 give [5, 8, 9].
                ArrayList<Integer> PKeys = new ArrayList<Integer>();

                //As changes can belong to parents or children we need a list of primary keys to use.
                //sub classes may have multiple children changes so we'll try to minimize the list
                // of keys
                for (OfflinePropertySet propSet : _offlineChanges) {
                    if (!PKeys.contains(propSet.ObjectKeyID)) PKeys.add(propSet.ObjectKeyID);
                }

                // Records that have only manual value-lookup entries and no property-set change
                // still get their key loaded, so they can be saved.
                for (OfflineValueLookupManualEntry manualEntry : _valueLookupRepo.GetAllForCurrentDataOwner()) {
                    if (!PKeys.contains(manualEntry.OfflineKeyID)) PKeys.add(manualEntry.OfflineKeyID);
                }

                return _keyRepo.GetByPrimaryKeys(PKeys);
            }

            @Override
            protected void resultReceived(FetchTaskResult<ArrayList<OfflineObjectKey>> result) {
                NoteInCallFor(OFFLINEKEYKEY);

                // As with LoadChanges, an error here only logs and informs the user; saving never
                // starts.
                if (result.Error != null) {
                    _feedback.InformUser("A problem occurred while attempting to fetch offline keys. See log for details.");
                    _logging.Log("Dashboard", "Fetching Offline Keys", result.Error);
                } else {
                    _offlineKeysWithChanges = result.Value;
                    // BeginSaveChanges runs after _offlineKeysWithChanges is set, because the
                    // top-most key search reads that list.
                    BeginSaveChanges();
                    UpdateProgress();
                }
            }
        };

        call.executeInParallel();
        tasksToCancel.add(call);
        UpdateProgress();
    }

    private void BeginSaveChanges() {
        ArrayList<OfflineObjectKey> highestKeys = GetKeysForHighestLevelEdited();
        // Starts with page 0; later pages are started from the save callbacks.
        SaveRelatedRecords(highestKeys, 0);
    }

    private void SaveRelatedRecords(final ArrayList<OfflineObjectKey> highestKeys, final int retrievePage) {
        // Page bounds are inclusive: with 10 keys, page 0 covers 0..3, page 1 covers 4..7 and page
        // 2 covers 8..11, clipped to 8..9.
        int firstKey = retrievePage * PageSize;
        int lastKey = firstKey + PageSize - 1;

        if (lastKey > highestKeys.size() - 1) lastKey = highestKeys.size() - 1;

        // Number of save callbacks that must arrive before this page is complete; 2 for the
        // clipped page above.
        final int keysInThisPage = lastKey - firstKey + 1;
        // A one-element array, because the anonymous tasks can only capture effectively final
        // locals but must increment a counter shared by all tasks of this page.
        final int[] itemsDownloadedForThisPage = new int[]{0};
        boolean onLast = false;

        // The last page is the one that reaches the final index; with exactly 4 keys, page 0 is
        // already last, so no empty page 1 is ever requested.
        if (lastKey == highestKeys.size() - 1) onLast = true;

        final boolean isLast = onLast;
        // With no edited keys the clipping above leaves lastKey at -1 and no task is created;
        // documents are uploaded directly.
        if (highestKeys.size() == 0) UploadDocuments();
        else {
            for (int x = firstKey; x <= lastKey; x++) {
                final OfflineObjectKey highestKey = highestKeys.get(x);

                // One outgoing call is noted per key, matched by one NoteInCallFor in that key's
                // callback.
                NoteOutCallFor(RECORDSAVEKEY);
                FetchTask<Void> call = new FetchTask<Void>(_context) {
                    @Override
                    protected Void Get() throws Exception {
                        // The whole subtree is saved synchronously inside this background task;
                        // per-record errors become Issues there and do not reach result.Error.
                        SaveChangesForKeyAndChildrenSync(highestKey);
                        return null;
                    }

                    @Override
                    protected void resultReceived(FetchTaskResult<Void> result) {
                        NoteInCallFor(RECORDSAVEKEY);

                        // Errors are counted too, so the page total still reaches keysInThisPage.
                        itemsDownloadedForThisPage[0]++;//items on this page
                        boolean pageComplete = itemsDownloadedForThisPage[0] == keysInThisPage;

                        // The next page or the document stage is started only by the callback that
                        // brings the count to keysInThisPage, and only if that callback itself has
                        // no error.
                        if (result.Error != null) {
                            _logging.Log("Dashboard", "Saving Offline Data", result.Error);
                            _feedback.InformUser("A problem occurred while attempting to save offline data. See log for details.");
                            ThereWasAErrorPreventingDataIntegrity();
                        } else {
                            if (pageComplete && !isLast)
                                SaveRelatedRecords(highestKeys, retrievePage + 1);
                            if (pageComplete && isLast) {
                                UploadDocuments();
                            }
                            UpdateProgress();
                        }
                    }
                };

                call.executeInParallel();
                tasksToCancel.add(call);
            }
        }
        UpdateProgress();
    }

    private void SaveChangesForKeyAndChildrenSync(OfflineObjectKey key) throws IOException, ClassNotFoundException, ModuleProvider.ModuleNotInListException, NoNetworkException {
        // Created outside the try, so an exception from the constructor escapes to the calling
        // task instead of becoming an issue.
        PersistableOfflineObjectController controller = new PersistableOfflineObjectController(key, _context);
        try {
            // Loads the controller's state synchronously before its edits are checked.
            controller.EnsureReadySync();

            // A key without edits of its own is not saved, but the recursion below still reaches
            // its children.
            if (controller.getHasEdits()) {
                AttemptSaveFor(controller);
            }

            // The parent is saved before its children are visited. A child's own call catches its
            // exceptions, so one failing child does not stop its siblings, while an exception for
            // this key skips all of its children.
            for (OfflineObjectKey childKey : _keyRepo.GetChildKeys(key)) {
                SaveChangesForKeyAndChildrenSync(childKey);
            }
        } catch (InvalidServerStateException e) {
            _logging.Log("Informative", "Offline Sync", "Saving Offline Data", e);
            Issues.add(new UnknownServerErrorBusinessObjectOfflineIssue(controller, e));
        } catch (UnexpectedOfflineValueLookupException e) {
            _logging.Log("Informative", "Offline Sync", "Saving Offline Data", e);
            Issues.add(new UnexpectedValueLookupError(
                    e.KeyID,
                    e.Property,
                    e.Value,
                    e));
        } catch (InvalidManualValueException e) {
            _logging.Log("Informative", "Offline Sync", "Saving Offline Data", e);
            Issues.add(new InvalidManualValueOfflineIssue(
                    e.KeyID,
                    e.Property,
                    e.Value,
                    e
            ));
        } catch (RequiresAdditionalEditingException e) {
            _logging.Log("Informative", "Offline Sync", "Saving Offline Data", e);

            Issues.add(new RequiresAdditionalEditingBusinessObjectOfflineIssue(controller, e));
        } catch (HasConflictsWithOtherUserException e) {
            _logging.Log("Informative", "Offline Sync", "Saving Offline Data", e);

            Issues.add(new MergeConflictBusinessObjectOfflineIssue(controller, e));
        } catch (Exception e) {
            _logging.Log("Informative", "Offline Sync", "Saving Offline Data", e);

            Issues.add(new UnknownClientErrorBusinessObjectOfflineIssue(controller, e));
        }
    }

    private void SaveDocumentSync(OfflineObjectController controller, OfflineDocument document) {
        try {
            // A document with a local file Path is uploaded as a file through the record's
            // document-add link; a document without a Path is posted as a web link with its URL.
            if (document.Path != null) {
                ActionLink documentLink = controller.getOfflineKey().getLinkForDocumentAdd();
                // Without the link, the document gets a MissingAddActionLinkDocumentOfflineIssue
                // and is not marked as uploaded.
                if (documentLink == null) {
                    NullPointerException exception = new NullPointerException("Missing action link for document add.");
                    _logging.Log("Offline Sync", "Saving Offline Document", exception);
                    Issues.add(new MissingAddActionLinkDocumentOfflineIssue(document.AutoNumber, exception));
                    return;
                }
                String PostURL = documentLink.Url;

                String path = document.Path;
                RESTCallResult uploadResult = _docUploader.UploadDocumentSync(path, PostURL, document.Name, _sessionVars.getMaxDocumentUploadSize());

                if (!uploadResult.isSuccess()) {

                    String reason = uploadResult.reasonPhrase;

                    // The server's custom error description, when present and non-empty, replaces
                    // the HTTP reason phrase in the issue.
                    if (uploadResult.CustomError != null && !TextUtils.isEmpty(uploadResult.CustomError.Description))
                        reason = uploadResult.CustomError.Description;

                    InvalidServerStateException exception = new InvalidServerStateException(uploadResult, reason);
                    _logging.Log("Offline Sync", "Saving Offline Document", exception);
                    Issues.add(new UnknownServerDocumentOfflineIssue(document.AutoNumber, exception));
                    return;
                }
            } else {
                // If this ActionLink is null, reading its Url throws, and the exception is caught
                // below as an UnknownClientDocumentOfflineIssue.
                ActionLink linkLink = controller.getOfflineKey().getLinkForDocumentAddLink();

                RESTCallResult uploadResult = _docUploader.UploadDocumentWebSync(document.Name, document.URL, linkLink.Url);

                if (!uploadResult.isSuccess()) {
                    InvalidServerStateException exception = new InvalidServerStateException(uploadResult, uploadResult.reasonPhrase);
                    _logging.Log("Offline Sync", "Saving Offline Document", exception);
                    Issues.add(new UnknownServerDocumentOfflineIssue(document.AutoNumber, exception));
                    return;
                }
            }
            // Reached only after a successful upload in either branch; every failure path returns
            // or throws before this point.
            document.HasBeenUploaded = true;
            _docRepo.Update(document);

        } catch (Exception e) {
            _logging.Log("Offline Sync", "Saving Offline Document", e);
            Issues.add(new UnknownClientDocumentOfflineIssue(document.AutoNumber, e));
        }
    }

    private void SaveSignatureSync(OfflineObjectController controller, OfflineSignature signature) {
        try {
            if (signature.PostURL != null) {

                // The {AutoNumber} token in the stored URL is replaced with the server AutoNumber
                // of the saved record, so a template ending in /{AutoNumber}/signature becomes
                // /57/signature for AutoNumber 57.
                String PostURL = signature.PostURL.replace("{AutoNumber}", Integer.toString(controller.getBusinessObject().getAutoNumber()));

                RESTCallResult uploadResult = _signatureUploader.UploadSignatureSync(signature.getSignatureImage(), PostURL, signature.CollectionDateTime);
                if (!uploadResult.isSuccess()) {
                    String reason = uploadResult.reasonPhrase;

                    if (uploadResult.CustomError != null && !TextUtils.isEmpty(uploadResult.CustomError.Description))
                        reason = uploadResult.CustomError.Description;

                    InvalidServerStateException exception = new InvalidServerStateException(uploadResult, reason);
                    _logging.Log("Offline Sync", "Saving Offline Signature", exception);
                    Issues.add(new UnknownServerSignatureOfflineIssue(signature.AutoNumber, exception));
                    return;
                }

                signature.HasBeenUploaded = true;
                _signatureRepo.Update(signature);
            } else {
                Throwable throwable = new Throwable("Unable to find the url to post the signature to.");
                Issues.add(new UnknownServerSignatureOfflineIssue(signature.AutoNumber, throwable));
                return;
            }
        } catch (Exception e) {
            _logging.Log("Offline Sync", "Saving Offline Signature", e);
            Issues.add(new UnknownServerSignatureOfflineIssue(signature.AutoNumber, e));
        }
    }

    private void SaveReportSync(ReportRun report) {
        try {
            if (report.PostURL != null) {
                // Offline IDs are turned into server AutoNumbers before sending, so the report
                // covers records that were created offline and have now been saved.
                PopulateAutoNumbersFromOfflineIDs(report);

                // On success the run is marked as uploaded and written back to the report
                // repository.
                RESTCallResult uploadResult = _reportProvider.SendEmail(report, report.PostURL);

                if (!uploadResult.isSuccess()) {
                    String reason = uploadResult.reasonPhrase;

                    if (uploadResult.CustomError != null && !TextUtils.isEmpty(uploadResult.CustomError.Description))
                        reason = uploadResult.CustomError.Description;

                    InvalidServerStateException exception = new InvalidServerStateException(uploadResult, reason);
                    _logging.Log("Offline Sync", "Saving Offline Report", exception);
                    Issues.add(new UnknownServerReportOfflineIssue(report, exception));
                    return;
                }

                report.HasBeenUploaded = true;
                _reportRepo.Update(report);
            } else {
                Throwable throwable = new Throwable("Unable to find the url to post the report to.");
                Issues.add(new UnknownServerReportOfflineIssue(report, throwable));
                return;
            }
        } catch (Exception e) {
            _logging.Log("Offline Sync", "Saving Offline Report", e);
            Issues.add(new UnknownServerReportOfflineIssue(report, e));
        }
    }

    private void PopulateAutoNumbersFromOfflineIDs(ReportRun report) throws ModuleProvider.ModuleNotInListException, IOException, ClassNotFoundException {
        ArrayList<Integer> autoNums = new ArrayList<Integer>();

        // There is nothing to add when the report was run without records created offline, so
        // SelectedIDs stays as it is.
        if (TextUtils.isEmpty(report.NewOfflineIDs)) return;//no new records in a report view

        // NewOfflineIDs holds comma-separated offline key primary keys; an entry that is not an
        // integer makes parseInt throw, and SaveReportSync turns that into an issue.
        for (String pkeyString : Arrays.asList(report.NewOfflineIDs.split(","))) {
            int pkey = Integer.parseInt(pkeyString);

            OfflineObjectKey key = _keyRepo.GetByPrimaryKey(pkey);

            OfflineObjectController controller = new OfflineObjectController(key, _context);
            controller.EnsureReadySync();

            // Only keys whose record now exists on the server contribute an AutoNumber; unsaved
            // records are left out of the report.
            if (controller.getHasExistingObject()) {
                autoNums.add(controller.getBusinessObject().getAutoNumber());
            }
        }

        // Example: SelectedIDs "12", NewOfflineIDs "3,7", key 3 saved as AutoNumber 40 and key 7
        // unsaved give "12,40"; with SelectedIDs empty the result is "40".
        if (TextUtils.isEmpty(report.SelectedIDs))
            report.SelectedIDs = TextUtils.join(",", autoNums);
        else
            report.SelectedIDs = report.SelectedIDs + "," + TextUtils.join(",", autoNums);

    }

    private void AttemptSaveFor(PersistableOfflineObjectController controller) throws InvalidServerStateException, NoNetworkException, ModuleProvider.ModuleNotInListException, HasConflictsWithOtherUserException, IOException, ClassNotFoundException, RequiresAdditionalEditingException, UnexpectedOfflineValueLookupException, InvalidManualValueException {
        // Only changed existing records are checked for conflicting server edits; new records go
        // straight to SaveToServerSync.
        if (controller.getIsAChangedExistingRecord()) {
            if (controller.HasConflictsSync()) {
                // Thrown before any save, so this code writes nothing to the server for a
                // conflicting record, and the caller records it as a merge-conflict issue.
                throw new HasConflictsWithOtherUserException();
            }
        }
        controller.SaveToServerSync();
    }

    /**
     * Collects problems with individual records, documents, signatures and reports that do not
     * abort the sync. Records of one page are saved in parallel, so the list is synchronized.
     */
    public List<OfflineIssue> Issues = Collections.synchronizedList(new ArrayList<>());

    private ArrayList<OfflineObjectKey> GetKeysForHighestLevelEdited() {
        ArrayList<OfflineObjectKey> highestKeys = new ArrayList<>();

        // Example: keys A (ID 1, parent 0), B (ID 2, parent 1) and C (ID 3, parent 9, not loaded)
        // give [A, C], because B resolves to A and A is added once.
        for (OfflineObjectKey key : _offlineKeysWithChanges) {
            OfflineObjectKey topMostKey = GetTopMostKey(key);
            // contains treats a shared ancestor as already present, because GetTopMostKey returns
            // the instance from _offlineKeysWithChanges.
            if (!highestKeys.contains(topMostKey))
                highestKeys.add(topMostKey);
        }

        return highestKeys;
    }

    private OfflineObjectKey GetTopMostKey(OfflineObjectKey key) {
        // ParentObjectKeyID 0 marks a key with no parent.
        if (key.ParentObjectKeyID == 0) return key;

        // The parent is looked up only among keys with changes; if it is not there, this key is
        // treated as top-most.
        for (OfflineObjectKey parentKey : _offlineKeysWithChanges) {
            if (parentKey.ID != key.ParentObjectKeyID) continue;
            return GetTopMostKey(parentKey);
        }
        return key;
    }

    private void UploadDocuments() {
        NoteOutCallFor(DOCUMENTSKEY);
        SimpleTask call = new SimpleTask(_context) {
            @Override
            public void Run() throws Exception {
                // Runs after all record pages finish, so records created offline have been given
                // the chance to exist on the server before their documents are sent.
                for (OfflineDocument document : _docRepo.GetAllDocumentsReadyForUpload()) {

                    OfflineObjectKey key = _keyRepo.GetByPrimaryKey(document.ObjectKeyID);

                    OfflineObjectController controller = new OfflineObjectController(key, context);

                    // An exception from the key lookup or EnsureReadySync escapes Run, ends the
                    // loop for the remaining documents and reaches onComplete as an error.
                    controller.EnsureReadySync();

                    // Documents of records that are still not on the server, for example because
                    // their save became an issue, are skipped without being marked as uploaded.
                    if (controller.getHasExistingObject()) {
                        SaveDocumentSync(controller, document);
                    } else {
                        _logging.Log("Informative", "Offline Sync", "Uploading Document", "Skipped documents for unsaved record.");
                    }
                }
            }

            @Override
            public void onComplete(Throwable error) {
                NoteInCallFor(DOCUMENTSKEY);

                // A stage error stops the chain, so signatures and reports are not uploaded in
                // this run.
                if (error != null) {
                    _logging.Log("Dashboard", "Saving Offline Document", error);
                    _feedback.InformUser("A problem occurred while attempting to save offline document. See log for details.");
                    ThereWasAErrorPreventingDataIntegrity();
                } else {
                    UploadSignatures();
                    UpdateProgress();
                }
            }
        };
        call.executeInParallel();
        tasksToCancel.add(call);
        UpdateProgress();
    }

    private void UploadSignatures() {
        NoteOutCallFor(SIGNATURESKEY);
        SimpleTask call = new SimpleTask(_context) {
            @Override
            public void Run() throws Exception {
                // Same pattern as documents: signatures are sent only for records that exist on
                // the server, because SaveSignatureSync needs the record's AutoNumber.
                for (OfflineSignature signature : _signatureRepo.GetAllSignaturesReadyForUpload()) {
                    OfflineObjectKey key = _keyRepo.GetByPrimaryKey(signature.ObjectKeyID);

                    OfflineObjectController controller = new OfflineObjectController(key, context);

                    controller.EnsureReadySync();

                    if (controller.getHasExistingObject()) {
                        SaveSignatureSync(controller, signature);
                    } else {
                        _logging.Log("Informative", "Offline Sync", "Uploading Signature", "Skipped signatures for unsaved record.");
                    }
                }
            }

            @Override
            public void onComplete(Throwable error) {
                NoteInCallFor(SIGNATURESKEY);

                if (error != null) {
                    _logging.Log("Signature", "Saving Offline Signature", error);
                    _feedback.InformUser("A problem occurred while attempting to save an offline signature. See log for details.");
                    ThereWasAErrorPreventingDataIntegrity();
                } else {
                    // Success of the signature stage leads into reports, the last stage.
                    UploadReports();
                    UpdateProgress();
                }
            }
        };
        call.executeInParallel();
        tasksToCancel.add(call);
        UpdateProgress();
    }

    private void UploadReports() {
        NoteOutCallFor(REPORTSKEY);
        SimpleTask call = new SimpleTask(_context) {
            @Override
            public void Run() throws Exception {
                // Reports need no key lookup here, because SaveReportSync resolves offline IDs
                // itself.
                for (ReportRun run : _reportRepo.GetAllReportsReadyForUpload())
                    SaveReportSync(run);
            }

            @Override
            public void onComplete(Throwable error) {
                NoteInCallFor(REPORTSKEY);

                if (error != null) {
                    _logging.Log("Report", "Saving Offline Report", error);
                    _feedback.InformUser("A problem occurred while attempting to save an offline report. See log for details.");
                    ThereWasAErrorPreventingDataIntegrity();
                } else {
                    // Last stage: on success it only refreshes progress and starts nothing
                    // further.
                    UpdateProgress();
                }
            }
        };
        call.executeInParallel();
        tasksToCancel.add(call);
        UpdateProgress();
    }

    @Override
    public String getLoadType() {
        return "";
    }
}
