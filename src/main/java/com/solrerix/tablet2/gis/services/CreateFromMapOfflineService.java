/*
 * Creates offline records from map selections: work orders, assets, locations, requests and
 * inspections, each described by an OfflineObjectKey and written through an
 * OfflineObjectController. Every public method fills a key (module ID, data life, owner, form URL,
 * optional parent and AssetCommonId), builds a controller, calls EnsureReadySync, sets field
 * values and then calls SaveToOfflineDataStore, in that order. getFormUrl picks the form a module
 * is edited with, lookupTextForCode turns a category code into its display text through the field,
 * data URL and coded value repositories, and SetXAndYFor writes coordinates trimmed to the form
 * field's mask. Children such as assets and locations are tied to a work order through
 * ParentObjectKeyID.
 */
package com.solrerix.tablet2.gis.services;

import android.text.TextUtils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.android.core.ContextApplication;
import com.solrerix.android.core.OfflineObjectKey;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.core.ModuleProvider;
import com.solrerix.tablet2.gis.InspectionType;
import com.solrerix.tablet2.offline.OfflineObjectController;
import com.solrerix.tablet2.repositories.DataLifeRepository;
import com.solrerix.tablet2.repositories.DataOwnerRepository;
import com.solrerix.tablet2.repositories.OfflineCategoryCodedValueRepository;
import com.solrerix.tablet2.repositories.OfflineCodedValueRepository;
import com.solrerix.tablet2.repositories.OfflineDataURLRepository;
import com.solrerix.tablet2.repositories.OfflineFieldRepository;
import com.solrerix.tablet2.repositories.OfflineModuleViewRepository;
import com.solrerix.tablet2.repositories.dataobjects.OfflineCategoryCodedValue;
import com.solrerix.tablet2.repositories.dataobjects.OfflineCodedValue;
import com.solrerix.tablet2.repositories.dataobjects.OfflineDataURL;
import com.solrerix.tablet2.repositories.dataobjects.OfflineField;
import com.solrerix.tablet2.repositories.dataobjects.OfflineModuleView;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A Guice singleton with only injected repositories as fields; each call builds its own keys and
 * controllers.
 */
@Singleton
public class CreateFromMapOfflineService
{
    /**
     * Form and lookup repositories: module views supply form URLs, and fields, data URLs, coded
     * values and category values serve lookupTextForCode and SetXAndYFor.
     */
    @Inject OfflineModuleViewRepository _offlineModuleViewRepository;
    @Inject OfflineDataURLRepository _dataURLRepo;
    @Inject OfflineCodedValueRepository _codeValueRepo;
    @Inject OfflineCategoryCodedValueRepository _categoryRepo;
    @Inject OfflineFieldRepository _offlineFieldRepository;

    /**
     * Supply the data life (offline session) and data owner (current user and client) IDs stamped
     * on every new key.
     */
    @Inject DataOwnerRepository _ownerRepo;
    @Inject DataLifeRepository _dataLifeRepo;

