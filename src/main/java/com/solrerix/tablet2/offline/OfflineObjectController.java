/*
 * Keeps one offline record's edits, identified by an OfflineObjectKey, as three layers: working
 * changes (CurrentChanges) over saved changes (LocalChanges) over the business object. The
 * constructor injects the repositories and stores the key. EnsureReadySync must run before values
 * are read, since it loads the module, business object, saved changes and manual lookup entries.
 * setPropertyValue records edits as working changes and notifies registered listeners.
 * SaveToOfflineDataStore writes the key, the property sets and the manual entries, then drops the
 * working changes it saved; AbandonOfflineChangesSync clears memory and the stores, recursing into
 * child keys.
 */
package com.solrerix.tablet2.offline;

import android.content.Context;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.ContextApplication;
import com.solrerix.android.core.OfflineObjectKey;
import com.solrerix.android.core.binding.AndroidViewModel;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.core.IActionT;
import com.solrerix.core.binding.DependencyList;
import com.solrerix.core.binding.IAsync;
import com.solrerix.core.binding.PropertyDef;
import com.solrerix.core.binding.ValueChangedListener;
import com.solrerix.core.business.IBusinessObjectModifier;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RestPathBuilder;
import com.solrerix.rest.core.ModuleBusinessObject;
import com.solrerix.rest.core.ModuleBusinessObjectProvider;
import com.solrerix.rest.core.ModuleProvider;
import com.solrerix.tablet2.repositories.DataLifeRepository;
import com.solrerix.tablet2.repositories.DataOwnerRepository;
import com.solrerix.tablet2.repositories.OfflineDocumentsSQLRepository;
import com.solrerix.tablet2.repositories.OfflineNewObjectRepository;
import com.solrerix.tablet2.repositories.OfflineObjectKeyRepository;
import com.solrerix.tablet2.repositories.OfflinePropertySetRepository;
import com.solrerix.tablet2.repositories.OfflineValueLookupManualEntryRepository;
import com.solrerix.tablet2.repositories.dataobjects.OfflinePropertySet;
import com.solrerix.tablet2.repositories.dataobjects.OfflineValueLookupManualEntry;
import com.solrerix.tablet2.services.LoggingService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All property values live in the AndroidViewModel store, read and written through
 * retrievePropertyValue and storePropertyValue under the PropertyDef keys declared below.
 */
public class OfflineObjectController extends AndroidViewModel implements IAsync, IBusinessObjectModifier
{
    //region Properties

    public static final PropertyDef<ArrayList<OfflinePropertySet>> LocalChangesProperty = new PropertyDef<>("LocalChanges");

    public ArrayList<OfflinePropertySet> getLocalChanges()
    {
        return retrievePropertyValue(LocalChangesProperty);
    }

    public void setLocalChanges(ArrayList<OfflinePropertySet> value)
    {
        storePropertyValue(LocalChangesProperty, value);
    }

    public static final PropertyDef<ModuleBusinessObject> BusinessObjectProperty = new PropertyDef<>("BusinessObject");

    public ModuleBusinessObject getBusinessObject()
    {
        return retrievePropertyValue(BusinessObjectProperty);
    }

    public void setBusinessObject(ModuleBusinessObject value)
    {
        storePropertyValue(BusinessObjectProperty, value);
    }

    /**
     * The getters hand out this map itself, and callers mutate it in place: addManualValue and
     * removeManualValue edit it, and abandoning clears it.
     */
    public static final PropertyDef<HashMap<String, String>> ManualValueLookupEntriesProperty = new PropertyDef<>("ManualValueLookupEntries", new HashMap<String, String>());

    public HashMap<String, String> getManualValueLookupEntries()
    {
        return retrievePropertyValue(ManualValueLookupEntriesProperty);
    }

    public void setManualValueLookupEntries(HashMap<String, String> value)
    {
        storePropertyValue(ManualValueLookupEntriesProperty, value);
    }

