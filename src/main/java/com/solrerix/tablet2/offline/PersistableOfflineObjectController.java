package com.solrerix.tablet2.offline;

import android.content.Context;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.solrerix.android.core.OfflineObjectKey;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.business.IJSONSelfSerialize;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RestPathBuilder;
import com.solrerix.rest.core.ActionLink;
import com.solrerix.rest.core.ActionLinkProvider;
import com.solrerix.rest.core.InvalidServerStateException;
import com.solrerix.rest.core.ModuleBusinessObject;
import com.solrerix.rest.core.ModuleProvider;
import com.solrerix.rest.core.SaveResponse;
import com.solrerix.rest.lookups.DataDrivenLookupProvider;
import com.solrerix.tablet2.repositories.OfflineDataSetEntryRepository;
import com.solrerix.tablet2.repositories.OfflineFieldRepository;
import com.solrerix.tablet2.repositories.OfflineModuleViewRepository;
import com.solrerix.tablet2.repositories.dataobjects.OfflineField;
import com.solrerix.tablet2.repositories.dataobjects.OfflineModuleView;
import com.solrerix.tablet2.repositories.dataobjects.OfflinePropertySet;

import org.apache.http.HttpStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Offline object controller that pushes its pending edits to the server, resolves manual lookup
 * entries into property values, detects conflicts with the server copy, and serializes itself as
 * that server copy with local changes applied.
 */
public class PersistableOfflineObjectController extends OfflineObjectController implements IJSONSelfSerialize
{
    @Inject
    private transient ActionLinkProvider _actionLinkProvider;
    @Inject
    private transient DataDrivenLookupProvider _dataDrivenLookupProvider;
    @Inject
    private transient OfflineModuleViewRepository _offlineModuleViewRepository;
    @Inject
    private transient OfflineDataSetEntryRepository _dataSetpRepo;
    @Inject
    private transient OfflineFieldRepository _fieldRepository;
 
    public PersistableOfflineObjectController(OfflineObjectKey key, Context context)
    {
        super(key, context);
    }

    /** Attempts to save the changes made to this object to the server, overwriting remote changes.
     * @throws RequiresAdditionalEditingException Thrown when the server reports a custom error or conflicts that need further editing.
     *
     * @throws UnexpectedOfflineValueLookupException Thrown when the lookup of a manual value failed.
     * @throws InvalidManualValueException Thrown when a manual value could not be converted to a property value. */
    public void SaveToServerSync() throws NoNetworkException, ModuleProvider.ModuleNotInListException, InvalidServerStateException, IOException, ClassNotFoundException, RequiresAdditionalEditingException, UnexpectedOfflineValueLookupException, InvalidManualValueException
    {
        SaveToServerSync(true);
    }

    /** Attempts to save the changes made to this object to the server.
     * @throws RequiresAdditionalEditingException Thrown when the server reports a custom error or conflicts that need further editing.
     *
     * @throws UnexpectedOfflineValueLookupException Thrown when the lookup of a manual value failed.
     * @throws InvalidManualValueException Thrown when a manual value could not be converted to a property value. */
    public void SaveToServerSync(boolean overwriteRemoteChanges) throws NoNetworkException, ModuleProvider.ModuleNotInListException, InvalidServerStateException, IOException, RequiresAdditionalEditingException, UnexpectedOfflineValueLookupException, InvalidManualValueException {
        // Order matters: the server copy is fetched, then manual entries are resolved into
        // property values, and only then are local changes applied, so the resolved values are set
        // before ApplyChanges reads the offline changes.
        ModuleBusinessObject obj = GetServerObject();
        
        // A read-only record fails here, before any manual lookup runs, so nothing local is
        // altered.
        if(!obj.getCanEdit()){
            throw new InvalidServerStateException("This record is not editable.");
        }

        LookupManualValues();

        ApplyChanges(obj, overwriteRemoteChanges);

        RESTCallResult<SaveResponse> saveResult = obj.Save(_injector);

        // Only a successful save clears local changes and manual entries; on any failure they stay
        // in place for a retry or a resolution.
        if(saveResult.isSuccess()){
            UpdateOfflineDataToReflectSave(saveResult.Content.Object);
        }else{
            // Precedence: a non-empty custom error description wins over a 409; a 409 with no
            // listed conflicts falls through to the generic server error.
            if(saveResult.CustomError != null && saveResult.CustomError.Description != null && !saveResult.CustomError.Description.isEmpty()){
                throw new RequiresAdditionalEditingException(saveResult.CustomError.Description);
            }else if(saveResult.statusCode == org.apache.http.HttpStatus.SC_CONFLICT &&
                    (saveResult.Content != null && 
                    saveResult.Content.Conflicts != null && 
                    saveResult.Content.Conflicts.size() > 0)
                )
            {
                //Conflict exception
                throw new RequiresAdditionalEditingException("Conflicts");
            }else{
                throw new InvalidServerStateException(saveResult, "Unable to save.");
            }
        }
    }