    /**
     * Creates a new Work Order offline and a new Asset child for each entry in assetCommonIds
     * @throws ModuleProvider.ModuleNotInListException
     */
    public OfflineObjectKey CreateWorkOrderFrom(String categoryCode, int assetInventoryID, String... assetCommonIds) throws ClassNotFoundException, ModuleProvider.ModuleNotInListException, IOException {

        //Creates a Work Order and then an asset tied to the work order for each asset common id
        OfflineObjectKey foWkOrder = new OfflineObjectKey();
        // Per the existing comments, module 48 is Work Order, 14 Asset, 7 Location and 50 Request
        // throughout this class.
        foWkOrder.ModuleID = 48; //Work Order Module
        foWkOrder.DataLifeID = _dataLifeRepo.GetLifeForOfflineSession().ID; //Offline Session
        foWkOrder.DataOwnerID = _ownerRepo.GetCurrentUserAndClientAsOwner().ID;
        foWkOrder.WasRecordCreatedThisSession = true;
        // getFormUrl(48) takes the plain default-view branch, unlike 14 and 7, which are resolved
        // through the work order's child views.
        foWkOrder.FormURLUsedForLastEdit = getFormUrl(48); //Tells the offline objects where to look to find work orders display / edit form
        // The category text is looked up on the work order form and reused for every asset below;
        // it is null when any lookup step finds nothing.
        String categoryType = lookupTextForCode(foWkOrder.FormURLUsedForLastEdit, "CategoryCode", categoryCode);

        OfflineObjectController targetController = new OfflineObjectController(foWkOrder, ContextApplication.getAppContext());
        // Readiness is awaited synchronously before any setPropertyValue, so the field values go
        // into a controller that has finished preparing.
        targetController.EnsureReadySync();

        targetController.setPropertyValue("CategoryCode", categoryCode); //workorder Category code field
        targetController.setPropertyValue("CategoryType", categoryType); //work order field

        // The work order is saved before any asset is built, and each asset then takes
        // foWkOrder.ID as its parent.
        targetController.SaveToOfflineDataStore();

        // The asset form URL is resolved once, outside the loop, so a missing asset form throws
        // before any asset is created, though after the work order is saved.
        String assetFormUrl = getFormUrl(14);
        // With no asset IDs the loop is skipped and only the work order is created.
        for (int i = 0; i < assetCommonIds.length; i++) {

            String assetCommonId = assetCommonIds[i];

            OfflineObjectKey foAsset = new OfflineObjectKey();
            foAsset.ModuleID = 14; //Asset Module
            // Assets copy data life and owner from the work order instead of querying the
            // repositories again, so parent and children always match.
            foAsset.DataLifeID = foWkOrder.DataLifeID; //Same as workorder
            foAsset.DataOwnerID = foWkOrder.DataOwnerID;
            foAsset.WasRecordCreatedThisSession = true;
            foAsset.ParentObjectKeyID = foWkOrder.ID; //ID for parent workOrder
            foAsset.FormURLUsedForLastEdit = assetFormUrl;
            foAsset.AssetCommonId = assetCommonId; //associates AssetCommonId with the Asset object

            targetController = new OfflineObjectController(foAsset, ContextApplication.getAppContext());
            targetController.EnsureReadySync();

            // The AssetCommonId goes both on the key and into the AssetCommonID1 field value.
            targetController.setPropertyValue("AssetCommonID1", assetCommonId); //AssetCommonID is a field within the Asset object
            targetController.setPropertyValue("AssetInventoryID", String.valueOf(assetInventoryID));
            targetController.setPropertyValue("CategoryCode", categoryCode);
            targetController.setPropertyValue("CategoryType", categoryType);

            targetController.SaveToOfflineDataStore();
        }

        // Returns only the work order key; the asset keys are not returned.
        return foWkOrder;
    }

    /**
     * Adds one asset per common ID under an existing work order ID and returns their keys in input
     * order; an empty ID list gives an empty list.
     */
    public ArrayList<OfflineObjectKey> AddToExistingWorkOrder(int workorderID, String categoryCode, int assetInventoryID, String... assetCommonIds) throws ClassNotFoundException, ModuleProvider.ModuleNotInListException, IOException {
        ArrayList<OfflineObjectKey> ret = new ArrayList<>();
        String assetFormUrl = getFormUrl(14);

        //get the category type for the category code
        String categoryType = lookupTextForCode(assetFormUrl, "CategoryCode", categoryCode);

        for (int i = 0; i < assetCommonIds.length; i++) {
            String assetCommonId = assetCommonIds[i];
            OfflineObjectKey foAsset = new OfflineObjectKey();
            foAsset.ModuleID = 14; //Asset Module
            // Data life and owner are fetched from the repositories on every iteration rather than
            // once before the loop.
            foAsset.DataLifeID = _dataLifeRepo.GetLifeForOfflineSession().ID;
            foAsset.DataOwnerID = _ownerRepo.GetCurrentUserAndClientAsOwner().ID;
            foAsset.WasRecordCreatedThisSession = true;
            // The work order ID is passed through unchecked, so the assets attach to whatever ID
            // the caller gives.
            foAsset.ParentObjectKeyID = workorderID; //User provides this -- valid work order not checked
            foAsset.FormURLUsedForLastEdit = assetFormUrl;
            foAsset.AssetCommonId = assetCommonId; //associates AssetCommonId with the Asset object

            //setup controller
            OfflineObjectController targetController = new OfflineObjectController(foAsset, ContextApplication.getAppContext());
            targetController.EnsureReadySync();

            //set the field values
            targetController.setPropertyValue("AssetCommonID1", assetCommonId); //AssetCommonID is a field within the Asset object
            targetController.setPropertyValue("AssetInventoryID", String.valueOf(assetInventoryID));
            targetController.setPropertyValue("CategoryCode", categoryCode);
            targetController.setPropertyValue("CategoryType", categoryType);

            //Save the data set now
            targetController.SaveToOfflineDataStore();

            //add to the return list
            ret.add(foAsset);
        }
        return ret;
    }