    public boolean getIsAChangedExistingRecord()
    {
        // Manual lookup entries don't count here, unlike getHasEdits, and LocalChanges is sized
        // without a null check, so EnsureReadySync must have run first.
        return getHasExistingObject() && (getLocalChanges().size() > 0 || getCurrentChanges().size() > 0);
    }

    public boolean getHasExistingObject()
    {
        return getBusinessObject() != null;
    }

    public boolean getIsAnUnpersistedLocalRecord()
    {
        return getBusinessObject() == null;
    }

    public static final PropertyDef<OfflineObjectKey> OfflineKeyProperty = new PropertyDef<>("OfflineKey");

    public OfflineObjectKey getOfflineKey()
    {
        return retrievePropertyValue(OfflineKeyProperty);
    }

    public void setOfflineKey(OfflineObjectKey value)
    {
        storePropertyValue(OfflineKeyProperty, value);
    }

    public static final PropertyDef<Integer> ModuleIDProperty = new PropertyDef<>("ModuleID");

    @SuppressWarnings("unused")
    public DependencyList getModuleIDDependencies()
    {
        // Lists OfflineKeyProperty as the property ModuleID is computed from, because ModuleID has
        // no stored value of its own.
        return new DependencyList(OfflineKeyProperty);
    }

    public Integer getModuleID()
    {
        return getOfflineKey().ModuleID;
    }

    public static final PropertyDef<com.solrerix.rest.core.Module> ModuleProperty = new PropertyDef<>("Module");

    public com.solrerix.rest.core.Module getModule()
    {
        return retrievePropertyValue(ModuleProperty);
    }

    public void setModule(com.solrerix.rest.core.Module value)
    {
        storePropertyValue(ModuleProperty, value);
    }

    /**
     * Working edits not yet saved. Each property appears at most once, because setPropertyValue
     * updates an existing entry instead of adding a second one.
     */
    public static final PropertyDef<ArrayList<OfflinePropertySet>> CurrentChangesProperty = new PropertyDef<>("CurrentChanges", new ArrayList<OfflinePropertySet>());

    public ArrayList<OfflinePropertySet> getCurrentChanges()
    {
        return retrievePropertyValue(CurrentChangesProperty);
    }

    public void setCurrentChanges(ArrayList<OfflinePropertySet> value)
    {
        storePropertyValue(CurrentChangesProperty, value);
    }

    public static final PropertyDef<Boolean> HasEditsProperty = new PropertyDef<>("HasEdits");

    @SuppressWarnings("unused")
    public DependencyList getHasEditsDependencies()
    {
        // HasEdits is computed from both change lists.
        return new DependencyList(LocalChangesProperty, CurrentChangesProperty);
    }

    public Boolean getHasEdits()
    {
        // Either change list may be null, so both are checked. The manual map is read without a
        // check because its PropertyDef has a default.
        ArrayList<OfflinePropertySet> localChanges = getLocalChanges();
        if (localChanges != null && localChanges.size() > 0)
            return true;

        localChanges = getCurrentChanges();
        if (localChanges != null && localChanges.size() > 0)
            return true;

        if (getManualValueLookupEntries().size() > 0)
            return true;

        return false;
    }

    //endregion