    private void LookupManualValues() throws InvalidManualValueException, UnexpectedOfflineValueLookupException {
        // removeManualValue changes the lookup entries while this loop runs, one entry per
        // resolved value.
        for(Map.Entry<String, String> manual : Linq.ToList(getManualValueLookupEntries().entrySet())){
            String field = manual.getKey();
            String value = manual.getValue();

            try {
                OfflineObjectKey offlineKey = getOfflineKey();
                String lookupURL = getLookupURLForField(offlineKey, field);

                // This RuntimeException is caught below and rewrapped as
                // UnexpectedOfflineValueLookupException, so callers only ever see the two declared
                // lookup exceptions.
                if(lookupURL == null){
                    throw new RuntimeException("Unable to acquire lookup url for '" + field + "'. Default form for ModuleID " + offlineKey.ModuleID + " is missing a lookup field for this property.");
                }

                RESTCallResult<String> restCallResult = _dataDrivenLookupProvider.GetPropertyValueFromInputValue(lookupURL, value, this);

                if(restCallResult.isSuccess()) {
                    // An empty result or "-1" from the server means the typed value matched no
                    // lookup entry.
                    if(TextUtils.isEmpty(restCallResult.Content) || restCallResult.Content.equals("-1")) {
                        throw new InvalidManualValueException(offlineKey.ID, field, value);
                    }else{
                        setPropertyValue(field, restCallResult.Content);
                        removeManualValue(field);
                    }
                }else{
                    throw new UnexpectedOfflineValueLookupException(offlineKey.ID, field, value, "Unexpected Server Response.");
                }
            }catch (UnexpectedOfflineValueLookupException e){
                throw e;
            }catch (InvalidManualValueException e){
                throw e;
            }catch (Exception e){
                _logging.Log("Offline", "Manual Value Lookup", e);

                throw new UnexpectedOfflineValueLookupException(getOfflineKey().ID, field, value, e.getMessage());
            }
        }

        //Things should have all been updated... Copy all of that data to the offline entry
        SaveToOfflineDataStore();
        // Reached only when every entry resolved; the resolved values are persisted first, then
        // the manual entries for this key are wiped.
        _manualRepo.DeleteAllFor(getOfflineKey().ID);
    }

    /**
     * Prefers the form last used to edit the object and falls back to the module's default view.
     * Returns null when neither has this field with a non-empty lookup url.
     */
    private String getLookupURLForField(OfflineObjectKey key, String field) {
        String newURL = null;

        if(key.FormURLUsedForLastEdit != null) {
			//first try the form that was last used to edit this object
            newURL = getLookupUrlFor(field, key.FormURLUsedForLastEdit);
        }

        if(newURL != null){
            return newURL;
        }

		//if nothing was found try to find the default form.
        OfflineModuleView view = _offlineModuleViewRepository.getDefaultViewFor(key.ModuleID);

        if(view == null){
            return null;
        }

        return getLookupUrlFor(field, view.FormUrl);
    }

    private String getLookupUrlFor(String field, String url) {
        OfflineField offlineField = _fieldRepository.GetFieldFor(url, field);

        if(offlineField != null && !TextUtils.isEmpty(offlineField.LookupUrl)){
            return offlineField.LookupUrl;
        }

        return null;
    }