    /**
     * Creates one location under an existing work order, with coordinates set from the given
     * easting and northing through SetXAndYFor.
     */
    public OfflineObjectKey AddToExistingWorkOrder(int workorderID, double eastin, double northin)
            throws ClassNotFoundException, ModuleProvider.ModuleNotInListException, IOException {
        //Create location as part of the function
        OfflineObjectKey locKey = new OfflineObjectKey();
        locKey.ModuleID = 7; //Location Module
        locKey.DataLifeID = _dataLifeRepo.GetLifeForOfflineSession().ID;
        locKey.DataOwnerID = _ownerRepo.GetCurrentUserAndClientAsOwner().ID;
        locKey.WasRecordCreatedThisSession = true;
        locKey.ParentObjectKeyID = workorderID; //User provides this -- valid work order not checked
        // getFormUrl(7) finds the location form among the default work order view's children and
        // throws if there is none.
        locKey.FormURLUsedForLastEdit = getFormUrl(7);

        OfflineObjectController targetController = new OfflineObjectController(locKey, ContextApplication.getAppContext());
        targetController.EnsureReadySync();
        // Coordinates are set after EnsureReadySync and before the save, matching the order the
        // other methods keep.
        SetXAndYFor(eastin, northin, targetController);
        targetController.SaveToOfflineDataStore();
        return locKey;
    }

    /**
     * Creates a work order with its category code and text, then one child location holding the
     * given coordinates, and returns the work order key.
     */
    public OfflineObjectKey CreateWorkOrderFrom(String categoryCode,double eastin, double northin) throws ModuleProvider.ModuleNotInListException, ClassNotFoundException, IOException {
        OfflineObjectKey woKey = new OfflineObjectKey();
        woKey.ModuleID = 48; //work order Module
        woKey.DataLifeID = _dataLifeRepo.GetLifeForOfflineSession().ID;
        woKey.DataOwnerID = _ownerRepo.GetCurrentUserAndClientAsOwner().ID;
        woKey.WasRecordCreatedThisSession = true;
        woKey.FormURLUsedForLastEdit = getFormUrl(48);
        // The category text comes from the work order form, the same as in the asset overload.
        String categoryType = lookupTextForCode(woKey.FormURLUsedForLastEdit, "CategoryCode", categoryCode);

        OfflineObjectController targetController = new OfflineObjectController(woKey, ContextApplication.getAppContext());
        targetController.EnsureReadySync();

        //add the category type referencing the main category code
        targetController.setPropertyValue("CategoryCode", categoryCode);
        targetController.setPropertyValue("CategoryType", categoryType);

        //Save the workorder offline
        targetController.SaveToOfflineDataStore();

        //Now create location as part of the function
        OfflineObjectKey locKey = new OfflineObjectKey();
        locKey.ModuleID = 7; //Location Module
        locKey.DataLifeID = woKey.DataLifeID; //Same as parent work order
        locKey.DataOwnerID = woKey.DataOwnerID; //Same as parent workorder
        locKey.WasRecordCreatedThisSession = true;
        // woKey.ID is read after the work order has been saved, linking the location to it.
        locKey.ParentObjectKeyID = woKey.ID; //set as child of work order object
        locKey.FormURLUsedForLastEdit = getFormUrl(7);

        //set X and Y coordinates
        targetController = new OfflineObjectController(locKey, ContextApplication.getAppContext());
        // The location needs its own controller; the work order's controller was already saved and
        // is replaced.
        targetController.EnsureReadySync();
        SetXAndYFor(eastin, northin, targetController);
        targetController.SaveToOfflineDataStore();

        return woKey;
    }