    public void AbandonOfflineChangesSync(boolean logChanges) throws ClassNotFoundException, ModuleProvider.ModuleNotInListException, NoNetworkException, IOException
    {
        // Logging must come before the clearing below, because LogOfflineChanges reads the
        // consolidated changes.
        if (logChanges)
            LogOfflineChanges();

        HashMap<String, String> manualEntries = getManualValueLookupEntries();
        if (manualEntries != null && manualEntries.size() > 0)
            manualEntries.clear();

        ArrayList<OfflinePropertySet> localChanges = getLocalChanges();
        if (localChanges != null && localChanges.size() > 0)
            localChanges.clear();

        localChanges = getCurrentChanges();
        if (localChanges != null && localChanges.size() > 0)
            localChanges.clear();

        OfflineObjectKey key = getOfflineKey();
        // An add key only had its in-memory lists cleared; none of the repositories below is
        // touched for it.
        if (key.isAdd())
            return;

        _manualRepo.DeleteAllFor(key.ID);

        _propertySetRepo.ClearAllPropertySetsFor(key.ID);

        _docRepo.DeleteAllDocumentsFor(key.ID);

        if (!key.hasOfflineObject())
        {
            // this is an add and should also delete all associated child keys and objects
            List<OfflineObjectKey> childKeys = _offlineObjectKeyRepo.GetChildKeys(key);
            for (OfflineObjectKey child : childKeys)
            {
                PersistableOfflineObjectController controller = new PersistableOfflineObjectController(child, ContextApplication.getAppContext());
                // The child has to be made ready first: its module and saved changes are needed by
                // LogOfflineChanges and by the deletes that use its ID.
                controller.EnsureReadySync();
                controller.AbandonOfflineChangesSync(logChanges);
            }
            // The parent key is deleted only after every child has been abandoned.
            _offlineObjectKeyRepo.Delete(key);
        }
    }

    /**
     * Discards this record's offline changes at the user's request (the form's delete while
     * offline), without logging them. The result carries status 200 once the changes are gone;
     * a failure surfaces as the thrown exception.
     */
    public RESTCallResult<Object> DiscardLocalChanges() throws ClassNotFoundException, ModuleProvider.ModuleNotInListException, NoNetworkException, IOException
    {
        AbandonOfflineChangesSync(false);

        RESTCallResult<Object> result = new RESTCallResult<>();
        result.statusCode = 200;
        return result;
    }

    private void LogOfflineChanges()
    {
        // Builds the module name, then one "Property: Value" line per consolidated entry, with
        // "{null}" for a null value. Lines end in CRLF, e.g. "Status: Open\r\n".
        StringBuilder message = new StringBuilder();
        String newLine = "\r\n";
        message.append(getModule().Name);
        message.append(newLine);
        for (OfflinePropertySet entry : getOfflineChangesConsolidated())
        {
            if (entry.Value != null)
            {
                message.append(entry.Property);
                message.append(": ");
                message.append(entry.Value);
                message.append(newLine);
            }
            else
            {
                message.append(entry.Property);
                message.append(": {null}");
                message.append(newLine);
            }
        }

        _logging.Log("Discard", "Changes Discarded", GetUserFriendlyName(), message.toString());
    }

    /**
     * For a changed existing record this is the business object's unique value. Otherwise it is
     * "Add " plus the module name, which also covers an existing record that has no edits.
     */
    public String GetUserFriendlyName()
    {
        if (getIsAChangedExistingRecord()) //record with edits
            return getBusinessObject().getUserFriendlyUniqueValue();

        return "Add " + getModule().Name;
    }

    /**
     * Copies each saved change into a new OfflinePropertySet, then overlays the working changes. A
     * matching property gets the working value; an unmatched one is appended with only Property
     * and Value set. Example: saved Status=Open plus working Status=Closed and Note=x gives
     * Status=Closed (keeping the saved AutoNumber) and Note=x. Because the entries are copies, the
     * saved list itself is never altered.
     */
    public ArrayList<OfflinePropertySet> getOfflineChangesConsolidated()
    {

        ArrayList<OfflinePropertySet> toReturn = new ArrayList<>();

        if (this.getLocalChanges() != null)
        {
            for (OfflinePropertySet item : this.getLocalChanges())
            {
                OfflinePropertySet newPropSet = new OfflinePropertySet();
                newPropSet.AutoNumber = item.AutoNumber;
                newPropSet.ObjectKeyID = item.ObjectKeyID;
                newPropSet.Property = item.Property;
                newPropSet.Value = item.Value;

                toReturn.add(newPropSet);
            }
        }
        if (this.getCurrentChanges() != null)
        {
            for (OfflinePropertySet item : this.getCurrentChanges())
            {
                // Linear search over the copies for each working entry.
                OfflinePropertySet toAppend = Linq.FirstOrNull(toReturn,offlinePropertySet -> offlinePropertySet.Property.equals(item.Property));
                if (toAppend == null)
                {
                    toAppend = new OfflinePropertySet();
                    toAppend.Property = item.Property;
                    toReturn.add(toAppend);
                }
                toAppend.Value = item.Value;
            }
        }

        return toReturn;
    }

