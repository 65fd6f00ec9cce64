/*
 * Fetches over REST the forms, fields, field lookup values and category relationships needed
 * offline, saving each into a local repository tagged with the current user-and-client owner and
 * the offline data life. BeginAsyncCalls reads the life ID, then starts the category and form
 * downloads; each saved form starts a fields download, and each saved field list starts a
 * FieldLookupTask. Each request is announced with NoteOutCallFor under a key from AddCallsToTrack
 * and answered with NoteInCallFor in its callback, with UpdateProgress called as results arrive.
 */
package com.solrerix.tablet2.offline.GoOffline;

import android.content.Context;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.core.ModuleMenu;
import com.solrerix.rest.core.ModuleMenuItem;
import com.solrerix.rest.core.ModuleMenuProvider;
import com.solrerix.rest.forms.Form;
import com.solrerix.rest.forms.FormFieldDetail;
import com.solrerix.rest.forms.FormFieldDetailProvider;
import com.solrerix.rest.forms.FormProvider;
import com.solrerix.rest.lookups.CategoryCodedRelate;
import com.solrerix.rest.lookups.CategoryCodedRelateProvider;
import com.solrerix.rest.lookups.CategoryCodedValueProvider;
import com.solrerix.rest.lookups.CodedValueProvider;
import com.solrerix.rest.views.ModuleView;
import com.solrerix.tablet2.offline.AsyncCallTracker;
import com.solrerix.tablet2.repositories.DataLifeRepository;
import com.solrerix.tablet2.repositories.DataOwnerRepository;
import com.solrerix.tablet2.repositories.OfflineCategoryCodedValueRepository;
import com.solrerix.tablet2.repositories.OfflineCodedValueRepository;
import com.solrerix.tablet2.repositories.OfflineDataURLRepository;
import com.solrerix.tablet2.repositories.OfflineFieldRepository;
import com.solrerix.tablet2.repositories.OfflineFormRepository;
import com.solrerix.tablet2.repositories.OfflineModuleViewRepository;
import com.solrerix.tablet2.repositories.OfflineVersionInfoRepository;
import com.solrerix.tablet2.services.LoggingService;

import java.util.ArrayList;

public class OfflineFormDataProvider extends AsyncCallTracker {
    @Inject	private transient OfflineVersionInfoRepository _versionRepo;
    @Inject Context _context;
    @Inject LoggingService _logging;
    @Inject OfflineDataURLRepository _dataURLRepo;
    @Inject FormFieldDetailProvider _fieldProvider;
    @Inject OfflineFieldRepository _fieldRepo;
    @Inject FormProvider _formProvider;
    @Inject OfflineFormRepository _formRepo;
    @Inject DataLifeRepository _lifeRepo;
    /**
     * Set by BeginAsyncCalls before any task starts and read by every save here and in
     * FieldLookupTask, so all stored rows share the offline session's data life.
     */
    int _lifeID;
    @Inject OfflineModuleViewRepository _viewRepo;
    @Inject DataOwnerRepository _ownerRepo;
    @Inject CodedValueProvider _codedValueProvided;
    @Inject OfflineCodedValueRepository _codedValueRepo;
    @Inject CategoryCodedValueProvider _categoryCodedValueProvider;
    @Inject OfflineCategoryCodedValueRepository _categoryRepo;
    @Inject CategoryCodedRelateProvider _categoryCodedRelateProvider;
    @Inject ModuleMenuProvider _menuProvider;

    /**
     * Keys shared by AddCallsToTrack and the NoteOutCallFor/NoteInCallFor pairs; FieldLookupTask
     * repeats the "fieldlookup" text as a literal, so renaming that key means changing both
     * places.
     */
    private static final String FORMSKEY = "FORMS",
            FIELDSKEY = "fields",
            FIELDLOOKUPKEY = "fieldlookup",
            CATSKEY = "cats";