    /**
     * Creates one standalone request per asset common ID (no ParentObjectKeyID is set) and returns
     * their keys in input order.
     */
    public ArrayList<OfflineObjectKey> CreateRequestFrom(String categoryCode, int assetInventoryID, String... assetCommonIds) throws ModuleProvider.ModuleNotInListException, ClassNotFoundException, IOException {

        // The request form URL and category text are resolved once and shared by every request in
        // the loop.
        String offlineViewURL = getFormUrl(50);
        String categoryType = lookupTextForCode(offlineViewURL, "CategoryCode", categoryCode);

        ArrayList<OfflineObjectKey> ret = new ArrayList<>();

        for (int i = 0; i < assetCommonIds.length; i++) {
            OfflineObjectKey offlineObjectKey = new OfflineObjectKey();
            offlineObjectKey.ModuleID = 50; //Request Module
            offlineObjectKey.DataLifeID = _dataLifeRepo.GetLifeForOfflineSession().ID;
            offlineObjectKey.DataOwnerID = _ownerRepo.GetCurrentUserAndClientAsOwner().ID;
            offlineObjectKey.WasRecordCreatedThisSession = true;
            offlineObjectKey.FormURLUsedForLastEdit = offlineViewURL;
            // The same common ID is written on the key here and into AssetCommonID1 below.
            offlineObjectKey.AssetCommonId = assetCommonIds[i];

            OfflineObjectController controller = new OfflineObjectController(offlineObjectKey, ContextApplication.getAppContext());
            controller.EnsureReadySync();

            //add the category type referencing the main category code
            controller.setPropertyValue("CategoryCode", categoryCode);
            controller.setPropertyValue("CategoryType", categoryType);
            //TODO: figure out what to do with the assetInventoryID? Do we even keep it?
            controller.setPropertyValue("AssetInventoryID", String.valueOf(assetInventoryID));
            controller.setPropertyValue("AssetCommonID1", assetCommonIds[i]);

            controller.SaveToOfflineDataStore();

            ret.add(offlineObjectKey);
        }
        return ret;
    }

    /**
     * Builds a single request at the given coordinates but returns it inside a list, matching the
     * list return of the asset overload.
     */
    public ArrayList<OfflineObjectKey> CreateRequestFrom(String categoryCode, double eastin, double northin) throws ModuleProvider.ModuleNotInListException, ClassNotFoundException, IOException {
        String offlineViewURL = getFormUrl(50);
        String categoryType = lookupTextForCode(offlineViewURL, "CategoryCode", categoryCode);

        ArrayList<OfflineObjectKey> ret = new ArrayList<>();
        OfflineObjectKey offlineObjectKey = new OfflineObjectKey();
        offlineObjectKey.ModuleID = 50; //Request Module
        offlineObjectKey.DataLifeID = _dataLifeRepo.GetLifeForOfflineSession().ID;
        offlineObjectKey.DataOwnerID = _ownerRepo.GetCurrentUserAndClientAsOwner().ID;
        offlineObjectKey.WasRecordCreatedThisSession = true;
        offlineObjectKey.FormURLUsedForLastEdit = offlineViewURL;

        OfflineObjectController controller = new OfflineObjectController(offlineObjectKey, ContextApplication.getAppContext());
        controller.EnsureReadySync();
        controller.setPropertyValue("CategoryCode", categoryCode);
        controller.setPropertyValue("CategoryType", categoryType);

        SetXAndYFor(eastin, northin, controller);

        controller.SaveToOfflineDataStore();
        ret.add(offlineObjectKey);
        return ret;
    }

    /**
     * Creates one inspection per asset common ID under the caller's dataLifeId rather than the
     * offline session's, with the module chosen by inspectionType.
     */
    public ArrayList<OfflineObjectKey> CreateInspectionFrom(int dataLifeId, InspectionType inspectionType, String... assetCommonIds) throws ModuleProvider.ModuleNotInListException, IOException, ClassNotFoundException {

        String formUrl = getFormUrl(inspectionType.ModuleId);
        ArrayList<OfflineObjectKey> list = new ArrayList<>();

        for (int i = 0; i < assetCommonIds.length; i++) {

            OfflineObjectKey key = new OfflineObjectKey();
            key.ModuleID = inspectionType.ModuleId;
            key.DataLifeID = dataLifeId;
            key.DataOwnerID = _ownerRepo.GetCurrentUserAndClientAsOwner().ID;
            key.WasRecordCreatedThisSession = true;
            key.FormURLUsedForLastEdit = formUrl;
            key.AssetCommonId = assetCommonIds[i];


            OfflineObjectController controller = new OfflineObjectController(key, ContextApplication.getAppContext());
            controller.EnsureReadySync();
            // Uses addManualValue with the inspection type's own property name instead of
            // setPropertyValue, so which field receives the asset ID depends on inspectionType.
            controller.addManualValue(inspectionType.PropertyNameForParentValueLookup, assetCommonIds[i]);

            controller.SaveToOfflineDataStore();
            list.add(key);
        }

        return list;
    }