    //region Construction
    public OfflineObjectController(OfflineObjectKey key, Context context)
    {
        // The key is checked here because getModuleID, getIsAdd and the Ensure methods all
        // dereference it without a check.
        if (key == null)
            throw new NullPointerException("Key required.");

        // Fills the @Inject fields below, so it must run before anything uses a repository.
        AndroidHelperMethods.RoboInject(context, this);

        setOfflineKey(key);
    }

    /**
     * These fields are transient, so Java serialization skips them; a deserialized instance has
     * them null.
     */
    @Inject
    protected transient Provider<Context> _contextProvider;

    @Inject
    protected transient OfflineValueLookupManualEntryRepository _manualRepo;

    @Inject
    protected transient ModuleProvider _moduleProvider;

    @Inject
    protected transient Injector _injector;

    @Inject
    protected transient OfflineObjectKeyRepository _offlineObjectKeyRepo;

    @Inject
    protected transient OfflineNewObjectRepository _newRepo;

    @Inject
    protected transient DataOwnerRepository _ownerRepo;

    @Inject
    protected transient OfflinePropertySetRepository _propertySetRepo;

    @Inject
    protected transient OfflineDocumentsSQLRepository _docRepo;

    @Inject
    protected transient FeedbackService _feedback;

    @Inject
    protected transient ModuleBusinessObjectProvider _moduleBusinessObjectProvider;

    @Inject
    protected transient DataLifeRepository _lifeRepo;

    @Inject
    protected transient LoggingService _logging;

    public void EnsureReadySync() throws IOException, ClassNotFoundException, NoNetworkException, ModuleProvider.ModuleNotInListException
    {
        // The module must load first, because EnsureBusinessObjectSync reads its DataUrl for adds.
        EnsureModuleSync();
        EnsureBusinessObjectSync();
        EnsureLocalChangesLoadedSync();
        EnsureManualValuesLoaded();
    }

    private void EnsureManualValuesLoaded()
    {
        // Stored entries are copied into the in-memory map. A stored property overwrites the map's
        // value, and map entries that aren't stored are left alone.
        ArrayList<OfflineValueLookupManualEntry> manualEntries = _manualRepo.GetAllFor(getOfflineKey().ID);
        if (manualEntries == null || manualEntries.size() <= 0)
            return;

        HashMap<String, String> properties = getManualValueLookupEntries();
        for (OfflineValueLookupManualEntry item : manualEntries)
            properties.put(item.Property, item.Value);
    }

    private void EnsureModuleSync() throws NoNetworkException, ModuleProvider.ModuleNotInListException
    {
        // Resolves the module from the key's ModuleID; the lookup may throw NoNetworkException or
        // ModuleNotInListException.
        setModule(_moduleProvider.GetModuleBy(getModuleID()).Content);
    }