    @Override
    protected void AddCallsToTrack() {
        // Registers one tracked call per key with a readable label for the progress display.
        AddCallToTrack(FORMSKEY, "Forms", 3, 0);
        AddCallToTrack(CATSKEY, "Category Relationships", 5, 0);
        AddCallToTrack(FIELDSKEY, "Fields", 3, 1);
        AddCallToTrack(FIELDLOOKUPKEY, "Field Values", 20, 2);
    }

    @Override
    protected void BeginAsyncCalls() {
        // Must run before the downloads start, because every repository save in their callbacks
        // passes _lifeID.
        _lifeID = _lifeRepo.GetLifeForOfflineSession().ID;
        DownloadCategoryCodedRelates();
        DownloadForms();
    }

    /**
     * Downloads every category relationship through GetAllAndRefreshCache; this class only checks
     * the result for success and does not store its content.
     */
    private void DownloadCategoryCodedRelates(){
        NoteOutCallFor(CATSKEY);
        RESTTask<ArrayList<CategoryCodedRelate>> task = new RESTTask<ArrayList<CategoryCodedRelate>>(_context) {
            @Override
            protected RESTCallResult<ArrayList<CategoryCodedRelate>> Get() throws Exception {
                return _categoryCodedRelateProvider.GetAllAndRefreshCache();
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<CategoryCodedRelate>>> result) {
                NoteInCallFor(CATSKEY);
                // Unlike form and field failures, a thrown error or an unsuccessful result here
                // calls ThereWasAErrorPreventingDataIntegrity rather than just updating progress.
                if (result.Error != null) {
                    _logging.Log("Module Form", "Fetching Offline Category Coded Relates", result.Error);
                    ThereWasAErrorPreventingDataIntegrity();
                }
                else {
                    if (!result.Value.isSuccess()) {
                        ThereWasAErrorPreventingDataIntegrity();
                        return;
                    }
                    UpdateProgress();
                }
            }
        };
        // Registered for cancellation before it starts running.
        tasksToCancel.add(task);
        task.executeInParallel();
        UpdateProgress();
    }