    /**
     * Resolves the form URL a module is edited with; assets (14) and locations (7) are found as
     * child views of the default work order (48) view, other modules use their own default view.
     */
    private String getFormUrl(int moduleId)
    {
        // handle special case of moduleId=7 and moduleId=14
        if (14 == moduleId)
        {
            // For example, moduleId 14 loads the default view for 48, lists the child views under
            // its ItemsUrl and takes the first with ModuleId 14.
            OfflineModuleView parentView = _offlineModuleViewRepository.getDefaultViewFor(48);
            OfflineModuleView view = Linq.FirstOrNull(_offlineModuleViewRepository.getChildViewsBy(parentView.ItemsUrl), (item) -> item.ModuleId == 14);
            // Throws an unchecked RuntimeException, which the callers' checked exception lists do
            // not declare.
            if (view == null) throw new RuntimeException("No default form found for asset.");
            return view.FormUrl;
        }
        else if (7 == moduleId)
        {
            OfflineModuleView parentView = _offlineModuleViewRepository.getDefaultViewFor(48);
            OfflineModuleView view = Linq.FirstOrNull(_offlineModuleViewRepository.getChildViewsBy(parentView.ItemsUrl), (item) -> item.ModuleId == 7);
            if (view == null) throw new RuntimeException("No default form found for location.");
            return view.FormUrl;
        }
        else
        {
            // Other modules read FormUrl straight from their own default view.
            return _offlineModuleViewRepository.getDefaultViewFor(moduleId).FormUrl;
        }
    }

    private String TrimToMask(double value, String mask)
    {
        // we only care about the decimal places
        String valueString = String.valueOf(value);
        int digitCountInMask = mask.length() - mask.indexOf('.') - 1;
        int digitCountInNumber = valueString.length() - valueString.indexOf('.') - 1;

        if (digitCountInNumber > digitCountInMask)
        {
            return valueString.substring(0, valueString.length() - (digitCountInNumber - digitCountInMask) - 1);
        }

        return valueString;
    }

    /**
     * Writes XCoordinate and YCoordinate on the controller, trimming each value to its form
     * field's mask when one is set.
     */
    private void SetXAndYFor(double eastin, double northin, OfflineObjectController controller) {
        // The mask is looked up on the form recorded in the controller's key, so the key's
        // FormURLUsedForLastEdit must be set before this is called.
        String formURL = controller.getOfflineKey().FormURLUsedForLastEdit;

        OfflineField field = _offlineFieldRepository.GetFieldFor(formURL, "XCoordinate");
        // A missing field or an empty mask falls back to the full String.valueOf text of the
        // double.
        if (field != null && !TextUtils.isEmpty(field.Mask))
        {
            controller.setPropertyValue("XCoordinate", HelperMethods.TrimToMask(eastin, field.Mask));
        }
        else
        {
            controller.setPropertyValue("XCoordinate", String.valueOf(eastin));
        }

        // The Y field is looked up separately, so X and Y can each have a mask or not.
        field = _offlineFieldRepository.GetFieldFor(formURL, "YCoordinate");
        if (field != null && !TextUtils.isEmpty(field.Mask))
        {
            controller.setPropertyValue("YCoordinate", HelperMethods.TrimToMask(northin, field.Mask));
        }
        else
        {
            controller.setPropertyValue("YCoordinate", String.valueOf(northin));
        }
    }

    /**
     * Turns a code into its display text: field on the form, then the field's lookup data URL,
     * then a coded value for that data URL and code, with a category coded value tried if none is
     * found.
     */
    private String lookupTextForCode(String offlineViewUrl, String fieldName, String code) {

        // find field with matching name
        OfflineField field = _offlineFieldRepository.GetFieldFor(offlineViewUrl, fieldName);
        // No field of that name on the form yields null, which callers store as the CategoryType
        // value.
        if (field == null) return null;

        // load the data url for the field
        OfflineDataURL dataUrl = _dataURLRepo.GetFor(field.LookupUrl);
        // A field whose LookupUrl has no stored data URL also yields null.
        if (dataUrl == null) return null;

        // find codeValue for code
        OfflineCodedValue codeValue = _codeValueRepo.GetFor(dataUrl.ID, code);
        // The category repository is queried only when no plain coded value matches, so a plain
        // coded value wins if both exist.
        if (codeValue == null) {

            // we didnt find it in with a normal code value.  Maybe this is a category value
            OfflineCategoryCodedValue categoryValue = _categoryRepo.GetFor(dataUrl.ID, code);
            // Null when neither table holds the code for that data URL.
            if (categoryValue == null) return null;
            return categoryValue.TypeValue;
        }

        // Both branches return TypeValue, the text callers write into CategoryType.
        return codeValue.TypeValue;
    }
}