    private void EnsureBusinessObjectSync() throws IOException, ClassNotFoundException
    {
        // With an offline object, the business object comes from the key. For an add there is no
        // business object; instead the module's "$new" template is loaded as working changes. In
        // any other case BusinessObject keeps whatever it held.
        OfflineObjectKey key = getOfflineKey();
        if (key.hasOfflineObject())
        {
            setBusinessObject(key.getExistingBusinessObject());
            return;
        }

        if (key.isAdd())
        {
            String dataUrl = getModule().DataUrl;
            // A module without a data URL has no template to load.
            if (TextUtils.isEmpty(dataUrl))
                return;

            RestPathBuilder builder = new RestPathBuilder(dataUrl);
            builder.AddCommand("$new");

            //todo: this code could live inside _newRepo
            ModuleBusinessObject content = _newRepo.GetFor(builder.getPath());
            if (content != null)
            {
                for (Map.Entry<String, String> entry : content.getPropertyValues().entrySet())
                    loadPropertyValue(entry.getKey(), entry.getValue());
            }
        }
    }

    private void EnsureLocalChangesLoadedSync()
    {
        // A list that is already set is kept, so repeated EnsureReadySync calls neither reread the
        // store nor lose entries added by a save. Adds start with an empty list instead of a
        // repository read.
        if (getLocalChanges() != null)
            return;

        if (getOfflineKey().isAdd())
            setLocalChanges(new ArrayList<OfflinePropertySet>());
        else
            setLocalChanges(_propertySetRepo.GetAllFor(getOfflineKey().ID));
    }

    //endregion

    @Override
    public boolean getCanEdit()
    {
        //See if the BO says so...
        ModuleBusinessObject businessObject = getBusinessObject();
        if (businessObject != null)
            return businessObject.getCanEdit();

        // A record without a business object, such as a new one, is editable.
        return true;
    }

    @Override
    public Boolean getIsAdd()
    {
        return getOfflineKey().isAdd();
    }

    //region Raise Property Changes and Track Changes
    @Override
    public synchronized String getPropertyValue(String property)
    {
        // Values resolve in priority order: working change, then saved change, then business
        // object, and null when none has the property. Example: business object Status=Open, saved
        // Status=Hold and working Status=Closed yield Closed.
        OfflinePropertySet workingItem = Linq.FirstOrNull(getCurrentChanges(), offlinePropertySet -> offlinePropertySet.Property.equals(property));
        if (workingItem != null)
            return workingItem.Value;

        OfflinePropertySet currentItem = Linq.FirstOrNull(getLocalChanges(), offlinePropertySet -> offlinePropertySet.Property.equals(property));
        if (currentItem != null)
            return currentItem.Value;

        ModuleBusinessObject bo = getBusinessObject();
        if (bo == null)
            return null;

        return bo.getPropertyValue(property);
    }

    @Override
    public void setPropertyValue(String property, String value)
    {
        // Raises a change to listeners; loadPropertyValue below does the same check but stays
        // silent.
        setPropertyValue(property, value, true, true);
    }

    @Override
    public void loadPropertyValue(String property, String value)
    {
        setPropertyValue(property, value, true, false);
    }

    public synchronized void setPropertyValue(String property, String value, boolean checkExisting, boolean raiseChange)
    {
        // An existing working entry is updated in place, and listeners hear only if the value
        // really differs. Otherwise, with checkExisting, the value is dropped when it matches the
        // saved change, or, with no saved change, the business object's value. For a new record it
        // is also dropped when empty. Any value that survives becomes a new working entry.
        // Example: business object Status=Open; setting Open adds nothing, and setting Closed adds
        // a working entry and notifies (Status, Closed).
        OfflinePropertySet workingItem = Linq.FirstOrNull(getCurrentChanges(), set -> set.Property.equals(property));
        OfflinePropertySet savedItem = Linq.FirstOrNull(getLocalChanges(), offlinePropertySet -> offlinePropertySet.Property.equals(property));

        if (workingItem != null)
        {
            //Update and exit
            //Don't need to reaffirm existence.
            if (valuesAreDifferent(workingItem.Value, value))
            {
                workingItem.Value = value;
                if (raiseChange)
                    RaiseChanged(property, value);
            }
            return;
        }

        ModuleBusinessObject bo = getBusinessObject();
        if (checkExisting)
        {
            // Here null and the empty string both count as no value.
            boolean valueIsNull = value == null || TextUtils.isEmpty(value);
            //Yes, this assumes that if the caller was passed in a null it also knew the BO would return null.
            if (savedItem != null)
            {
                if (!valuesAreDifferent(savedItem.Value, value))
                    return;
            }
            else
            {
                if (bo != null)
                {
                    String boValue = bo.getPropertyValue(property);
                    if (!valuesAreDifferent(boValue, value))
                        return;

                    if ((boValue == null || TextUtils.isEmpty(boValue)) && valueIsNull)
                        return;
                }
                else //No existing record
                {
                    // For a new record, a blank value creates no edit.
                    if (valueIsNull)
                        return;
                }
            }
        }
        //Add a working change then
        OfflinePropertySet item = new OfflinePropertySet();
        item.Property = property;
        item.Value = value;
        getCurrentChanges().add(item);

        if (raiseChange)
            RaiseChanged(property, value);
    }