    /*
    Updates the offline data after a successful save so it matches what has been saved to the server.
    Local changes and manual entries are cleared, the existing object data is replaced, and a newly posted object
    also gets its action links and existing autonumber. The property sets and manual entries are deleted.
    */
    public void UpdateOfflineDataToReflectSave(ModuleBusinessObject newObject) throws NoNetworkException, InvalidServerStateException, IOException {
        getLocalChanges().clear();
        getCurrentChanges().clear();

        // The saved object becomes the baseline that getBusinessObject returns, which later
        // conflict checks treat as the original values.
        setBusinessObject(newObject);

        getManualValueLookupEntries().clear();

        OfflineObjectKey offlineKey = getOfflineKey();

        offlineKey.ExistingObjectBlob = newObject.getPropertyValuesAsBlob();

        if(!offlineKey.hasOfflineObject()){
            //If we didn't have an offline object it is now posted, which means no more snapshot action links, and it now being an existing object.
            //This also means it has a new autonumber!
            offlineKey.ActionLinks = HelperMethods.ConvertToBlob(getLinksFor(newObject), true);
            if(offlineKey.ParentObjectKeyID != 0) {
                //If this object has a parent, store its collection view url so a later pull knows where to look for it.
                OfflineObjectKey key = _offlineObjectKeyRepo.GetByPrimaryKey(offlineKey.ParentObjectKeyID);
                ModuleBusinessObject parentObjectDO = key.getExistingBusinessObject();
                String childColUrl = GetChildCollectionUrl(parentObjectDO, offlineKey);

                _dataSetpRepo.Add(childColUrl, offlineKey.ID, offlineKey.DataOwnerID, offlineKey.DataLifeID);
            }
            offlineKey.ExistingAutoNumber = newObject.getAutoNumber();
        }

        _offlineObjectKeyRepo.Update(offlineKey);

        // Property sets and manual entries are deleted only after the key update has been written.
        _propertySetRepo.ClearAllPropertySetsFor(offlineKey.ID);
        _manualRepo.DeleteAllFor(offlineKey.ID);
    }

    public ModuleBusinessObject GetServerObject() throws NoNetworkException, ModuleProvider.ModuleNotInListException, InvalidServerStateException {
        return GetServerObject(getOfflineKey());
    }

    public String GetServerVersionURL() throws InvalidServerStateException, NoNetworkException, ModuleProvider.ModuleNotInListException {
        return GetServerVersionURL(getOfflineKey());
    }

    /**
     * For an object not yet on the server this returns the "$new" url to post to, not an entity
     * url. For example, a top-level new record whose module DataUrl is "/api/module/X/" gives
     * "/api/module/X/$new".
     */
    public String GetServerVersionURL(OfflineObjectKey offlineKey) throws NoNetworkException, ModuleProvider.ModuleNotInListException, InvalidServerStateException {
        //An object that already exists on the server is reached through its own view link.
        if (offlineKey.hasOfflineObject()){
            return offlineKey.getLinkForViewSelf().Url;
        }else{
            if (offlineKey.ParentObjectKeyID == 0){
                //No parent, and no autonumber, just go to the view.
                com.solrerix.rest.core.Module module = _moduleProvider.GetModuleBy(offlineKey.ModuleID).Content;
                return module.DataUrl + "$new";
            }else{
                /*
                    What we're trying to do here is traverse the object chain from the top.
                    Starting with the topmost object, grab each object from the server and use its collection url
                    to reach the next one down, until we find the first object without a server version.
                    The "$new" url of its collection is our starting point.
                */
                Stack<OfflineObjectKey> objectPath = GetObjectPath();
                // The root ancestor is on top of the stack. Each pass pops one level down and
                // fetches existing objects by autonumber until it meets the first one not yet
                // posted.
                ModuleBusinessObject serverObj = GetServerObject(objectPath.pop());
                while(objectPath.size() > 0){
                    OfflineObjectKey objKey = objectPath.pop();

                    if (!objKey.hasOfflineObject()){
                        //THIS is the object that is currently getting posted!
                        //This is going to be of the nature /api/module/GLMaster/glmaster/$new

                        String childColURL = GetChildCollectionUrl(serverObj, objKey);
                        RestPathBuilder pathBuilder = new RestPathBuilder(childColURL);
                        pathBuilder.AddCommand("$new");
                        return pathBuilder.getPath();
                    }

                    serverObj = GetChild(serverObj, objKey);
                }

                throw new RuntimeException();
            }
        }
    }
    