    private void DownloadForms() {
        // One form request per module view stored for this life; views with an empty FormUrl are
        // skipped before NoteOutCallFor, so only issued requests are counted under FORMSKEY.
        for(final ModuleView view:_viewRepo.GetAllForDataLife(_lifeID)) {
            if(TextUtils.isEmpty(view.FormUrl)) continue;
            NoteOutCallFor(FORMSKEY);
            RESTTask<Form> task = new RESTTask<Form>(_context) {
                @Override
                protected RESTCallResult<Form> Get() throws Exception {
                    return _formProvider.GetFor(view.FormUrl);
                }

                @Override
                protected void resultReceived(FetchTaskResult<RESTCallResult<Form>> result) {
                    NoteInCallFor(FORMSKEY);
                    if (result.Error != null) {
                        _logging.Log("Module Form", "Fetching Offline Form", result.Error);
                        _logging.Log("Informative", "Module Form", "Fetching Offline Form Note", "URL: '" + view.FormUrl + "'");
                        UpdateProgress();
                    }
                    else {
                        if (!result.Value.isSuccess()) {
                            UpdateProgress();
                            return;
                        }
                        // The form is stored under the view's URL and then its fields are
                        // requested; DownloadFieldsFor notes its own FIELDSKEY call after this
                        // form's call has been noted in.
                        _formRepo.Add(result.Value.Content, view.FormUrl, _ownerRepo.GetCurrentUserAndClientAsOwner().ID, _lifeID);
                        DownloadFieldsFor(result.Value.Content);
                        UpdateProgress();
                    }
                }
            };
            tasksToCancel.add(task);
            task.executeInParallel();
        }
        // When the current version does not support menus, only the view-based form requests are
        // made; otherwise menu items are scanned for more form URLs.
        if(!_versionRepo.GetCurrentVersion().SupportsMenu()) {
            UpdateProgress();
            return;
        }

        //get all the forms referenced in menu items
        new RESTTask<ArrayList<ModuleMenu>>(_context){
            @Override
            protected RESTCallResult<ArrayList<ModuleMenu>> Get() throws Exception {
                return _menuProvider.GetAllMenus(true);
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<ModuleMenu>>> result) {
                // A thrown error, missing result, unsuccessful call or null content ends the menu
                // pass with a progress update, and only the thrown error is logged.
                if (result.Error != null || result.Value == null || !result.Value.isSuccess() || result.Value.Content == null) {
                    if (result.Error != null) _logging.Log("Module Form", "Fetching Offline Menus", result.Error);
                    UpdateProgress();
                    return;
                }
                for (ModuleMenu menu : result.Value.Content) {
                    for (ModuleMenuItem item : menu.Items) {
                        // Copied into a final local so each inner task reads its own item's URL;
                        // there is no check against URLs already requested for views, so the same
                        // form can be fetched twice.
                        final String formUrl = item.FormUrl;
                        if (TextUtils.isEmpty(formUrl)) continue;
                        NoteOutCallFor(FORMSKEY);
                        RESTTask<Form> task = new RESTTask<Form>(_context) {
                            @Override
                            protected RESTCallResult<Form> Get() throws Exception {
                                return _formProvider.GetFor(formUrl);
                            }

                            @Override
                            protected void resultReceived(FetchTaskResult<RESTCallResult<Form>> result) {
                                NoteInCallFor(FORMSKEY);
                                if (result.Error != null) {
                                    _logging.Log("Module Form", "Fetching Offline Form", result.Error);
                                    _logging.Log("Informative", "Module Form", "Fetching Offline Form Note", "URL: '" + formUrl + "'");
                                    UpdateProgress();
                                } else {
                                    if (!result.Value.isSuccess()) {
                                        UpdateProgress();
                                        return;
                                    }
                                    // Same handling as a view's form: save under the menu item's
                                    // URL, then fetch its fields.
                                    _formRepo.Add(result.Value.Content, formUrl, _ownerRepo.GetCurrentUserAndClientAsOwner().ID, _lifeID);
                                    DownloadFieldsFor(result.Value.Content);
                                    UpdateProgress();
                                }
                            }
                        };
                        tasksToCancel.add(task);
                        task.executeInParallel();
                    }
                }
                // Runs once all menu form requests have been started, not when they finish.
                UpdateProgress();
            }
        }.executeInParallel();
    }

    private void DownloadFieldsFor(final Form form) {
        //fields are stored under the form's ItemsUrl
        NoteOutCallFor(FIELDSKEY);
        RESTTask<ArrayList<FormFieldDetail>> task = new RESTTask<ArrayList<FormFieldDetail>>(_context) {
            @Override
            protected RESTCallResult<ArrayList<FormFieldDetail>> Get() throws Exception {
                // Fields are fetched from the form's ItemsUrl and saved under that same URL, so
                // reading a form's fields offline goes through ItemsUrl rather than the form URL.
                return _fieldProvider.GetFor(form.ItemsUrl);
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<FormFieldDetail>>> result) {
                NoteInCallFor(FIELDSKEY);
                if (result.Error != null) {
                    _logging.Log("Module Form", "Fetching Offline Fields", result.Error);
                    UpdateProgress();
                } else {
                    if (!result.Value.isSuccess()) {
                        UpdateProgress();
                        return;
                    }
                    // Fields are saved before the lookup task starts, so lookup values are fetched
                    // only for a field list that was stored.
                    _fieldRepo.AddFields(form.ItemsUrl, result.Value.Content, _ownerRepo.GetCurrentUserAndClientAsOwner().ID, _lifeID);
                    FetchFieldSpecificData(result.Value.Content);
                    UpdateProgress();
                }
            }
        };
        tasksToCancel.add(task);
        task.executeInParallel();
        // Progress is also updated right after queuing, before the fields result arrives.
        UpdateProgress();
    }

    private void FetchFieldSpecificData(final Iterable<FormFieldDetail> fields){
        // Noted out here and noted back in by FieldLookupTask.onComplete under the same key.
        NoteOutCallFor(FIELDLOOKUPKEY);
        new FieldLookupTask(this, _context, fields).executeInParallel();
    }
}