    private void RaiseChanged(String property, String value)
    {
        // Listeners run on the caller's thread. When reached from setPropertyValue they run while
        // the controller's lock is held.
        if (_listeners != null)
        {
            for(ValueChangedListener listener : _listeners)
                listener.changed(property, value);
        }
    }

    @Override
    public <T> boolean valuesAreDifferent(T current, T value)
    {
        // Null and an empty string (compared by toString) count as equal in either direction; e.g.
        // (null, "") gives false. All other pairs go to the base comparison.
        if (current == null && value != null && TextUtils.isEmpty(value.toString()))
        {
            return false;
        }

        if (value == null && current != null && TextUtils.isEmpty(current.toString()))
        {
            return false;
        }

        return super.valuesAreDifferent(current, value);
    }

    //endregion

    //region Commit

    public void SaveToOfflineDataStore(IActionT<Boolean> onComplete, Date mergeConflictResolutionDate)
    {
        OfflineObjectKey key = getOfflineKey();
        // This overload requires the key to already carry a form URL and throws otherwise.
        if (key.FormURLUsedForLastEdit == null) //sanity
            throw new RuntimeException();

        SaveToOfflineDataStore(key.FormURLUsedForLastEdit, onComplete, mergeConflictResolutionDate);
    }

    public void SaveToOfflineDataStore(String formUrlUsedToEdit, IActionT<Boolean> onComplete)
    {
        SaveToOfflineDataStore(formUrlUsedToEdit, onComplete, null);
    }

    public void SaveToOfflineDataStore(IActionT<Boolean> onComplete)
    {
        OfflineObjectKey key = getOfflineKey();
        SaveToOfflineDataStore(key.FormURLUsedForLastEdit, onComplete, null);
    }

    public void SaveToOfflineDataStore()
    {
        OfflineObjectKey key = getOfflineKey();
        // The cast selects the synchronous (String, Date) overload; a bare null would be ambiguous
        // with (String, IActionT<Boolean>).
        SaveToOfflineDataStore(key.FormURLUsedForLastEdit, (Date) null);
    }