    /**
     * For a nested object this walks the whole ancestor chain on the server, with one fetch per
     * level.
     */
    private ModuleBusinessObject GetServerObject(OfflineObjectKey offlineKey) throws NoNetworkException, ModuleProvider.ModuleNotInListException, InvalidServerStateException {
        String entityURLForObject = GetServerVersionURL(offlineKey);
        //Return BO at that URL!
        return GetBusinessObjectByUrl(entityURLForObject);
    }

    //Definitely want to make this a synchronous call.
    ModuleBusinessObject GetChild(ModuleBusinessObject parentObj, OfflineObjectKey childKey) throws NoNetworkException, InvalidServerStateException, ModuleProvider.ModuleNotInListException
    {
        // A child is addressed as its collection url plus its autonumber; autonumber 42 appends
        // "42" as a path command.
        String childColURL = GetChildCollectionUrl(parentObj, childKey);

        //We have the collection URL, now select the child by its existing autonumber.
        RestPathBuilder pathBuilder = new RestPathBuilder(childColURL);
        pathBuilder.AddCommand(String.valueOf(childKey.ExistingAutoNumber));
        childColURL = pathBuilder.getPath();
        return GetBusinessObjectByUrl(childColURL);
    }

    /**
     * 404 and 403 get their own messages; any other failure reports the url, status code and
     * reason phrase.
     */
    ModuleBusinessObject GetBusinessObjectByUrl(String businessObjectUrl) throws NoNetworkException, InvalidServerStateException, ModuleProvider.ModuleNotInListException
    {
        RESTCallResult<ModuleBusinessObject> callObj =  _moduleBusinessObjectProvider.GetByURL(businessObjectUrl);

        if(!callObj.isSuccess()) {
            if(callObj.statusCode == HttpStatus.SC_NOT_FOUND){
                throw new InvalidServerStateException(callObj, "Could not find object. This could be due to the object being deleted while you were offline.");
            }else if(callObj.statusCode == HttpStatus.SC_FORBIDDEN) {
                throw new InvalidServerStateException(callObj, "Could not authenticate user.");
            }else{
                throw new InvalidServerStateException(callObj, "Could not find object for " + businessObjectUrl + "\r\n\r\n" + callObj.statusCode + ": " + callObj.reasonPhrase);
            }
        }
        else {
            // We've finally gotten our object.
            return callObj.Content;
        }
    }

    String GetChildCollectionUrl(ModuleBusinessObject parentObj, OfflineObjectKey childKey) throws NoNetworkException, InvalidServerStateException
    {
        // The child collection is the parent's first GET child link whose name contains "View",
        // whose module matches the child and which is not a document link.
        String childColURL = Linq.FirstOrNull(getLinksFor(parentObj), x -> x.IsChild && x.Operation.equalsIgnoreCase("GET") && x.Name.contains("View") && x.ModuleID == childKey.ModuleID && !x.Document).Url;

        return childColURL;
    }
	
    /**
     * Action links are read from the server for the object's data url on every call.
     */
    private ArrayList<ActionLink> getLinksFor(ModuleBusinessObject parentObj) throws NoNetworkException, InvalidServerStateException {
        RESTCallResult<ArrayList<ActionLink>> callResult = _actionLinkProvider.GetFor(parentObj.getDataURL());

        if(!callResult.isSuccess()){
            throw new InvalidServerStateException(callResult, "Could not find action links for " + parentObj.toString() + " with ID " + parentObj.getAutoNumber());
        }

        return callResult.Content;
    }

    /**
     * This key sits at the bottom of the stack and the root ancestor on top; a ParentObjectKeyID
     * of 0 ends the walk.
     */
    public Stack<OfflineObjectKey> GetObjectPath(){
        Stack<OfflineObjectKey> objectPath = new Stack<>();
        objectPath.add(getOfflineKey());

        while(objectPath.peek().ParentObjectKeyID != 0){
            objectPath.add(_offlineObjectKeyRepo.GetByPrimaryKey(objectPath.peek().ParentObjectKeyID));
        }
        return objectPath;
    }

    public boolean HasConflictsSync() throws InvalidServerStateException, NoNetworkException, ModuleProvider.ModuleNotInListException {
        return HasConflictsSync(GetServerObject());
    }

