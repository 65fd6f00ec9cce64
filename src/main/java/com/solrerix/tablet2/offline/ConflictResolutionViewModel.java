/*
 * Loads everything needed to resolve a conflict between an offline-edited record and its server
 * copy, then writes the user's chosen values back to the offline store. The loads form a chain:
 * OfflineKeyID leads to the offline key, the key leads to a readied controller and to the field
 * list, and the controller leads to the live server object. Each loader defers its work through
 * awaitValuesFor until the property it depends on has a value. IsLoading is computed from the
 * three fetch tasks and the saving flag, and CanSave is its inverse. Save applies the Resolutions
 * map to the controller, then stores it using the live version's last-modified time.
 */
package com.solrerix.tablet2.offline;

import android.app.Activity;

import com.google.inject.Inject;
import com.solrerix.android.core.OfflineObjectKey;
import com.solrerix.android.core.binding.AndroidViewModel;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.core.IAction;
import com.solrerix.core.binding.DependencyList;
import com.solrerix.core.binding.IAsync;
import com.solrerix.core.binding.PropertyDef;
import com.solrerix.rest.core.ModuleBusinessObject;
import com.solrerix.rest.forms.Form;
import com.solrerix.rest.forms.FormFieldDetail;
import com.solrerix.tablet2.repositories.OfflineFieldRepository;
import com.solrerix.tablet2.repositories.OfflineFormRepository;
import com.solrerix.tablet2.repositories.OfflineObjectKeyRepository;
import com.solrerix.tablet2.services.LoggingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ConflictResolutionViewModel extends AndroidViewModel implements IAsync
{
    public static final PropertyDef<Integer> OfflineKeyIDProperty = new PropertyDef<Integer>("OfflineKeyID");
    public Integer getOfflineKeyID() { return retrievePropertyValue(OfflineKeyIDProperty); }
    public void setOfflineKeyID(Integer value) { storePropertyValue(OfflineKeyIDProperty, value); }

    public static final PropertyDef<OfflineObjectKey> OfflineKeyProperty = new PropertyDef<OfflineObjectKey>("OfflineKey");
    public OfflineObjectKey getOfflineKey() { return retrievePropertyValue(OfflineKeyProperty); }
    public void setOfflineKey(OfflineObjectKey value) { storePropertyValue(OfflineKeyProperty, value); }

    public static final PropertyDef<Boolean> CanSaveProperty = new PropertyDef<Boolean>("CanSave");
    /**
     * CanSave is computed and never stored, so this dependency list is what tells the binding
     * layer to re-read it whenever IsLoadingProperty is raised.
     */
    public DependencyList getCanSaveDependencies() { return new DependencyList(IsLoadingProperty); }
    public Boolean getCanSave() { return !getIsLoading(); }

    public static final PropertyDef<PersistableOfflineObjectController> ControllerProperty = new PropertyDef<PersistableOfflineObjectController>("Controller");
    public PersistableOfflineObjectController getController() { return retrievePropertyValue(ControllerProperty); }
    public void setController(PersistableOfflineObjectController value) { storePropertyValue(ControllerProperty, value); }

    public static final PropertyDef<Boolean> IsLoadingProperty = new PropertyDef<Boolean>("IsLoading", false);
    /**
     * The stored default of false is not used here; the value is derived on each read. Callers
     * therefore have to raise IsLoadingProperty themselves whenever a task starts or finishes, or
     * the save flag changes.
     */
    public Boolean getIsLoading()
    {
        if (_fetchController != null && _fetchController.isInProgress()) return true;
        if (_fetchKey != null && _fetchKey.isInProgress()) return true;
        if (_fetchLive != null && _fetchLive.isInProgress()) return true;

        return _isSaving;
    }

    public static final PropertyDef<ModuleBusinessObject> LiveVersionProperty = new PropertyDef<ModuleBusinessObject>("LiveVersion");
    public ModuleBusinessObject getLiveVersion() { return retrievePropertyValue(LiveVersionProperty); }
    public void setLiveVersion(ModuleBusinessObject value) { storePropertyValue(LiveVersionProperty, value); }

    public static final PropertyDef<ArrayList<FormFieldDetail>> FieldsProperty = new PropertyDef<ArrayList<FormFieldDetail>>("Fields");
    public ArrayList<FormFieldDetail> getFields() { return retrievePropertyValue(FieldsProperty); }
    public void setFields(ArrayList<FormFieldDetail> value) { storePropertyValue(FieldsProperty, value); }

    /**
     * Maps a property name to the value the user chose for it. Save applies every entry to the
     * controller, and an empty map saves the controller unchanged.
     */
    public static final PropertyDef<HashMap<String, String>> ResolutionsProperty = new PropertyDef<HashMap<String, String>>("Resolutions", new HashMap<String, String>());
    public HashMap<String, String> getResolutions() { return retrievePropertyValue(ResolutionsProperty); }
    public void setResolutions(HashMap<String, String> value) { storePropertyValue(ResolutionsProperty, value); }

    /**
     * These fields are transient, so Java serialization skips them.
     */
    @Inject transient OfflineObjectKeyRepository _keyRepo;
    @Inject private transient OfflineFormRepository _formRepo;
    @Inject private transient OfflineFieldRepository _fieldsRepo;
    @Inject transient LoggingService _logging;
    @Inject transient FeedbackService _feedback;

    /**
     * Each field holds the latest fetch of its kind. This lets a re-trigger cancel the older task,
     * and lets getIsLoading and cancelAsynchronousOperations see the task that is in flight.
     */
    private transient FetchTask _fetchKey;
    private transient FetchTask _fetchController;
    private transient FetchTask _fetchLive;
    private transient boolean _isSaving;

    /**
     * The order of these calls does not have to follow the dependency chain. For example, if only
     * OfflineKeyID is set, LoadController and LoadFields wait on OfflineKeyProperty until
     * LoadOfflineKey stores the key.
     */
    public void EnsureDataLoaded()
    {
        if (getOfflineKey() == null) LoadOfflineKey();
        if (getController() == null) LoadController();
        if (getLiveVersion() == null) LoadLiveVersion();
        if (getFields() == null) LoadFields();
    }

    private void LoadOfflineKey()
    {
        final ConflictResolutionViewModel model = this;

        this.awaitValuesFor(OfflineKeyIDProperty).Then(() ->
        {
            // Cancelling the earlier fetch keeps a stale request from overwriting the key with an
            // older result.
            if (_fetchKey != null)
                _fetchKey.cancel(true);

            // This unboxes the Integer, so it relies on the await having delivered a non-null ID.
            int id = model.getOfflineKeyID();

            model._fetchKey = new FetchTask<OfflineObjectKey>(getActivity())
            {
                @Override
                protected OfflineObjectKey Get() throws Exception
                {
                    return _keyRepo.GetByPrimaryKey(id);
                }

                @Override
                protected void resultReceived(FetchTaskResult<OfflineObjectKey> result)
                {
                    // The task is no longer in progress at this point, so IsLoading may have
                    // changed. It is raised before the error check so that bound views update on
                    // both outcomes.
                    model.raisePropertyChanged(IsLoadingProperty);

                    if (result.Error != null)
                    {
                        _feedback.InformUser("A problem occurred while attempting to fetch offline key. See log for details.");
                        _logging.Log("Conflict Resolution", "Fetching Offline Controller", result.Error);
                    }
                    else
                    {
                        model.setOfflineKey(result.Value);
                    }
                }
            };

            model._fetchKey.executeInParallel();
            // Raised after the task starts, so that getIsLoading now sees it as in progress and
            // reports true.
            model.raisePropertyChanged(IsLoadingProperty);
        });
    }

    private void LoadController()
    {
        final ConflictResolutionViewModel model = this;

        this.awaitValuesFor(OfflineKeyProperty).Then(() ->
        {
            Activity activity = getActivity();

            if (_fetchController != null)
                _fetchController.cancel(true);

            // The controller is built on the calling thread, and only EnsureReadySync runs inside
            // the task. On success the captured instance is stored, which is the same object that
            // Get returns.
            final PersistableOfflineObjectController controller = new PersistableOfflineObjectController(getOfflineKey(), activity);

            model._fetchController = new FetchTask<PersistableOfflineObjectController>(activity)
            {
                @Override
                protected PersistableOfflineObjectController Get() throws Exception
                {
                    controller.EnsureReadySync();
                    return controller;
                }

                @Override
                protected void resultReceived(FetchTaskResult<PersistableOfflineObjectController> result)
                {
                    model.raisePropertyChanged(IsLoadingProperty);

                    if (result.Error != null)
                    {
                        _feedback.InformUser("A problem occurred while attempting to fetch offline controller. See log for details.");
                        _logging.Log("Conflict Resolution", "Fetching Offline Controller", result.Error);
                    }
                    else
                    {
                        model.setController(controller);
                    }
                }
            };

            model._fetchController.executeInParallel();
            model.raisePropertyChanged(IsLoadingProperty);
        });
    }

    private void LoadLiveVersion()
    {
        final ConflictResolutionViewModel model = this;

        this.awaitValuesFor(ControllerProperty).Then(() ->
        {
            if (_fetchLive != null)
                _fetchLive.cancel(true);

            // Captures the controller at the moment of the trigger, so a controller replaced later
            // does not affect this fetch.
            final PersistableOfflineObjectController controller = getController();

            model._fetchLive = new FetchTask<ModuleBusinessObject>(getActivity())
            {
                @Override
                protected ModuleBusinessObject Get() throws Exception
                {
                    // The server copy becomes LiveVersion. Its last-modified time is later passed
                    // to SaveToOfflineDataStore in Save.
                    return controller.GetServerObject();
                }

                @Override
                protected void resultReceived(FetchTaskResult<ModuleBusinessObject> result)
                {
                    model.raisePropertyChanged(IsLoadingProperty);

                    if (result.Error != null)
                    {
                        _feedback.InformUser("A problem occurred while attempting to fetch offline controller. See log for details.");
                        _logging.Log("Conflict Resolution", "Fetching Offline Controller", result.Error);
                    }
                    else
                    {
                        model.setLiveVersion(result.Value);
                    }
                }
            };

            model._fetchLive.executeInParallel();
            model.raisePropertyChanged(IsLoadingProperty);
        });
    }

    private void LoadFields()
    {
        final ConflictResolutionViewModel model = this;

        this.awaitValuesFor(OfflineKeyProperty).Then(() ->
        {
            // This runs directly inside the Then callback rather than in a FetchTask, so it is not
            // reflected in IsLoading and cancelAsynchronousOperations cannot stop it.
            OfflineObjectKey key = model.getOfflineKey();

            // The form is looked up by the URL of the form last used to edit the record. Its
            // ItemsUrl then selects the field definitions, which are copied into an ArrayList to
            // match the property's type.
            Form form = model._formRepo.getFormBy(key.FormURLUsedForLastEdit);

            model.setFields(new ArrayList<FormFieldDetail>(model._fieldsRepo.getFieldsBy(form.ItemsUrl)));
        });
    }

    @Override
    protected boolean disableTokenChecking() { return false; }

    @Override
    public void cancelAsynchronousOperations()
    {
        // Only the three fetch tasks are cancelled. A save that is already under way through
        // SaveToOfflineDataStore is left running.
        if (_fetchKey != null) _fetchKey.cancel(true);
        if (_fetchController != null) _fetchController.cancel(true);
        if (_fetchLive != null) _fetchLive.cancel(true);
    }

    /**
     * A loaded LiveVersion is required, and because it is only fetched once a controller exists,
     * getController is also non-null past the guard. Setting _isSaving and raising IsLoading first
     * makes CanSave false while the save runs.
     */
    public void Save(final IAction completeAction)
    {
        if (getLiveVersion() == null)
        {
            _feedback.InformUser("Unable to save until the live version has been loaded.");
            return;
        }

        _isSaving = true;
        this.raisePropertyChanged(IsLoadingProperty);

        HashMap<String, String> resolutions = getResolutions();

        PersistableOfflineObjectController controller = getController();

        for (Map.Entry<String, String> e : resolutions.entrySet())
        {
            // Each resolution overwrites the controller's value for that property name before the
            // save.
            controller.setPropertyValue(e.getKey(), e.getValue(), false, true);
        }

        final ConflictResolutionViewModel model = this;

        // The callback receives a success flag. Both branches clear _isSaving and raise IsLoading,
        // but completeAction runs only on success; on failure the user is told and stays on this
        // screen. The live version's last-modified time is passed as the second argument.
        controller.SaveToOfflineDataStore((saveResult) ->
        {
            if (saveResult)
            {
                _isSaving = false;
                model.raisePropertyChanged(IsLoadingProperty);

                completeAction.Do();
            }
            else
            {
                _feedback.InformUser("Unable to save to local. See log for details.");

                _isSaving = false;
                model.raisePropertyChanged(IsLoadingProperty);
            }

        }, getLiveVersion().getLastModByDateAndTime());
    }
}