    public void SaveToOfflineDataStore(String formUrlUsedToEdit, Date mergeConflictResolutionDate)
    {
        // Runs on the calling thread. The key is added first, getting an ID, if it is an add;
        // otherwise it is updated. Then, in one repository transaction, each working change either
        // updates the saved change for the same property or is inserted and appended to
        // LocalChanges. Manual entries are then replaced wholesale. Finally the saved working
        // entries are removed.
        OfflineObjectKey key = getOfflineKey();

        // isAdd is captured before the key is stored. It is used later to skip the search for
        // saved changes.
        boolean hasNull = key.isAdd();
        key.FormURLUsedForLastEdit = formUrlUsedToEdit;
        if (mergeConflictResolutionDate != null) key.MergeConflictResolutionDate = mergeConflictResolutionDate;
        if (hasNull)
        {
            // A child add without its own AssetCommonId, and with a nonzero ParentObjectKeyID,
            // inherits the parent's value.
            if (key.ParentObjectKeyID != 0 && key.AssetCommonId == null)
            {
                OfflineObjectKey parentKey =  _offlineObjectKeyRepo.GetByPrimaryKey(key.ParentObjectKeyID);
                key.AssetCommonId = parentKey.AssetCommonId;
            }

            key.DataOwnerID = _ownerRepo.GetCurrentUserAndClientAsOwner().ID;

            // The ID is assigned here so that the property sets and manual entries below reference
            // it.
            key.ID = _offlineObjectKeyRepo.Add(key);//Assign ID immediately
        }
        else
        {
            _offlineObjectKeyRepo.Update(key);
        }

        // Notifies listeners of OfflineKey, since the key's ID and form URL may have changed.
        this.raisePropertyChanged(OfflineObjectController.OfflineKeyProperty);

        final OfflineObjectController controller = this;

        // Values are snapshotted next to the items because the items are the same objects
        // setPropertyValue edits. The final loop compares against this snapshot.
        final ArrayList<OfflinePropertySet> savedItems = new ArrayList<>();
        final ArrayList<String> savedValues = new ArrayList<>();
        synchronized (this)
        {
            for (OfflinePropertySet item : getCurrentChanges())
            {
                savedItems.add(item);
                savedValues.add(item.Value);
            }
        }

        // wrap in transaction
        _propertySetRepo.RunAsTransaction(() -> {
            int lifeId = controller._lifeRepo.GetLifeForOfflineSession().ID;
            int ownerId = controller._ownerRepo.GetCurrentUserAndClientAsOwner().ID;

            for (OfflinePropertySet item : savedItems)
            {
                boolean persisted = false;
                if (!hasNull)
                {
                    OfflinePropertySet persistedItem = Linq.FirstOrNull(controller.getLocalChanges(), candidate -> candidate.Property.equals(item.Property));
                    if (persistedItem != null)
                    {
                        persisted = true;
                        // The saved entry keeps its AutoNumber; only its value is replaced.
                        persistedItem.Value = item.Value;
                        controller._propertySetRepo.Update(persistedItem);
                    }
                }

                if (!persisted)
                {
                    item.DataLifeID = lifeId;
                    item.DataOwnerID = ownerId;
                    item.ObjectKeyID = key.ID;
                    // Add returns the new row's AutoNumber. Until the pruning below, this same
                    // object sits in both lists; getPropertyValue finds it in CurrentChanges
                    // first.
                    item.AutoNumber = controller._propertySetRepo.Add(item);
                    // The lock guards against setPropertyValue or getPropertyValue reading
                    // LocalChanges from another thread.
                    synchronized (controller)
                    {
                        controller.getLocalChanges().add(item);
                    }
                }
            }
        });

        HashMap<String, String> manualLookups = getManualValueLookupEntries();
        // Deleting before reinserting makes the store mirror the map, including entries that were
        // removed from it.
        _manualRepo.DeleteAllFor(getOfflineKey().ID);
        if (manualLookups.size() > 0)
        {
            for (Map.Entry<String, String> entry : manualLookups.entrySet())
            {
                OfflineValueLookupManualEntry manualEntry = new OfflineValueLookupManualEntry();
                manualEntry.Property = entry.getKey();
                manualEntry.Value = entry.getValue();
                manualEntry.OfflineKeyID = getOfflineKey().ID;
                manualEntry.DataLifeID = _lifeRepo.GetLifeForOfflineSession().ID;
                manualEntry.DataOwnerID = _ownerRepo.GetCurrentUserAndClientAsOwner().ID;

                _manualRepo.Add(manualEntry);
            }
        }

        // Saved entries are removed only after everything is persisted; entries edited meanwhile
        // stay. An exception before this point leaves the working changes in place.
        synchronized (this)
        {
            for (int i = 0; i < savedItems.size(); i++)
            {
                OfflinePropertySet item = savedItems.get(i);
                // An entry edited since the snapshot stays as a working change for the next save;
                // e.g. snapshot Closed, then the user sets Open, so the entry is kept.
                if (TextUtils.equals(savedValues.get(i), item.Value))
                    getCurrentChanges().remove(item);
            }
        }
    }