    /**
     * With overwrite, each local change is written as it is. Without it, the server value is kept
     * when valuesInConflict holds, and otherwise the local value wins.
     */
    public void ApplyChanges(ModuleBusinessObject obj, boolean overwriteRemoteChanges){
        ModuleBusinessObject origObj = getBusinessObject();

        for(OfflinePropertySet changes : getOfflineChangesConsolidated()){
            if(overwriteRemoteChanges) {
                obj.setPropertyValue(changes.Property, changes.Value);
                continue;
            }

            String newValue = obj.getPropertyValue(changes.Property);
            String oldValue = origObj.getPropertyValue(changes.Property);
            String myChangedValue = changes.Value;

            /*
            Simply check the given property and see if the earlier value is different from the changed value.
            If they are different then it's been changed on the server, in which case use it.
            */
            boolean bSomeoneElseModified = valuesInConflict(oldValue, myChangedValue, newValue);

            if(!bSomeoneElseModified){
                newValue = myChangedValue;
            }

            obj.setPropertyValue(changes.Property, newValue);
        }
    }

    /*
    Check for conflicts against the given server object.
    */
    public boolean HasConflictsSync(ModuleBusinessObject serverObj){
        ArrayList<OfflinePropertySet> changesToCheck = getOfflineChangesConsolidated();

        HashMap<String, String> originalValues = getBusinessObject().getPropertyValues();
        HashMap<String, String> newestServerValues = serverObj.getPropertyValues();

        for(OfflinePropertySet changes : changesToCheck){
            String newValue = newestServerValues.get(changes.Property);
            String oldValue = originalValues.get(changes.Property);
            String myChangedValue = changes.Value;

            //There's a conflict if THE SAVED VERSION is different from the one on the server, and also has changes that aren't what's here now.
            if (valuesInConflict(oldValue, myChangedValue, newValue))
            {
                //If we are here, there is definitely a conflict on this field.
                //Now... check to see if the date/time work out.

                Date locallyResolvedDate = getOfflineKey().MergeConflictResolutionDate;

                if (locallyResolvedDate == null)
                {
                    // never been resolved locally, for sure now conflict.
                    return true;
                }

                Date lastServerModeificationDate = serverObj.getLastModByDateAndTime();
                // if the datetime that I saved with is NOT the same datetime that it currently has, then I still have conflict.
                return (!locallyResolvedDate.equals(lastServerModeificationDate));
            }
        }

        return false;
    }

    /**
     * Lists every conflicting property and ignores any recorded resolution date.
     */
    public ArrayList<String> GetConflictsWith(ModuleBusinessObject serverObj)
    {
        ArrayList<OfflinePropertySet> changesToCheck = getOfflineChangesConsolidated();

        HashMap<String, String> originalValues = getBusinessObject().getPropertyValues();
        HashMap<String, String> newestServerValues = serverObj.getPropertyValues();
        ArrayList<String> results = new ArrayList<>();
        for(OfflinePropertySet changes : changesToCheck){
            String newValue = newestServerValues.get(changes.Property);
            String oldValue = originalValues.get(changes.Property);
            String myChangedValue = changes.Value;

            //There's a conflict if THE SAVED VERSION is different from the one on the server, and also has changes that aren't what's here now.
            if (valuesInConflict(oldValue, myChangedValue, newValue))
            {
                results.add(changes.Property);
            }
        }

        return results;
    }

    /**
     * Example with baseline "A" and local "B": server "C" is a conflict; server "B" (the same
     * edit) or "A" (no remote edit) is not.
     */
    private boolean valuesInConflict(String originalValue, String localValue, String remoteValue)
    {
        return (valuesAreDifferent(remoteValue, originalValue) //Someone else has made a change
                &&
                (valuesAreDifferent(remoteValue, localValue)));//AND someone else has made a change that is different from the one I have now.
    }

    /**
     * Any failure, including a non-editable record, surfaces as a RuntimeException. Local changes
     * always overwrite remote ones here, and manual values are not looked up.
     */
    private ModuleBusinessObject RetrieveServerObject() {
        try{
            ModuleBusinessObject obj = GetServerObject();

            if(!obj.getCanEdit()) throw new InvalidServerStateException("This record is not editable.");

            ApplyChanges(obj, true);

            return obj;
        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Serializes the server copy with local changes laid over it rather than the local object, so
     * each call needs the server.
     */
    @Override
    public String JSONSerialize() throws Exception {
        return RetrieveServerObject().JSONSerialize();
    }
}