    /**
     * Holds only the latest background save, so cancelAsynchronousOperations reaches that one
     * alone.
     */
    private FetchTask _saveTask;

    public void SaveToOfflineDataStore(final String formUrlUsedToEdit, final IActionT<Boolean> onComplete, final Date mergeConflictResolutionDate)
    {
        // Runs the synchronous save inside a FetchTask. resultReceived turns an error into user
        // feedback and a log entry, and passes success or failure to onComplete.
        _saveTask = new FetchTask<Void>(_contextProvider.get()) {
            @Override
            protected Void Get() throws Exception
            {
                OfflineObjectController.this.SaveToOfflineDataStore(formUrlUsedToEdit, mergeConflictResolutionDate);
                return null;
            }

            @Override
            protected void resultReceived(FetchTaskResult<Void> result)
            {
                if (result.Error != null)
                {
                    _feedback.InformUser("Error on save. See log for details.");
                    _logging.Log("Offline Form", "Save", result.Error);

                    if (onComplete != null) //why would you not give us one?
                        onComplete.Do(false);
                }
                else
                {
                    if (onComplete != null) //why would you not give us one?
                        onComplete.Do(true);
                }
            }
        };
        _saveTask.executeInParallel();
    }

    /**
     * Created on the first registration; RaiseChanged does nothing while it is null.
     */
    private ArrayList<ValueChangedListener> _listeners;
    public void addPropertySetHandler(ValueChangedListener listener)
    {
        if (_listeners == null)
            _listeners = new ArrayList<>();

        _listeners.add(listener);
    }

    //endregion

    @Override
    protected boolean disableTokenChecking()
    {
        return true;
    }

    @Override
    public void cancelAsynchronousOperations()
    {
        if (_saveTask != null)
            _saveTask.cancel(true);
    }

    public boolean isStillValid()
    {
        // The record stays valid while its key still exists in the store and at least one unsaved
        // value is counted for it.
        int key = getOfflineKey().ID;
        if (_offlineObjectKeyRepo.GetByPrimaryKey(key) == null)
            return false;

        return _propertySetRepo.getCountOfUnsavedValuesFor(key) != 0;
    }

    public void addManualValue(String property, String value)
    {
        // An empty property name is sent to removeManualValue instead of being stored.
        if (TextUtils.isEmpty(property))
        {
            removeManualValue(property);
            return;
        }

        HashMap<String, String> values = getManualValueLookupEntries();
        values.put(property, value);
    }

    public void removeManualValue(String property)
    {
        HashMap<String, String> values = getManualValueLookupEntries();
        if (values.containsKey(property))
            values.remove(property);
    }

    public String getManualValue(String property)
    {
        return getManualValueLookupEntries().get(property);
    }

    @Override
    public String toString()
    {
        // Only module 48 gets a custom label. An existing object shows its WorkOrderNumber value,
        // and a new one shows "New Work Order" plus any non-empty parts, e.g. "New Work Order -
        // Category: X - Main Task: Y".
        if (getModuleID() != 48)
            return super.toString();

        if (getHasExistingObject())
            return getPropertyValue("WorkOrderNumber");

        String mainCategory = getPropertyValue("CategoryType");
        String mainTaskType = getPropertyValue("MainTaskType");

        StringBuilder sb = new StringBuilder("New Work Order");

        if (mainCategory != null && !TextUtils.isEmpty(mainCategory))
            sb.append(" - Category: ").append(mainCategory);

        if (mainTaskType != null && !TextUtils.isEmpty(mainTaskType))
            sb.append(" - Main Task: ").append(mainTaskType);

        return sb.toString();
    }
}
