package com.solrerix.tablet2.gis.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.esri.android.map.MapView;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Field;
import com.esri.core.tasks.geocode.Locator;
import com.esri.core.tasks.geocode.LocatorFindParameters;
import com.esri.core.tasks.geocode.LocatorGeocodeResult;
import com.esri.core.tasks.identify.IdentifyResult;
import com.google.inject.Inject;
import com.solrerix.android.core.UserSettings;
import com.solrerix.android.core.UserSettingsSQLRepository;
import com.solrerix.android.core.binding.AndroidViewModel;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.core.IAction;
import com.solrerix.core.IActionT;
import com.solrerix.core.IActionTG;
import com.solrerix.core.binding.BindableCommand;
import com.solrerix.core.binding.BindingList;
import com.solrerix.core.binding.DependencyList;
import com.solrerix.core.binding.PropertyDef;
import com.solrerix.core.binding.TransientPropertyDef;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.CommandResponse;
import com.solrerix.rest.IUserSettingsProvider;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTVersionProvider;
import com.solrerix.rest.communication.RestPathBuilder;
import com.solrerix.rest.communication.VersionInfo;
import com.solrerix.rest.core.ModuleBusinessObject;
import com.solrerix.rest.core.ModuleBusinessObjectProvider;
import com.solrerix.rest.core.ModuleProvider;
import com.solrerix.rest.core.ShowInMapAddressData;
import com.solrerix.rest.core.ShowInMapAssetData;
import com.solrerix.rest.core.ShowInMapDataProvider;
import com.solrerix.rest.core.ShowInMapXYData;
import com.solrerix.rest.core.SystemSettingProvider;
import com.solrerix.rest.forms.NoDefaultFormException;
import com.solrerix.rest.views.ModuleView;
import com.solrerix.rest.views.ModuleViewProvider;
import com.solrerix.rest.views.ViewColumnDetail;
import com.solrerix.rest.views.ViewColumnDetailProvider;
import com.solrerix.tablet2.caches.BusinessObjectCache;
import com.solrerix.tablet2.caches.BusinessObjectReference;
import com.solrerix.tablet2.gis.AddressAndCategory;
import com.solrerix.tablet2.gis.AddressSearchResult;
import com.solrerix.tablet2.gis.BaseMap;
import com.solrerix.tablet2.gis.Bookmark;
import com.solrerix.tablet2.gis.SolrerixEnvelope;
import com.solrerix.tablet2.gis.MapInfo;
import com.solrerix.tablet2.gis.MapServiceDetailLayer;
import com.solrerix.tablet2.gis.MapSetup;
import com.solrerix.tablet2.gis.MapSetupService;
import com.solrerix.tablet2.gis.WorkOrder;
import com.solrerix.tablet2.gis.XYAndCategory;
import com.solrerix.tablet2.gis.providers.BaseMapProvider;
import com.solrerix.tablet2.gis.providers.FeatureServerProvider;
import com.solrerix.tablet2.gis.providers.MapServiceDetailLayerProvider;
import com.solrerix.tablet2.gis.providers.MapSetupProvider;
import com.solrerix.tablet2.gis.providers.MapSetupServiceProvider;
import com.solrerix.tablet2.gis.providers.RequestProvider;
import com.solrerix.tablet2.gis.providers.WorkOrderProvider;
import com.solrerix.tablet2.gis.repositories.BookmarkSQLRepository;
import com.solrerix.tablet2.gis.repositories.MapInfoSQLRepository;
import com.solrerix.tablet2.gis.services.GeocodingService;
import com.solrerix.tablet2.gis.services.QueryService;
import com.solrerix.tablet2.providers.SessionVariablesProvider;
import com.solrerix.tablet2.services.LoggingService;
import com.solrerix.tablet2.ui.modules.DefaultFormAndViewValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

public class MapViewModel extends AndroidViewModel {

    /**
     * Every map setup the server returns, stored by LoadMapSetupList only when the call succeeds.
     * Null until then, and null keeps getCanOpenMapFragment false and stops LoadActiveMapSetup,
     * which lists this property in awaitValuesFor.
     */
    public static final PropertyDef<ArrayList<MapSetup>> MapSetupListProperty = new PropertyDef<ArrayList<MapSetup>>("MapSetupList");

    public ArrayList<MapSetup> getMapSetupList() {
        return this.retrievePropertyValue(MapViewModel.MapSetupListProperty);
    }

    public void setMapSetupList(ArrayList<MapSetup> value) {
        this.storePropertyValue(MapViewModel.MapSetupListProperty, value);
    }


    /**
     * The setup the map is showing. Every list below from ActiveMapSetupServiceList to
     * ActiveMapBookmarkList is built from it, and several Can* getters read it directly.
     */
    public static final PropertyDef<MapSetup> ActiveMapSetupProperty = new PropertyDef<MapSetup>("ActiveMapSetup");

    public MapSetup getActiveMapSetup() {
        return this.retrievePropertyValue(MapViewModel.ActiveMapSetupProperty);
    }

    /**
     * Stores the new setup first, so the loaders scheduled below read it. It then empties the
     * authentication queue and nulls the three lists derived from the old setup, so no Can* getter
     * sees the old setup's services or layers. Each of those getters returns false for a null list
     * until the loaders rebuild it.
     */
    public void setActiveMapSetup(MapSetup value) {
        this.storePropertyValue(MapViewModel.ActiveMapSetupProperty, value);
        //clear out dependent data
        this.getLayersAwaitingAuthentication().clear();
        this.setActiveMapSetupServiceList(null);
        this.setActiveMapDetailLayerList(null);
        this.setActiveMapEditableFeatureLayers(null);
        this.LoadActiveMapSetupServices();
        this.LoadActiveMapDetailLayers();
        this.LoadActiveMapEditableFeatureLayers(); //doesn't behave like a regular property, as it depends on a webcall.
        this.LoadActiveBaseMap();
    }


    /**
     * Map state saved in local SQL for the current client and user. LoadActiveMapSetup matches its
     * MapID against setup AutoNumbers, and LoadActiveBaseMap matches its BaseMapID against base
     * map AutoNumbers.
     */
    public static final PropertyDef<MapInfo> LastMapStateProperty = new PropertyDef<MapInfo>("LastMapState");

    public MapInfo getLastMapState() {
        return this.retrievePropertyValue(MapViewModel.LastMapStateProperty);
    }

    public void setLastMapState(MapInfo value) {
        this.storePropertyValue(MapViewModel.LastMapStateProperty, value);
    }


    /**
     * True exactly when LoadLastMapState found a saved MapInfo. LoadActiveMapSetup and
     * LoadActiveBaseMap both await this property, and both branch on it before they read
     * LastMapState.
     */
    public static final PropertyDef<Boolean> HasLastMapStateProperty = new PropertyDef<Boolean>("HasLastMapState");

    public Boolean getHasLastMapState() {
        return this.retrievePropertyValue(MapViewModel.HasLastMapStateProperty);
    }

    public void setHasLastMapState(Boolean value) {
        this.storePropertyValue(MapViewModel.HasLastMapStateProperty, value);
    }


    /**
     * Base maps that passed IsValid, with the entry from BaseMap.GetNoBaseMap at index 0. Null
     * until LoadBaseMapList succeeds, which keeps getCanOpenMapFragment false and holds back
     * LoadActiveBaseMap.
     */
    public static final PropertyDef<ArrayList<BaseMap>> BaseMapListProperty = new PropertyDef<ArrayList<BaseMap>>("BaseMapList");

    public ArrayList<BaseMap> getBaseMapList() {
        return this.retrievePropertyValue(MapViewModel.BaseMapListProperty);
    }

    public void setBaseMapList(ArrayList<BaseMap> value) {
        this.storePropertyValue(MapViewModel.BaseMapListProperty, value);
    }


    /**
     * Version details fetched from the REST version provider. GetWorkOrderAssetChildren passes
     * this value to the show-in-map provider and reads SupportsInlineMapEditing from it to decide
     * whether to show a failure message.
     */
    public static final PropertyDef<VersionInfo> VersionInfoProperty = new PropertyDef<VersionInfo>("VersionInfo");

    public VersionInfo getVersionInfo() {
        return this.retrievePropertyValue(MapViewModel.VersionInfoProperty);
    }

    public void setVersionInfo(VersionInfo value) {
        this.storePropertyValue(MapViewModel.VersionInfoProperty, value);
    }


    /**
     * Credentials passed to QueryService for identify, nearest-asset and show-in-map queries.
     * Whatever value is stored here when a query's Get runs is the value that query uses.
     */
    public static final PropertyDef<UserCredentials> UserCredentialsProperty = new PropertyDef<UserCredentials>("UserCredentials");

    public UserCredentials getUserCredentials() {
        return this.retrievePropertyValue(MapViewModel.UserCredentialsProperty);
    }

    public void setUserCredentials(UserCredentials value) {
        this.storePropertyValue(MapViewModel.UserCredentialsProperty, value);
    }


    /**
     * Services of the active setup, built by LoadActiveMapSetupServices: the synthetic redlining
     * entries first, then the setup's own MapServiceList. Null while a new setup is loading.
     */
    public static final PropertyDef<ArrayList<MapSetupService>> ActiveMapSetupServiceListProperty = new PropertyDef<ArrayList<MapSetupService>>("ActiveMapSetupServiceList");

    public ArrayList<MapSetupService> getActiveMapSetupServiceList() {
        return this.retrievePropertyValue(MapViewModel.ActiveMapSetupServiceListProperty);
    }

    public void setActiveMapSetupServiceList(ArrayList<MapSetupService> value) {
        this.storePropertyValue(MapViewModel.ActiveMapSetupServiceListProperty, value);
    }

    /**
     * The services whose editing feature service reported at least one layer with editor rights,
     * deduplicated by AutoNumber. LoadActiveMapEditableFeatureLayers fills it after every
     * per-service check has answered; getCanEditFeatureLayers needs it to be non-empty.
     */
    public static final PropertyDef<ArrayList<MapSetupService>> ActiveMapEditableFeatureLayersProperty = new PropertyDef<ArrayList<MapSetupService>>("ActiveMapEditableFeatureLayers");

    public ArrayList<MapSetupService> getActiveMapEditableFeatureLayers() {
        return this.retrievePropertyValue(MapViewModel.ActiveMapEditableFeatureLayersProperty);
    }

    public void setActiveMapEditableFeatureLayers(ArrayList<MapSetupService> value) {
        this.storePropertyValue(MapViewModel.ActiveMapEditableFeatureLayersProperty, value);
    }


    /**
     * Detail layers of every active service in one flat list, each stamped with its parent
     * service's AutoNumber in ServiceID. Several Can* gates need only a non-null list, while
     * CanFindAsset and CanMultiSelect also need at least one entry.
     */
    public static final PropertyDef<ArrayList<MapServiceDetailLayer>> ActiveMapDetailLayerListProperty = new PropertyDef<ArrayList<MapServiceDetailLayer>>("ActiveMapDetailLayerList");

    public ArrayList<MapServiceDetailLayer> getActiveMapDetailLayerList() {
        return this.retrievePropertyValue(MapViewModel.ActiveMapDetailLayerListProperty);
    }

    public void setActiveMapDetailLayerList(ArrayList<MapServiceDetailLayer> value) {
        this.storePropertyValue(MapViewModel.ActiveMapDetailLayerListProperty, value);
    }


    /**
     * Bookmarks from the local repository for the active setup's AutoNumber. A null list keeps
     * getCanViewBookMarks false.
     */
    public static final PropertyDef<ArrayList<Bookmark>> ActiveMapBookmarkListProperty = new PropertyDef<ArrayList<Bookmark>>("ActiveMapBookmarkList");

    public ArrayList<Bookmark> getActiveMapBookmarkList() {
        return this.retrievePropertyValue(MapViewModel.ActiveMapBookmarkListProperty);
    }

    public void setActiveMapBookmarkList(ArrayList<Bookmark> value) {
        this.storePropertyValue(MapViewModel.ActiveMapBookmarkListProperty, value);
    }


    /**
     * Settings read from local SQL for the current client and user. DefaultCategory from here goes
     * into every work order or request created from XY and into reverse geocoding, and a null
     * value keeps getCanCreateWorkOrderFromXY false.
     */
    public static final PropertyDef<UserSettings> UserSettingsProperty = new PropertyDef<UserSettings>("UserSettings");

    public UserSettings getUserSettings() {
        return this.retrievePropertyValue(MapViewModel.UserSettingsProperty);
    }

    public void setUserSettings(UserSettings value) {
        this.storePropertyValue(MapViewModel.UserSettingsProperty, value);
    }


    /**
     * WKID read from the OperationalWKID system setting and parsed to an int. Null until that call
     * succeeds, which keeps getCanCreateWorkOrderFromXY false.
     */
    public static final PropertyDef<Integer> OperationalSpatialReferenceProperty = new PropertyDef<Integer>("OperationalSpatialReference");

    public Integer getOperationalSpatialReference() {
        return this.retrievePropertyValue(MapViewModel.OperationalSpatialReferenceProperty);
    }

    public void setOperationalSpatialReference(Integer value) {
        this.storePropertyValue(MapViewModel.OperationalSpatialReferenceProperty, value);
    }


    public static final PropertyDef<BaseMap> ActiveBaseMapProperty = new PropertyDef<BaseMap>("ActiveBaseMap");

    public BaseMap getActiveBaseMap() {
        return this.retrievePropertyValue(MapViewModel.ActiveBaseMapProperty);
    }

    public void setActiveBaseMap(BaseMap value) {
        this.storePropertyValue(MapViewModel.ActiveBaseMapProperty, value);
    }

    /**
     * Text entered for an address search. SearchAddress returns without starting a task when this
     * is null or empty.
     */
    public static final PropertyDef<String> SearchTextProperty = new PropertyDef<String>("SearchText");

    public String getSearchText() {
        return this.retrievePropertyValue(MapViewModel.SearchTextProperty);
    }

    public void setSearchText(String value) {
        this.storePropertyValue(MapViewModel.SearchTextProperty, value);
    }

    /**
     * Transient count that defaults to 0; getIsLoading treats any value above zero as pending
     * work.
     */
    public static final TransientPropertyDef<Integer> OutstandingExternalTaskCountProperty = new TransientPropertyDef<Integer>("OutstandingExternalTaskCount", 0);

    public Integer getOutstandingExternalTaskCount() {
        return this.retrievePropertyValue(MapViewModel.OutstandingExternalTaskCountProperty);
    }

    public void setOutstandingExternalTaskCount(Integer value) {
        this.storePropertyValue(MapViewModel.OutstandingExternalTaskCountProperty, value);
    }

    public static final PropertyDef<Boolean> IsLoadingProperty = new PropertyDef<Boolean>("IsLoading", false);

    /**
     * The properties IsLoading is tied to for binding. Task completion is not among them, which is
     * why every task start and every result handler calls raisePropertyChanged for
     * IsLoadingProperty itself.
     */
    public DependencyList getIsLoadingDependencies() {
        return new DependencyList(
                MapViewModel.LayersAwaitingAuthenticationProperty,
                MapViewModel.ActiveMapDetailLayerListProperty,
                MapViewModel.OutstandingExternalTaskCountProperty
        );
    }

    /**
     * Returns true if any source of pending work remains: a positive external count, a service
     * waiting for authentication, or a tracked task still in progress. The checks run in that
     * order and the first true one returns.
     */
    public Boolean getIsLoading() {
        if (this.getOutstandingExternalTaskCount() > 0) {
            return true;
        }
        if (this.getLayersAwaitingAuthentication().size() > 0) {
            return true;
        }
        // Reading IsLoading also prunes _asyncTasks, removing every task that is no longer in
        // progress. With three tracked tasks of which two have finished, the two are removed, one
        // remains, and the getter returns true.
        Linq.Remove(_asyncTasks, (task) -> !task.isInProgress());
        if (_asyncTasks.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Services queued for credentials. setActiveMapSetup clears it, and any entry keeps IsLoading
     * true.
     */
    public static final PropertyDef<BindingList<MapSetupService>> LayersAwaitingAuthenticationProperty = new PropertyDef<BindingList<MapSetupService>>("LayersAwaitingAuthentication", new BindingList<>());

    public BindingList<MapSetupService> getLayersAwaitingAuthentication() {
        return this.retrievePropertyValue(MapViewModel.LayersAwaitingAuthenticationProperty);
    }


    /**
     * Street-name field for the locator, read from the StreetNameFieldInLocator system setting.
     * Null until loaded, which disables address search and work orders from addresses;
     * GetGeoLocatorFromAddressData waits for it and adds it to its out-field list.
     */
    public static final PropertyDef<String> StreetNameFieldInLocatorProperty = new PropertyDef<String>("StreetNameFieldInLocator");

    public String getStreetNameFieldInLocator() {
        return this.retrievePropertyValue(MapViewModel.StreetNameFieldInLocatorProperty);
    }

    public void setStreetNameFieldInLocator(String value) {
        this.storePropertyValue(MapViewModel.StreetNameFieldInLocatorProperty, value);
    }

    /**
     * The first geocode match from SearchAddress, wrapped in an AddressSearchResult. Stored only
     * when the locator returns at least one candidate.
     */
    public static final PropertyDef<AddressSearchResult> StreetSearchResultProperty = new PropertyDef<AddressSearchResult>("StreetSearchResult");

    public AddressSearchResult getStreetSearchResult() {
        return this.retrievePropertyValue(MapViewModel.StreetSearchResultProperty);
    }

    public void setStreetSearchResult(AddressSearchResult value) {
        this.storePropertyValue(MapViewModel.StreetSearchResultProperty, value);
    }


    public static final PropertyDef<Boolean> CanEditRedliningProperty = new PropertyDef<Boolean>("CanEditRedlining");

    public DependencyList getCanEditRedliningDependencies() {
        return new DependencyList(
                MapViewModel.ActiveMapSetupProperty,
                MapViewModel.IsOpeningAssetFormProperty);
    }

    /**
     * True only when the active setup has at least one non-empty markup feature service URL
     * (point, polyline or polygon) and no asset form is opening. A null IsOpeningAssetForm counts
     * as not opening. For example, a setup with only PolygonMarkupFeatureServiceUrl set and
     * IsOpeningAssetForm false gives true.
     */
    public Boolean getCanEditRedlining() {
        MapSetup mapSetup = this.getActiveMapSetup();
        if (mapSetup != null &&
                (!TextUtils.isEmpty(mapSetup.PointMarkupFeatureServiceUrl) ||
                        !TextUtils.isEmpty(mapSetup.PolylineMarkupFeatureServiceUrl) ||
                        !TextUtils.isEmpty(mapSetup.PolygonMarkupFeatureServiceUrl))) {
            if (getIsOpeningAssetForm() != null && getIsOpeningAssetForm()) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    public static final PropertyDef<Boolean> CanSearchAddressProperty = new PropertyDef<Boolean>("CanSearchAddress");

    public DependencyList getCanSearchAddressDependencies() {
        return new DependencyList(
                MapViewModel.StreetNameFieldInLocatorProperty,
                MapViewModel.ActiveMapSetupProperty,
                MapViewModel.UserSettingsProperty);
    }

    /**
     * Needs both the locator's street field and an active setup. Init ties SearchAddressCommand to
     * this flag, so SearchAddress only runs by command when a setup exists.
     */
    public Boolean getCanSearchAddress() {
        String streetNameFieldInLocator = this.getStreetNameFieldInLocator();
        if (streetNameFieldInLocator == null) {
            return false;
        }
        MapSetup mapSetup = this.getActiveMapSetup();
        if (mapSetup == null) {
            return false;
        }
        return true;
    }

    public static final PropertyDef<Boolean> CanGoOfflineProperty = new PropertyDef<Boolean>("CanGoOffline");

    public DependencyList getCanGoOfflineDependencies() {
        return new DependencyList(
                MapViewModel.ActiveMapSetupServiceListProperty,
                MapViewModel.IsOpeningAssetFormProperty);
    }

    /**
     * Keeps only services whose OfflineUrl is non-null and non-empty. Going offline needs at least
     * one such service and no asset form opening.
     */
    public Boolean getCanGoOffline() {
        ArrayList<MapSetupService> mapSetupServiceList = this.getActiveMapSetupServiceList();
        // The filtered result is checked for null as well as for size below, so a null service
        // list and an empty one both give false.
        mapSetupServiceList = Linq.Where(mapSetupServiceList, (x) -> x.OfflineUrl != null && !x.OfflineUrl.isEmpty());
        if (mapSetupServiceList == null || mapSetupServiceList.size() < 1) {
            return false;
        } else {
            if (getIsOpeningAssetForm() != null && getIsOpeningAssetForm()) {
                return false;
            } else {
                return true;
            }
        }
    }

    public static final PropertyDef<Boolean> CanOpenMapFragmentProperty = new PropertyDef<Boolean>("CanOpenMapFragment");

    public DependencyList getCanOpenMapFragmentDependencies() {
        return new DependencyList(
                MapViewModel.BaseMapListProperty,
                MapViewModel.MapSetupListProperty,
                MapViewModel.IsOpeningAssetFormProperty);
    }

    /**
     * Both lists must have arrived; an empty list counts as loaded, and only null blocks.
     */
    public Boolean getCanOpenMapFragment() {
        ArrayList<MapSetup> maps = this.getMapSetupList();
        if (maps == null) {
            return false;
        }
        ArrayList<BaseMap> baseMaps = this.getBaseMapList();
        if (baseMaps == null) {
            return false;
        }
        if (getIsOpeningAssetForm() != null && getIsOpeningAssetForm()) {
            return false;
        } else {
            return true;
        }
    }

    public static final PropertyDef<Boolean> CanUseLocatorProperty = new PropertyDef<Boolean>("CanUseLocator");

    public DependencyList getCanUseLocatorDependencies() {
        return new DependencyList(
                MapViewModel.ActiveMapDetailLayerListProperty,
                MapViewModel.IsOpeningAssetFormProperty);
    }

    /**
     * A non-null detail layer list is enough here, so an empty list still allows the locator as
     * long as no asset form is opening.
     */
    public Boolean getCanUseLocator() {
        ArrayList<MapServiceDetailLayer> layers = this.getActiveMapDetailLayerList();
        if (layers == null) {
            return false;
        }

        if (getIsOpeningAssetForm() != null && getIsOpeningAssetForm()) {
            return false;
        } else {
            return true;
        }
    }

    public static final PropertyDef<Boolean> CanCreateWorkOrderFromAddressProperty = new PropertyDef<Boolean>("CanCreateWorkOrderFromAddress");

    public DependencyList getCanCreateWorkOrderFromAddressDependencies() {
        return new DependencyList(
                MapViewModel.ActiveMapDetailLayerListProperty,
                MapViewModel.StreetNameFieldInLocatorProperty,
                MapViewModel.IsOpeningAssetFormProperty);
    }

    /**
     * Needs the detail layers and the street-name field. The street field is what CanSearchAddress
     * also requires, so both address features switch on together once that setting loads.
     */
    public Boolean getCanCreateWorkOrderFromAddress() {
        ArrayList<MapServiceDetailLayer> layers = this.getActiveMapDetailLayerList();
        if (layers == null) {
            return false;
        }
        if (this.getStreetNameFieldInLocator() == null) {
            return false;
        }
        if (getIsOpeningAssetForm() != null && getIsOpeningAssetForm()) {
            return false;
        } else {
            return true;
        }
    }

    public static final PropertyDef<Boolean> CanCreateWorkOrderFromXYProperty = new PropertyDef<Boolean>("CanCreateWorkOrderFromXY");

    public DependencyList getCanCreateWorkOrderFromXYDependencies() {
        return new DependencyList(
                MapViewModel.ActiveMapDetailLayerListProperty,
                MapViewModel.OperationalSpatialReferenceProperty,
                MapViewModel.UserSettingsProperty,
                MapViewModel.IsOpeningAssetFormProperty);
    }

    /**
     * All four inputs must be present because CreateWorkOrderFromXY and CreateRequestFromXY read
     * UserSettings.DefaultCategory straight away; each null check returns false before the next is
     * reached.
     */
    public Boolean getCanCreateWorkOrderFromXY() {
        ArrayList<MapServiceDetailLayer> layers = this.getActiveMapDetailLayerList();
        if (layers == null) {
            return false;
        }
        Integer operationalSpatialReference = this.getOperationalSpatialReference();
        if (operationalSpatialReference == null) {
            return false;
        }
        UserSettings userSettings = this.getUserSettings();
        if (userSettings == null) {
            return false;
        }
        if (getIsOpeningAssetForm() != null && getIsOpeningAssetForm()) {
            return false;
        } else {
            return true;
        }
    }

    public static final PropertyDef<Boolean> CanClearGraphicsProperty = new PropertyDef<Boolean>("CanClearGraphics");

    public DependencyList getCanClearGraphicsDependencies() {
        return new DependencyList(
                MapViewModel.ActiveMapDetailLayerListProperty,
                MapViewModel.IsOpeningAssetFormProperty);
    }

    /**
     * Checks the service list, not the detail layer list, so the flag turns true as soon as the
     * setup's services are built.
     */
    public Boolean getCanClearGraphics() {
        ArrayList<MapSetupService> layers = this.getActiveMapSetupServiceList();
        if (layers == null) {
            return false;
        } else if (getIsOpeningAssetForm() != null && getIsOpeningAssetForm()) {
            return false;
        } else {
            return true;
        }
    }


    public static final PropertyDef<Boolean> CanFindAssetProperty = new PropertyDef<Boolean>("CanFindAsset");

    public DependencyList getCanFindAssetDependencies() {
        return new DependencyList(
                MapViewModel.ActiveMapDetailLayerListProperty,
                MapViewModel.IsOpeningAssetFormProperty);
    }

    /**
     * Unlike CanUseLocator, an empty detail layer list blocks here, because finding an asset needs
     * at least one layer to search.
     */
    public Boolean getCanFindAsset() {
        ArrayList<MapServiceDetailLayer> layers = this.getActiveMapDetailLayerList();
        if (layers == null || layers.size() < 1) {
            return false;
        } else if (getIsOpeningAssetForm() != null && getIsOpeningAssetForm()) {
            return false;
        } else {
            return true;
        }
    }

    public static final PropertyDef<Boolean> CanMultiSelectProperty = new PropertyDef<Boolean>("CanMultiSelect");

    public DependencyList getCanMultiSelectDependencies() {
        return new DependencyList(
                MapViewModel.ActiveMapDetailLayerListProperty,
                MapViewModel.IsOpeningAssetFormProperty);
    }

    /**
     * Same rule as CanFindAsset: at least one detail layer and no asset form opening.
     */
    public Boolean getCanMultiSelect() {
        ArrayList<MapServiceDetailLayer> layers = this.getActiveMapDetailLayerList();
        if (layers == null || layers.size() < 1) {
            return false;
        } else if (getIsOpeningAssetForm() != null && getIsOpeningAssetForm()) {
            return false;
        } else {
            return true;
        }
    }

    public static final PropertyDef<Boolean> CanIdentifyProperty = new PropertyDef<Boolean>("CanIdentify");

    public DependencyList getCanIdentifyDependencies() {
        return new DependencyList(
                MapViewModel.ActiveMapDetailLayerListProperty
        );
    }

    /**
     * Does not consult IsOpeningAssetForm, so identify stays available while an asset form opens.
     * It needs the detail layers and at least one service with DisableIdentify false. Since the
     * redlining entries always have it true, a setup whose only services are markup services gives
     * false.
     */
    public Boolean getCanIdentify() {
        ArrayList<MapServiceDetailLayer> layers = this.getActiveMapDetailLayerList();
        if (layers == null) {
            return false;
        }
        // Redlining services have identify disabled, so they don't count here.
        ArrayList<MapSetupService> services = this.getActiveMapSetupServiceList();
        if (services == null) {
            return false;
        }
        MapSetupService firstIdentifiableService = Linq.FirstOrNull(services, (it) -> !it.DisableIdentify);
        if (firstIdentifiableService == null) {
            return false;
        } else {
            return true;
        }
    }

    public static final PropertyDef<Boolean> CanEditFeatureLayersProperty = new PropertyDef<Boolean>("CanEditFeatureLayers");

    public DependencyList getCanEditFeatureLayersDependencies() {
        return new DependencyList(
                MapViewModel.ActiveMapEditableFeatureLayersProperty,
                MapViewModel.IsOpeningAssetFormProperty);
    }

    /**
     * An empty list blocks as well as a null one. The list stays null until
     * LoadActiveMapEditableFeatureLayers publishes its results.
     */
    public Boolean getCanEditFeatureLayers() {
        ArrayList<MapSetupService> layers = this.getActiveMapEditableFeatureLayers();
        if (layers == null || layers.size() == 0) {
            return false;
        } else if (getIsOpeningAssetForm() != null && getIsOpeningAssetForm()) {
            return false;
        } else {
            return true;
        }
    }

    public static final PropertyDef<Boolean> CanViewBookMarksProperty = new PropertyDef<Boolean>("CanViewBookMarks");

    public DependencyList getCanViewBookMarksDependencies() {
        return new DependencyList(
                MapViewModel.ActiveMapSetupProperty,
                MapViewModel.ActiveMapBookmarkListProperty,
                MapViewModel.IsOpeningAssetFormProperty
        );
    }

    /**
     * Requires an active setup and a loaded bookmark list; an empty list still allows viewing
     * bookmarks.
     */
    public Boolean getCanViewBookMarks() {
        MapSetup activeMapSetup = this.getActiveMapSetup();
        if(activeMapSetup == null){
            return false;
        }

        ArrayList<Bookmark> bookmarks = this.getActiveMapBookmarkList();
        if(bookmarks == null){
            return false;
        }

        if(this.getIsOpeningAssetForm() != null && this.getIsOpeningAssetForm()){
            return false;
        } else {
            return true;
        }
    }

    /**
     * Null until BootStrap or the active-map load sets it to false. Every Can* getter that reads
     * it checks for null first, so null behaves like false.
     */
    public static final PropertyDef<Boolean> IsOpeningAssetFormProperty = new PropertyDef<Boolean>("IsOpeningAssetForm");

    public Boolean getIsOpeningAssetForm() {
        return this.retrievePropertyValue(MapViewModel.IsOpeningAssetFormProperty);
    }

    public void setIsOpeningAssetForm(Boolean value) {
        this.storePropertyValue(MapViewModel.IsOpeningAssetFormProperty, value);
    }


    /**
     * Created in Init; its availability follows CanSearchAddress.
     */
    public transient BindableCommand SearchAddressCommand;

    @Inject transient MapSetupProvider _mapSetupProvider;
    /**
     * Tasks tracked for IsLoading and CancelRemainingTasks. Entries are added right after each
     * task starts and removed only when getIsLoading prunes finished ones.
     */
    private transient ArrayList<FetchTask> _asyncTasks = new ArrayList<>();
    @Inject private transient BaseMapProvider _baseMapProvider;
    @Inject private transient SystemSettingProvider _systemSettingsProvider;
    @Inject private transient RESTVersionProvider _restVersionProvider;
    @Inject private transient UserSettingsSQLRepository _userSettingsSQLRepository;
    @Inject private transient MapInfoSQLRepository _mapInfoSQLRepository;
    @Inject private transient SessionVariablesProvider _sessionVariables;
    @Inject private transient MapSetupServiceProvider _mapSetupServiceProvider;
    @Inject private transient MapServiceDetailLayerProvider _mapServiceDetailLayerProvider;
    @Inject private transient ShowInMapDataProvider _showInMapDataProvider;
    @Inject private transient IUserSettingsProvider _userSettingsProvider;
    @Inject private transient BookmarkSQLRepository _bookmarkRepository;
    @Inject private transient ViewColumnDetailProvider _viewColumnDetailProvider;
    @Inject private transient ModuleViewProvider _moduleViewProvider;
    @Inject private transient RequestProvider _requestProvider;
    @Inject private transient WorkOrderProvider _workOrderProvider;
    @Inject protected transient ModuleProvider _moduleProvider;
    @Inject private transient BusinessObjectCache _businessObjectCache;
    @Inject transient FeatureServerProvider _featuerServerProvider;
    @Inject transient LoggingService _logging;
    @Inject transient FeedbackService _feedback;
    @Inject private transient DefaultFormAndViewValidator _defaultFormAndViewValidator;
    @Inject private transient ModuleBusinessObjectProvider _businessObjectProvider;


    /**
     * Returning false leaves the base class's token checking switched on for this view model.
     */
    @Override
    protected boolean disableTokenChecking() {
        return false;
    }

    /**
     * Replaces _asyncTasks with a fresh empty list, so tasks started before Init are no longer
     * tracked by IsLoading or cancelled by CancelRemainingTasks. It binds SearchAddressCommand to
     * CanSearchAddress and reads the full-logging setting once for the current user and client;
     * later changes to that setting take effect only on the next Init.
     */
    @Override
    protected void Init() {
        super.Init();
        _asyncTasks = new ArrayList<FetchTask>();
        this.SearchAddressCommand = new BindableCommand(() -> this.SearchAddress(), this, CanSearchAddressProperty);

        _fullLoggingIsEnabled = _userSettingsProvider.getEnableFullLogging(_sessionVariables.getCurrentUser(), _sessionVariables.getCurrentClientID());
    }

    /**
     * Uses the setup's DefaultMapExtent when a setup exists and its extent is non-null and not
     * empty, otherwise the map's maximum extent. GetExtentSpatialReference makes the same choice,
     * so the two describe one extent in one reference.
     */
    final Envelope GetMapExtent() {
        Envelope wanted;

        MapSetup mapSetup = this.getActiveMapSetup();
        SolrerixEnvelope extent = mapSetup != null ? mapSetup.DefaultMapExtent : null;
        if (mapSetup != null && extent != null && !extent.IsEmpty()) {
            SpatialReference s = SpatialReference.create(mapSetup.DefaultMapExtent.wkid);
            wanted = mapSetup.DefaultMapExtent.getEnvelope();
        } else {
            SpatialReference s = getMap().getSpatialReference();
            wanted = getMap().getMaxExtent();
        }

        return wanted;
    }

    /**
     * Returns the reference built from DefaultMapExtent.wkid under the same conditions as
     * GetMapExtent, otherwise the map's own spatial reference.
     */
    final SpatialReference GetExtentSpatialReference() {
        MapSetup mapSetup = this.getActiveMapSetup();
        SolrerixEnvelope extent = mapSetup != null ? mapSetup.DefaultMapExtent : null;
        SpatialReference wanted;

        if (mapSetup != null && extent != null && !extent.IsEmpty()) {
            wanted = SpatialReference.create(mapSetup.DefaultMapExtent.wkid);
        } else {
            wanted = getMap().getSpatialReference();
        }
        return wanted;
    }

    /**
     * Geocodes SearchText and stores the first match in StreetSearchResult. It chooses the search
     * extent and reference by the same rule as GetMapExtent, and getMap is called before the
     * empty-text check, so the map activity must be attached even for an empty search.
     */
    private void SearchAddress() {
        Envelope wanted;
        SpatialReference wantedReference;

        MapSetup mapSetup = this.getActiveMapSetup();
        SolrerixEnvelope extent = mapSetup != null ? mapSetup.DefaultMapExtent : null;
        if (mapSetup != null && extent != null && !extent.IsEmpty()) {
            wantedReference = SpatialReference.create(mapSetup.DefaultMapExtent.wkid);
            wanted = mapSetup.DefaultMapExtent.getEnvelope();
        } else {
            wantedReference = getMap().getSpatialReference();
            wanted = getMap().getMaxExtent();
        }

        // Final copies so the anonymous task below can capture them.
        final Envelope maxExtent = wanted;
        final SpatialReference spatialReference = wantedReference;

        String searchText = getSearchText();

        if (TextUtils.isEmpty(searchText)) {
            return;
        }


        // Read without a null check; SearchAddressCommand only runs when CanSearchAddress is true,
        // and that requires an active setup.
        final String geocodingURL = getActiveMapSetup().GeocodingServiceUrlOrDefault;

        // The verbose log line is written only when full logging was enabled at Init.
        if (_fullLoggingIsEnabled) {
            this._logging.Log("Map", "Search", "Starting GeoCoding Attempt.", "Geocoding attempt for : " + geocodingURL + ", MaxExtent: " + maxExtent + ", spatialReference: " + spatialReference + ", SearchText: " + searchText);
        }

        // Get runs off the UI thread and builds the locator request; resultReceived stores at most
        // one match or tells the user nothing was found.
        FetchTask<List<LocatorGeocodeResult>> task = new FetchTask<List<LocatorGeocodeResult>>(getActivity()) {
            @Override
            protected List<LocatorGeocodeResult> Get() throws Exception {

                // Specify the names of your fields; these will vary depending on the locator service.
                List<String> matchListNames = new ArrayList<String>();
                // A fixed field list; this search always asks for "StreetName", whereas
                // GetGeoLocatorFromAddressData uses the configured street-name field.
                matchListNames.add("Match_addr");
                matchListNames.add("Building");
                matchListNames.add("PreDir");
                matchListNames.add("StreetName");
                matchListNames.add("SufType");
                matchListNames.add("City");
                matchListNames.add("State");
                matchListNames.add("ZIP");

                LocatorFindParameters searchParams = new LocatorFindParameters(searchText);
                searchParams.setSourceCountry("USA"); // Note: optimizes the geocoding operation for US addresses
                // Only one candidate is requested, so result.Value.get(0) below is the sole match.
                searchParams.setMaxLocations(1);
                // The search is limited to the chosen extent, and results come back in the map's
                // current spatial reference so their coordinates match the map.
                searchParams.setSearchExtent(maxExtent, spatialReference);
                searchParams.setOutSR(getMap().getSpatialReference());
                searchParams.setOutFields(matchListNames);

                Locator locator = null;

                locator = Locator.createOnlineLocator(geocodingURL);


                return locator.find(searchParams);
            }

            @Override
            protected void resultReceived(FetchTaskResult<List<LocatorGeocodeResult>> result) {
                // Raised before any branch, so every exit path refreshes IsLoading.
                raisePropertyChanged(MapViewModel.IsLoadingProperty);
                if (result.Error != null) {
                    _feedback.InformUser("A problem occurred while attempting to find the address. See log for details.");
                    _logging.Log("Map", "Locating Address...", result.Error);
                    return;
                }

                // A null or empty result list is treated the same: the user is told nothing was
                // found and StreetSearchResult keeps its old value.
                if (result.Value == null || result.Value.isEmpty()) {
                    _feedback.InformUser("No addresses were found.");
                } else {
                    setStreetSearchResult(new AddressSearchResult(result.Value.get(0)));
                }
            }
        };

        // Started first and tracked afterwards; the IsLoading raise below makes bindings notice
        // the new task.
        task.executeInParallel();
        _asyncTasks.add(task);

        raisePropertyChanged(MapViewModel.IsLoadingProperty);
    }

    /**
     * Starts every load for the screen. LoadLastMapState and LoadUserSettings set their properties
     * before returning, while the remote loads finish in any order. LoadActiveMapSetup,
     * LoadActiveMapEditableFeatureLayers and LoadActiveMapBookmarks only register waits through
     * awaitValuesFor. IsOpeningAssetForm is set to false last so every Can* gate has a non-null
     * value.
     */
    public void BootStrap() {
        LoadLastMapState();
        LoadVersionInformation();
        LoadUserSettings();
        LoadOperationalSpatialReference();
        LoadStreetNameFieldInLocator();
        LoadMapSetupList();

        LoadActiveMapSetup();
        LoadBaseMapList();
        LoadActiveMapEditableFeatureLayers();
        LoadActiveMapBookmarks();
        setIsOpeningAssetForm(false);
    }

    /**
     * HasLastMapState is stored before LastMapState; both come from the same local read, and
     * HasLastMapState is false exactly when no saved MapInfo exists.
     */
    private void LoadLastMapState() {
        MapInfo lastMapInfo = this._mapInfoSQLRepository.GetFirstForClientAndUser();
        this.setHasLastMapState(lastMapInfo != null);
        this.setLastMapState(lastMapInfo);
    }

    /**
     * Loads server version info in the background. On failure the user is told and VersionInfo
     * stays unset.
     */
    private void LoadVersionInformation() {
        RESTTask<VersionInfo> task = new RESTTask<VersionInfo>(getActivity()) {
            @Override
            protected RESTCallResult<VersionInfo> Get() throws Exception {
                return _restVersionProvider.Get();
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<VersionInfo>> result) {
                MapViewModel.this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
                // The || short-circuits, so result.Value is only read when no exception was
                // raised; the log entry is written only for an exception, while an unsuccessful
                // response just shows the message.
                if (result.Error != null || !result.Value.isSuccess()) {
                    if (result.Error != null) {
                        _logging.Log("Header", "Description", result.Error);
                    }
                    _feedback.InformUser("There was a problem loading version information. See the log for more information.");
                    return;
                }

                setVersionInfo(result.Value.Content);
            }
        };

        task.executeInParallel();
        _asyncTasks.add(task);
        this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
    }

    private void LoadUserSettings() {
        this.setUserSettings(_userSettingsSQLRepository.GetFirstForClientAndUser());
    }

    /**
     * Reads the OperationalWKID system setting. The content is expected to be decimal digits,
     * which Integer.parseInt turns into the stored WKID; for example "4326" becomes 4326.
     */
    private void LoadOperationalSpatialReference() {
        RESTTask<String> task = new RESTTask<String>(getActivity()) {
            @Override
            protected RESTCallResult<String> Get() throws Exception {
                return _systemSettingsProvider.GetSettingByName("OperationalWKID");
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<String>> result) {
                MapViewModel.this.raisePropertyChanged(MapViewModel.IsLoadingProperty);

                if (result.Error != null || !result.Value.isSuccess()) {
                    if (result.Error != null) {
                        _logging.Log("Header", "Description", result.Error);
                    }
                    _feedback.InformUser("There was a problem getting operational spatial reference. See the log for more information.");
                    return;
                }
                setOperationalSpatialReference(Integer.parseInt(result.Value.Content));
            }
        };

        task.executeInParallel();
        _asyncTasks.add(task);
        this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
    }

    /**
     * Uses a raw FetchTask rather than RESTTask, so the error case and the unsuccessful-response
     * case are handled separately. The server's CustomError.Description is shown when present, and
     * on success the content is converted with toString before it is stored.
     */
    private void LoadStreetNameFieldInLocator() {
        FetchTask<RESTCallResult> task = new FetchTask<RESTCallResult>(getActivity()) {
            @Override
            protected RESTCallResult Get() throws Exception {
                return _systemSettingsProvider.GetSettingByName("StreetNameFieldInLocator");
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult> result) {
                MapViewModel.this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
                if (result.Error != null) {
                    _feedback.InformUser("A problem occurred while attempting to get settings. See log for details.");
                    _logging.Log("Map", "Locating Address...", result.Error);
                    return;
                }

                if (!result.Value.isSuccess()) {
                    if (result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty()) {
                        _feedback.InformUser(result.Value.CustomError.Description);
                    } else {
                        _feedback.InformUser("A problem occurred while attempting to get settings. See log for details.");
                    }
                } else {
                    setStreetNameFieldInLocator(result.Value.Content.toString());
                }
            }
        };

        task.executeInParallel();
        _asyncTasks.add(task);

        this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
    }

    /**
     * Fetches every map setup. On failure the list stays null, which keeps the map fragment closed
     * and leaves LoadActiveMapSetup waiting.
     */
    private void LoadMapSetupList() {
        RESTTask<ArrayList<MapSetup>> task = new RESTTask<ArrayList<MapSetup>>(getActivity()) {
            @Override
            protected RESTCallResult<ArrayList<MapSetup>> Get() throws Exception {
                return _mapSetupProvider.GetAll();
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<MapSetup>>> result) {
                MapViewModel.this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
                if (result.Error != null || !result.Value.isSuccess()) {

                    if (result.Error != null) {
                        _logging.Log("Map", "Map Loading Error", result.Error);
                    }
                    _feedback.InformUser("There was a problem loading the map setup list check the log for more information.");
                    return;
                }


                MapViewModel.this.setMapSetupList(result.Value.Content);
            }
        };

        task.executeInParallel();
        _asyncTasks.add(task);

        this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
    }

    /**
     * Picks the starting setup once the setup list and HasLastMapState both have values. With a
     * saved state it looks for the setup whose AutoNumber equals the saved MapID and falls back to
     * the first setup with a notice; an empty list leaves no active setup. Without a saved state
     * it asks the server for active setups instead.
     */
    private void LoadActiveMapSetup() {
        this.awaitValuesFor(MapSetupListProperty, HasLastMapStateProperty).Then(() -> {
            //get active map
            MapInfo lastMapInfo = getLastMapState();
            if (this.getHasLastMapState()) {
                // The first setup with a matching AutoNumber wins, and the early return skips the
                // fallback below.
                for (MapSetup setup : this.getMapSetupList()) {
                    if (setup.AutoNumber == lastMapInfo.MapID) {
                        this.setActiveMapSetup(setup);
                        return;
                    }
                }
                // Reached only when no setup matched the saved MapID, for example when that map
                // was removed on the server.
                if (getMapSetupList().size() > 0) {
                    _feedback.InformUser("Couldn't find the last map. Loading new map..");
                    this.setActiveMapSetup(getMapSetupList().get(0));
                }

            } else {
                //Get All Active Maps and Set Default
                RESTTask task = new RESTTask<ArrayList<MapSetup>>(getActivity()) {
                    @Override
                    protected RESTCallResult<ArrayList<MapSetup>> Get() throws Exception {
                        return _mapSetupProvider.GetOnlyActive();
                    }

                    @Override
                    protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<MapSetup>>> result) {
                        MapViewModel.this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
                        if (result.Error != null || !result.Value.isSuccess()) {
                            if (result.Error != null) {
                                _logging.Log("Map", "Map Active Map Load Error", result.Error);
                            }
                            _feedback.InformUser("There was a problem loading the active map setup list check the log for more information.");

                            return;
                        }

                        // The first active map becomes the active setup. IsOpeningAssetForm is set
                        // to false first, so the Can* gates see a non-null value once the setup
                        // arrives.
                        if (result.Value.Content.size() >= 1) {
                            setIsOpeningAssetForm(false);
                            MapViewModel.this.setActiveMapSetup(result.Value.Content.get(0));
                        } else {
                            setIsOpeningAssetForm(false);
                        }
                    }
                };

                task.executeInParallel();
                _asyncTasks.add(task);

                this.raisePropertyChanged(MapViewModel.IsLoadingProperty);

            }
        });
    }

    /**
     * Builds the service list for the active setup. Up to three synthetic redlining entries come
     * first, each untiled, fully opaque, excluded from identify, with fixed Order values 500, 501
     * and 502 and its own negative AutoNumber. The setup's own MapServiceList follows. For
     * example, point and polygon markup URLs plus four services give six entries: point, polygon,
     * then the four.
     */
    private void LoadActiveMapSetupServices() {
        this.awaitValuesFor(ActiveMapSetupProperty).Then(() -> {
            ArrayList<MapSetupService> list = new ArrayList<MapSetupService>();
            MapSetup activeMapSetup = this.getActiveMapSetup();
            //add in markup map services to this list
            if (!TextUtils.isEmpty(activeMapSetup.PointMarkupFeatureServiceUrl)) {
                MapSetupService pointMarkup = new MapSetupService();
                // Each redlining entry has a distinct fixed AutoNumber, so Linq.Distinct by
                // AutoNumber in the editable-layer check keeps them apart, and any detail layers
                // under them carry that value as ServiceID.
                pointMarkup.AutoNumber = -999998;
                pointMarkup.IsTiled = false;
                pointMarkup.Name = "Redlining Point";
                pointMarkup.DisableIdentify = true;
                pointMarkup.Opacity = 1.0f;
                pointMarkup.Order = 500;
                pointMarkup.Url = activeMapSetup.PointMarkupFeatureServiceUrl;
                list.add(pointMarkup);
            }
            if (!TextUtils.isEmpty(activeMapSetup.PolylineMarkupFeatureServiceUrl)) {
                MapSetupService polylineMarkup = new MapSetupService();
                polylineMarkup.AutoNumber = -999997;
                polylineMarkup.IsTiled = false;
                polylineMarkup.Name = "Redlining Polyline";
                polylineMarkup.DisableIdentify = true;
                polylineMarkup.Opacity = 1.0f;
                polylineMarkup.Order = 501;
                polylineMarkup.Url = activeMapSetup.PolylineMarkupFeatureServiceUrl;
                list.add(polylineMarkup);
            }
            if (!TextUtils.isEmpty(activeMapSetup.PolygonMarkupFeatureServiceUrl)) {
                MapSetupService polygonMarkup = new MapSetupService();
                polygonMarkup.AutoNumber = -999996;
                polygonMarkup.IsTiled = false;
                polygonMarkup.Name = "Redlining Polygon";
                polygonMarkup.DisableIdentify = true;
                polygonMarkup.Opacity = 1.0f;
                polygonMarkup.Order = 502;
                polygonMarkup.Url = activeMapSetup.PolygonMarkupFeatureServiceUrl;
                list.add(polygonMarkup);
            }

            // The setup's services are appended after the markup entries, keeping their own order.
            list.addAll(activeMapSetup.MapServiceList);
            this.setActiveMapSetupServiceList(list);
        });
    }

    /**
     * Flattens the detail layers of every active service into one list once the service list
     * exists. ServiceID is written on the layer objects themselves, so the same stamped objects
     * are also seen through getDetailLayersForService.
     */
    private void LoadActiveMapDetailLayers() {
        this.awaitValuesFor(ActiveMapSetupServiceListProperty).Then(() -> {
            ArrayList<MapServiceDetailLayer> layers = new ArrayList<MapServiceDetailLayer>();
            ArrayList<MapSetupService> mapSetupServices = this.getActiveMapSetupServiceList();
            for (MapSetupService mapSetupService : mapSetupServices) {
                // Services with a null layer list contribute nothing and do not stop the loop.
                if (mapSetupService.MapServiceLayerList != null) {
                    for (MapServiceDetailLayer layer : mapSetupService.MapServiceLayerList) {
                        layer.ServiceID = mapSetupService.AutoNumber;
                        layers.add(layer);
                    }
                }
            }
            this.setActiveMapDetailLayerList(layers);
        });
    }

    /**
     * Loads base maps, keeps only those passing IsValid, and inserts the "no base map" entry at
     * index 0 so it is always offered first. On failure BaseMapList stays null and
     * LoadActiveBaseMap keeps waiting.
     */
    private void LoadBaseMapList() {
        RESTTask<ArrayList<BaseMap>> task = new RESTTask<ArrayList<BaseMap>>(getActivity()) {
            @Override
            protected RESTCallResult<ArrayList<BaseMap>> Get() throws Exception {
                return _baseMapProvider.GetAll();
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<BaseMap>>> result) {
                MapViewModel.this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
                if (result.Error != null || !result.Value.isSuccess()) {
                    if (result.Error != null) {
                        _logging.Log("Map", "Map Loading Error", result.Error);
                    }
                    _feedback.InformUser("There was a problem loading the base maps check the log for more information.");
                    return;
                }


                ArrayList<BaseMap> list = Linq.Where(result.Value.Content, (BaseMap x) -> x.IsValid());
                list.add(0, BaseMap.GetNoBaseMap());
                setBaseMapList(list);
            }
        };

        task.executeInParallel();
        _asyncTasks.add(task);

        this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
    }

    /**
     * Chooses the base map once the list, the active setup and HasLastMapState all have values.
     * The saved base map is restored only if none is active yet; otherwise the setup's
     * DefaultBaseMapName is matched by exact, case-sensitive name, and "no base map" is the last
     * resort. For example, after switching to a setup whose default "Streets" is in the list,
     * Streets replaces the current base map; if it is absent, no base map is shown.
     */
    private void LoadActiveBaseMap() {
        this.awaitValuesFor(BaseMapListProperty, ActiveMapSetupProperty, HasLastMapStateProperty).Then(() -> {
            MapSetup activeMap = getActiveMapSetup();
            ArrayList<BaseMap> list = getBaseMapList();
            // True only on the first choice in a session; later setup switches skip the saved base
            // map.
            boolean newMap = getActiveBaseMap() == null;

            MapInfo lastMapInfo = getLastMapState();
            //If the user had a base map from last session, restore that
            if (newMap && getHasLastMapState()) {
                // Matches by AutoNumber against the saved BaseMapID; if none matches, control
                // falls through to the default-name search.
                for (BaseMap baseMap : list) {
                    if (baseMap.AutoNumber == lastMapInfo.BaseMapID) {
                        setActiveBaseMap(baseMap);
                        return;
                    }
                }
            }


            //use this map's default base map
            for (BaseMap baseMap : list) {
                if (baseMap.Name.equals(activeMap.DefaultBaseMapName)) {
                    setActiveBaseMap(baseMap);
                    return;
                }
            }
            setActiveBaseMap(BaseMap.GetNoBaseMap());
        });
    }

    /**
     * Probes each service's editing feature service and publishes the ones that report an editor
     * layer. A shared counter starts at the number of services and drops once per service: at once
     * for services without an editing URL, and in the result handler for the others. The handler
     * that brings the counter to zero publishes the list. For example, with A (no URL), B and C: A
     * takes it to 2, B answers editable (1), and C answers not editable (0), which publishes [B].
     */
    private void LoadActiveMapEditableFeatureLayers() {
        this.awaitValuesFor(ActiveMapSetupServiceListProperty).Then(() -> {
            ArrayList<MapSetupService> viableServices = new ArrayList<>();
            // A one-element array, because lambdas and anonymous classes can only capture
            // effectively final locals but must decrement one shared count.
            int[] count = new int[]{this.getActiveMapSetupServiceList().size()};

            for (MapSetupService mss : this.getActiveMapSetupServiceList()) {
                // Holds only this service's task, added after it starts; then uses it to cancel
                // that task once an editable layer is found.
                ArrayList<FetchTask> tasks = new ArrayList<FetchTask>();
                // Records a service with an editor layer and publishes the deduplicated list if it
                // was the last service to answer. The counter has already been decremented by the
                // caller, so a zero here means every service has answered.
                IAction then = () -> {
                    // We've found something.
                    // No need to keep waiting.
                    for (FetchTask task : tasks) {
                        task.cancel(true);
                    }
                    viableServices.add(mss);
                    if (count[0] == 0) {
                        this.setActiveMapEditableFeatureLayers(Linq.Distinct(viableServices, x -> x.AutoNumber));
                    }
                };

                if (!TextUtils.isEmpty(mss.UrlForFeatureServiceForEditing)) {
                    RESTTask task = new RESTTask<ArrayList<MapServiceDetailLayerWithEditFunctionality>>(getActivity()) {
                        @Override
                        protected RESTCallResult<ArrayList<MapServiceDetailLayerWithEditFunctionality>> Get() throws Exception {
                            // Builds a new provider for each probe from the session's server URL
                            // instead of using the injected _mapServiceDetailLayerProvider.
                            // Authentication-required events are switched off and version info is
                            // cleared on this instance only.
                            MapServiceDetailLayerProvider provider = new MapServiceDetailLayerProvider(_sessionVariables.getServerUrl(), MapViewModel.this._moduleProvider);
                            provider.setShouldThrowAuthenticationRequiredEvent(false);
                            provider.setVersionInfo(null);
                            return provider.GetFor(mss.UrlForFeatureServiceForEditing);
                        }

                        @Override
                        protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<MapServiceDetailLayerWithEditFunctionality>>> result) {
                            // Decremented before any branch, so each service with an editing URL
                            // is counted exactly once whatever its outcome.
                            count[0]--;
                            if (result.Error != null || !result.Value.isSuccess()) {
                                // If we've failed and this was the last service to check, finish up.
                                if (count[0] == 0) {
                                    MapViewModel.this.setActiveMapEditableFeatureLayers(Linq.Distinct(viableServices, x -> x.AutoNumber));
                                }
                                return;
                            }

                            ArrayList<MapServiceDetailLayerWithEditFunctionality> returnedLayersToEdit = result.Value.Content;
                            // Only layers whose getIsEditor is true count; a service that returns
                            // layers but none with editor rights is not added.
                            ArrayList<MapServiceDetailLayerWithEditFunctionality> returnedPotentialEditableLayers = Linq.Where(returnedLayersToEdit, x -> x.getIsEditor());

                            if (returnedPotentialEditableLayers != null && returnedPotentialEditableLayers.size() != 0) {
                                // Found an editable layer.
                                then.Do();
                            } else if (count[0] == 0) {
                                // Nothing editable here && out of things to look through.
                                MapViewModel.this.setActiveMapEditableFeatureLayers(Linq.Distinct(viableServices, x -> x.AutoNumber));
                            }
                        }
                    };
                    // Not added to _asyncTasks, so IsLoading does not reflect these probes and
                    // CancelRemainingTasks does not stop them.
                    task.executeInParallel();
                    tasks.add(task);
                } else {
                    // Services with no editing URL are counted as answered without a request.
                    count[0]--;
                }
            }
        });
    }

    /**
     * Returns the service's own list, the same layer objects gathered into
     * ActiveMapDetailLayerList; null for services that have no layers.
     */
    public ArrayList<MapServiceDetailLayer> getDetailLayersForService(MapSetupService service) {
        return service.MapServiceLayerList;
    }

    /**
     * Casts the current activity to MapActivity, so any method that reaches the map needs this
     * view model to be attached to that activity.
     */
    private MapView getMap() {
        return ((MapActivity) getActivity()).map;
    }

    /**
     * Reads bookmarks for the active setup's AutoNumber from the local repository. Because it
     * awaits ActiveMapSetup, a call made before any setup exists runs once one is stored.
     */
    public void LoadActiveMapBookmarks() {
        this.awaitValuesFor(ActiveMapSetupProperty).Then(() -> {
            this.setActiveMapBookmarkList(this._bookmarkRepository.GetByMapID(getActiveMapSetup().AutoNumber));
        });
    }

    /**
     * Cancels every tracked task with interruption allowed, but leaves them in the list for
     * getIsLoading to prune. Tasks that were never added, such as GetWorkOrder, the cache writes
     * and the editable-layer probes, are not affected.
     */
    public void CancelRemainingTasks() {
        for (FetchTask task : _asyncTasks) {
            task.cancel(true);
        }
    }

    /**
     * Fetches the view's column details and then hands off to
     * GetModuleFromModuleIdAndWriteToCache, which writes the cache entry. It runs on the passed
     * Context rather than the activity and is not tracked, so IsLoading ignores it; either failure
     * stops the chain with a message.
     */
    public void AddBusinessObjectToCache(final Context context, final ModuleBusinessObject businessObject, final int moduleId, final ModuleView view) {
        FetchTask<RESTCallResult<ArrayList<ViewColumnDetail>>> getRecentlyAddedColumnDetails = new FetchTask<RESTCallResult<ArrayList<ViewColumnDetail>>>(context) {
            @Override
            protected RESTCallResult<ArrayList<ViewColumnDetail>> Get() throws Exception {
                return _viewColumnDetailProvider.GetFor(view.ColumnsUrl);
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<ViewColumnDetail>>> result) {
                if (result.Error != null) {
                    _feedback.InformUser("A problem occurred while attempting to fetch the records columns. See log for details.");
                    _logging.Log("Module View", "Fetching Columns", result.Error);
                    return;
                }

                if (!result.Value.isSuccess()) {
                    _feedback.InformUser("A problem occurred while attempting to fetch columns. See log for details.");
                    return;
                }

                GetModuleFromModuleIdAndWriteToCache(context, moduleId, result.Value.Content, businessObject);
            }
        };

        getRecentlyAddedColumnDetails.executeInParallel();
    }

    /**
     * Fetches the module by ID, builds a BusinessObjectReference with the recents-list display
     * details from the earlier columns, and writes it to the business object cache.
     */
    private void GetModuleFromModuleIdAndWriteToCache(final Context context, final int moduleId, final ArrayList<ViewColumnDetail> columnDetails, final ModuleBusinessObject businessObject) {
        RESTTask<com.solrerix.rest.core.Module> getModule = new RESTTask<com.solrerix.rest.core.Module>(context) {

            @Override
            protected RESTCallResult<com.solrerix.rest.core.Module> Get() throws Exception {
                return _moduleProvider.GetModuleBy(moduleId);
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<com.solrerix.rest.core.Module>> result) {
                if (result.Error != null) {
                    // A module missing from the list closes the current activity after the
                    // message; other errors only inform the user and log.
                    if (result.Error instanceof ModuleProvider.ModuleNotInListException) {
                        _feedback.InformUser("A problem occurred while attempting to fetch offline module. This could be because this module is not yet available on mobile. Additional details logged.");
                        getActivity().finish();
                    } else {
                        _feedback.InformUser("There was an error fetching your view module. See log for details.");
                        _logging.Log("Module View", "Fetching Module", result.Error);
                    }

                    return;
                }

                if (!result.Value.isSuccess()) {
                    _feedback.InformUser("There was an error fetching your view module. See log for details.");
                    return;
                }
                com.solrerix.rest.core.Module module = result.Value.Content;
                BusinessObjectReference businessObjectReference = new BusinessObjectReference(businessObject, module);
                businessObjectReference.PopulateDisplayInformationForRecentsList(columnDetails, businessObject, module);
                _businessObjectCache.WriteCache(context, businessObjectReference);
            }
        };
        getModule.executeInParallel();
    }

    /**
     * Creates a work order at the given coordinates after checking in the background that the
     * module has a default form. DefaultCategory is read on the calling thread when the method is
     * called, not when the task runs. onSuccess runs only when the response carries a DataUrl.
     */
    public void CreateWorkOrderFromXY(double x, double y, IActionT<CommandResponse> onSuccess) {
        final XYAndCategory xyAndCategory = new XYAndCategory(x, y, getUserSettings().DefaultCategory);

        FetchTask<RESTCallResult<CommandResponse>> task = new FetchTask<RESTCallResult<CommandResponse>>(getActivity()) {
            @Override
            protected RESTCallResult<CommandResponse> Get() throws Exception {
                // 48 is the work order module
                if (!_defaultFormAndViewValidator.HasDefaultForm(48, false)) {
                    // Thrown inside Get, so it reaches resultReceived as result.Error and is told
                    // apart by its type.
                    throw new NoDefaultFormException();
                }
                return _workOrderProvider.CreateWorkOrderForXY(xyAndCategory);
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<CommandResponse>> result) {
                MapViewModel.this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
                if (result.Error != null) {
                    if (result.Error instanceof NoDefaultFormException) {
                        _feedback.InformUser("No default form found for work orders.");
                    } else if (result.Value != null && result.Value.statusCode == 403) {
                        _feedback.InformUser(result.Value.CustomError.Description);
                    } else {
                        _feedback.InformUser("A problem occurred while attempting to create work order. See log for details.");
                    }
                    _logging.Log("Map", "Create Work Order", result.Error);
                    return;
                }

                if (!result.Value.isSuccess()) {
                    if (result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty()) {
                        _feedback.InformUser(result.Value.CustomError.Description);
                    } else {
                        _feedback.InformUser("A problem occurred while attempting to create work order.");
                    }
                    return;
                }

                // A successful response without a DataUrl has nothing to open, so the user is told
                // and onSuccess is skipped.
                if (result.Value.Content.DataUrl != null) {
                    onSuccess.Do(result.Value.Content);
                } else {
                    _feedback.InformUser("Unable to navigate to this data.");
                    return;
                }
            }
        };

        task.executeInParallel();
        _asyncTasks.add(task);

        this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
    }

    /**
     * Same flow as CreateWorkOrderFromXY, but the caller supplies the address and category.
     */
    public void CreateWorkOrderFromAddress(final AddressAndCategory addressAndCategory, IActionT<CommandResponse> onSuccess) {
        FetchTask<RESTCallResult<CommandResponse>> task = new FetchTask<RESTCallResult<CommandResponse>>(getActivity()) {
            @Override
            protected RESTCallResult<CommandResponse> Get() throws Exception {
                if (!_defaultFormAndViewValidator.HasDefaultForm(48, false)) {
                    throw new NoDefaultFormException();
                }
                return _workOrderProvider.CreateWorkOrderForAddress(addressAndCategory);
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<CommandResponse>> result) {
                MapViewModel.this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
                if (result.Error != null) {
                    if (result.Error instanceof NoDefaultFormException) {
                        _feedback.InformUser("No default form found for work orders.");
                    } else if (result.Value != null && result.Value.statusCode == 403) {
                        _feedback.InformUser(result.Value.CustomError.Description);
                    } else {
                        _feedback.InformUser("A problem occurred while attempting to create work order. See log for details.");
                    }
                    _logging.Log("Map", "Create Work Order", result.Error);
                    return;
                }

                if (!result.Value.isSuccess()) {
                    if (result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty())
                        _feedback.InformUser(result.Value.CustomError.Description);
                    else
                        _feedback.InformUser("A problem occurred while attempting to create work order. See log for details.");
                    return;
                }
                if (result.Value.Content.DataUrl != null) {
                    onSuccess.Do(result.Value.Content);
                } else {
                    _feedback.InformUser("Unable to navigate to this data.");
                    return;
                }
            }
        };

        task.executeInParallel();
        _asyncTasks.add(task);

        this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
    }

    /**
     * Same flow as CreateWorkOrderFromXY, but checks the request module's default form and creates
     * through the request provider.
     */
    public void CreateRequestFromXY(double x, double y, IActionT<CommandResponse> onSuccess) {
        final XYAndCategory xyAndCategory = new XYAndCategory(x, y, getUserSettings().DefaultCategory);

        FetchTask<RESTCallResult<CommandResponse>> task = new FetchTask<RESTCallResult<CommandResponse>>(getActivity()) {
            @Override
            protected RESTCallResult<CommandResponse> Get() throws Exception {
                // 50 is the request module
                if (!_defaultFormAndViewValidator.HasDefaultForm(50, false)) {
                    throw new NoDefaultFormException();
                }
                return _requestProvider.CreateRequestForXY(xyAndCategory);
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<CommandResponse>> result) {
                MapViewModel.this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
                if (result.Error != null) {
                    if (result.Error instanceof NoDefaultFormException) {
                        _feedback.InformUser("No default form found for requests.");
                    } else if (result.Value != null && result.Value.statusCode == 403) {
                        _feedback.InformUser(result.Value.CustomError.Description);
                    } else {
                        _feedback.InformUser("A problem occurred while attempting to create request. See log for details.");
                    }
                    _logging.Log("Map", "Create Request", result.Error);
                    return;
                }

                if (!result.Value.isSuccess()) {
                    if (result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty()) {
                        _feedback.InformUser(result.Value.CustomError.Description);
                    } else {
                        _feedback.InformUser("A problem occurred while attempting to create request. See log for details.");
                    }

                    return;
                }


                if (result.Value.Content.DataUrl != null) {
                    onSuccess.Do(result.Value.Content);
                } else {
                    _feedback.InformUser("Unable to navigate to this data.");
                    return;
                }
            }
        };

        task.executeInParallel();
        _asyncTasks.add(task);

        this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
    }

    /**
     * Same flow as CreateRequestFromXY, but the caller supplies the address and category.
     */
    public void CreateRequestFromAddress(final AddressAndCategory addressAndCategory, IActionT<CommandResponse> onSuccess) {
        FetchTask<RESTCallResult<CommandResponse>> task = new FetchTask<RESTCallResult<CommandResponse>>(getActivity()) {
            @Override
            protected RESTCallResult<CommandResponse> Get() throws Exception {
                if (!_defaultFormAndViewValidator.HasDefaultForm(50, false)) {
                    throw new NoDefaultFormException();
                }
                return _requestProvider.CreateRequestForAddress(addressAndCategory);
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<CommandResponse>> result) {
                MapViewModel.this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
                if (result.Error != null) {
                    if (result.Error instanceof NoDefaultFormException) {
                        _feedback.InformUser("No default form found for requests.");
                    } else if (result.Value != null && result.Value.statusCode == 403) {
                        _feedback.InformUser(result.Value.CustomError.Description);
                    } else {
                        _feedback.InformUser("A problem occurred while attempting to create request. See log for details.");
                    }
                    _logging.Log("Map", "Create Request", result.Error);
                    return;
                }

                if (!result.Value.isSuccess()) {
                    if (result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty()) {
                        _feedback.InformUser(result.Value.CustomError.Description);
                    } else {
                        _feedback.InformUser("A problem occurred while attempting to create request. See log for details.");
                    }
                    return;
                }


                if (result.Value.Content.DataUrl != null) {
                    onSuccess.Do(result.Value.Content);
                } else {
                    _feedback.InformUser("Unable to navigate to this data.");
                    return;
                }
            }
        };

        task.executeInParallel();
        _asyncTasks.add(task);

        this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
    }

    /**
     * Fetches the view for a module. Unlike the create methods there is no default-form check;
     * onSuccess runs only when the view has a DataUrl.
     */
    public void GetViewFromModuleID(int moduleID, IActionT<ModuleView> onSuccess) {
        FetchTask<RESTCallResult<ModuleView>> task = new FetchTask<RESTCallResult<ModuleView>>(getActivity()) {
            @Override
            protected RESTCallResult<ModuleView> Get() throws Exception {
                return _moduleViewProvider.GetViewFor(moduleID);
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<ModuleView>> result) {
                MapViewModel.this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
                if (result.Error != null) {
                    if (result.Value != null && result.Value.statusCode == 403) {
                        _feedback.InformUser(result.Value.CustomError.Description);
                    } else {
                        _feedback.InformUser("A problem occurred while attempting to open the form. See log for details.");
                    }
                    _logging.Log("Map", "Open Form", result.Error);
                    return;
                }
                if (!result.Value.isSuccess()) {
                    if (result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty()) {
                        _feedback.InformUser(result.Value.CustomError.Description);
                    } else {
                        _feedback.InformUser("A problem occurred while attempting to open the form. See log for details.");
                    }
                    return;
                }
                if (result.Value.Content.DataUrl != null) {
                    onSuccess.Do(result.Value.Content);
                } else {
                    _feedback.InformUser("Unable to navigate to this data.");
                    return;
                }
            }
        };

        task.executeInParallel();
        _asyncTasks.add(task);
        this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
    }

    /**
     * Fetches business objects from the given URL. onSuccess runs only for a non-null, non-empty
     * list; an empty result is reported as data that cannot be navigated to.
     */
    public void GetBusinessObjectsByUrl(String url, IActionT<ArrayList<ModuleBusinessObject>> onSuccess) {
        FetchTask<RESTCallResult<ArrayList<ModuleBusinessObject>>> task = new FetchTask<RESTCallResult<ArrayList<ModuleBusinessObject>>>(getActivity()) {
            @Override
            protected RESTCallResult<ArrayList<ModuleBusinessObject>> Get() throws Exception {
                return _businessObjectProvider.GetBy(url);
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<ModuleBusinessObject>>> result) {
                MapViewModel.this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
                if (result.Error != null) {
                    if (result.Value != null && result.Value.statusCode == 403) {
                        _feedback.InformUser(result.Value.CustomError.Description);
                    } else {
                        _feedback.InformUser("A problem occurred while attempting to fetch the data. See log for details.");
                    }
                    _logging.Log("Map", "Fetch Business Object", result.Error);
                    return;
                }
                if (!result.Value.isSuccess()) {
                    if (result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty()) {
                        _feedback.InformUser(result.Value.CustomError.Description);
                    } else {
                        _feedback.InformUser("A problem occurred while attempting to fetch the data. See log for details.");
                    }
                    return;
                }
                if (result.Value.Content != null && result.Value.Content.size() > 0) {
                    onSuccess.Do(result.Value.Content);
                } else {
                    _feedback.InformUser("Unable to navigate to this data.");
                    return;
                }
            }
        };

        task.executeInParallel();
        _asyncTasks.add(task);
        this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
    }

    /**
     * Fetches the assets attached to a work order. onError runs on both failure paths.
     */
    public void GetWorkOrderAssetChildren(int workOrderAutoNumber, IActionT<ArrayList<ModuleBusinessObject>> onSuccess, IAction onError) {
        FetchTask<RESTCallResult<ArrayList<ModuleBusinessObject>>> task = new FetchTask<RESTCallResult<ArrayList<ModuleBusinessObject>>>(getActivity()) {
            @Override
            protected RESTCallResult<ArrayList<ModuleBusinessObject>> Get() throws Exception {
                return _showInMapDataProvider.GetWorkOrderAssets(workOrderAutoNumber, getVersionInfo());
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<ModuleBusinessObject>>> result) {
                MapViewModel.this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
                if (result.Error != null) {
                    _feedback.InformUser("A problem occurred while attempting to find the asset. See log for details.");
                    _logging.Log("Map", "Locating Asset...", result.Error);
                    onError.Do();
                    return;
                }

                // A failure message is shown only when the server version supports inline map
                // editing; otherwise the failure is silent apart from onError.
                if (!result.Value.isSuccess()) {
                    if (getVersionInfo().SupportsInlineMapEditing()) {
                        if (result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty()) {
                            _feedback.InformUser(result.Value.CustomError.Description);
                        } else {
                            _feedback.InformUser("A problem occurred while attempting to find the asset. See log for details.");
                        }
                    }
                    onError.Do();
                    return;
                }
                onSuccess.Do(result.Value.Content);
            }
        };

        task.executeInParallel();
        _asyncTasks.add(task);
        this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
    }

    /**
     * Makes two remote calls inside one Get: the work order module (48) is fetched for its
     * DataUrl, then the work order is read from that URL by ID. onComplete always runs, with null
     * on failure and the work order on success.
     */
    public void GetWorkOrder(int workOrderAutoNumber, IActionT<WorkOrder> onComplete) {
        FetchTask<RESTCallResult<WorkOrder>> getWorkOrders = new FetchTask<RESTCallResult<WorkOrder>>(getActivity()) {
            @Override
            protected RESTCallResult<WorkOrder> Get() throws Exception {
                com.solrerix.rest.core.Module workOrders = _moduleProvider.GetModuleBy(48).Content;
                return _workOrderProvider.GetWorkOrderByID(workOrders.DataUrl, workOrderAutoNumber);
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<WorkOrder>> result) {
                MapViewModel.this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
                if (result.Error != null) {
                    _feedback.InformUser("A problem occurred while attempting to get work orders.");
                    _logging.Log("Map", "Create Work Order", result.Error);
                    onComplete.Do(null);
                    return;
                }

                if (!result.Value.isSuccess()) {
                    // Called before the message, so the caller learns of the failure even though
                    // the user is also informed.
                    onComplete.Do(null);
                    if (result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty()) {
                        _feedback.InformUser(result.Value.CustomError.Description);
                    } else {
                        _feedback.InformUser("A problem occurred while attempting to get work orders. See log for details.");
                    }

                    return;
                }

                onComplete.Do(result.Value.Content);
            }
        };
        // Started with execute rather than executeInParallel and never added to _asyncTasks, so
        // IsLoading and CancelRemainingTasks do not see it.
        getWorkOrders.execute();
    }

    /**
     * Fetches show-in-map asset data for a record, scoped to the active setup's AutoNumber as read
     * when Get runs.
     */
    public void GetAssetsForShowInMap(int moduleID, int autoNumber, IActionT<ArrayList<ShowInMapAssetData>> onSuccess) {
        FetchTask<RESTCallResult<ArrayList<ShowInMapAssetData>>> task = new FetchTask<RESTCallResult<ArrayList<ShowInMapAssetData>>>(getActivity()) {
            @Override
            protected RESTCallResult<ArrayList<ShowInMapAssetData>> Get() throws Exception {
                return _showInMapDataProvider.GetAssetsByID(getActiveMapSetup().AutoNumber, moduleID, autoNumber);
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<ShowInMapAssetData>>> result) {
                MapViewModel.this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
                if (result.Error != null) {
                    _feedback.InformUser("A problem occurred while attempting to find the asset. See log for details.");
                    _logging.Log("Map", "Locating Asset...", result.Error);
                    return;
                }

                if (!result.Value.isSuccess()) {
                    if (result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty()) {
                        _feedback.InformUser(result.Value.CustomError.Description);
                    } else {
                        _feedback.InformUser("A problem occurred while attempting to find the asset. See log for details.");
                    }
                    return;
                }

                onSuccess.Do(result.Value.Content);
            }
        };

        task.executeInParallel();
        _asyncTasks.add(task);
        this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
    }

    /**
     * Fetches XY locations for a record within the active setup; error handling matches
     * GetAssetsForShowInMap.
     */
    public void GetLocationForShowInMap(int moduleID, int autoNumber, IActionT<ArrayList<ShowInMapXYData>> onSuccess) {
        FetchTask<RESTCallResult<ArrayList<ShowInMapXYData>>> task = new FetchTask<RESTCallResult<ArrayList<ShowInMapXYData>>>(getActivity()) {
            @Override
            protected RESTCallResult<ArrayList<ShowInMapXYData>> Get() throws Exception {
                return _showInMapDataProvider.GetXYLocationsByID(getActiveMapSetup().AutoNumber, moduleID, autoNumber);
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<ShowInMapXYData>>> result) {
                MapViewModel.this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
                if (result.Error != null) {
                    _feedback.InformUser("A problem occurred while attempting to find the location. See log for details.");
                    _logging.Log("Map", "Finding Location...", result.Error);
                    return;
                }

                if (!result.Value.isSuccess()) {
                    if (result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty()) {
                        _feedback.InformUser(result.Value.CustomError.Description);
                    } else {
                        _feedback.InformUser("A problem occurred while attempting to find the location. See log for details.");
                    }
                    return;
                }

                onSuccess.Do(result.Value.Content);
            }
        };

        task.executeInParallel();
        _asyncTasks.add(task);
        this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
    }

    /**
     * Fetches address data for a record within the active setup; the results are meant to be
     * geocoded by GetGeoLocatorFromAddressData.
     */
    public void GetAddressLocationForShowInMap(int moduleID, int autoNumber, IActionT<ArrayList<ShowInMapAddressData>> onSuccess) {
        FetchTask<RESTCallResult<ArrayList<ShowInMapAddressData>>> task = new FetchTask<RESTCallResult<ArrayList<ShowInMapAddressData>>>(getActivity()) {
            @Override
            protected RESTCallResult<ArrayList<ShowInMapAddressData>> Get() throws Exception {
                return _showInMapDataProvider.GetAddressLocationsByID(getActiveMapSetup().AutoNumber, moduleID, autoNumber);
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<ShowInMapAddressData>>> result) {
                MapViewModel.this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
                if (result.Error != null) {
                    _feedback.InformUser("A problem occurred while attempting to find the address. See log for details.");
                    _logging.Log("Map", "Loading Settings...", result.Error);
                    return;
                }

                if (!result.Value.isSuccess()) {
                    if (result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty()) {
                        _feedback.InformUser(result.Value.CustomError.Description);
                    } else {
                        _feedback.InformUser("A problem occurred while attempting to find the address. See log for details.");
                    }
                    return;
                }

                onSuccess.Do(result.Value.Content);
            }
        };

        task.executeInParallel();
        _asyncTasks.add(task);
        this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
    }

    /**
     * Groups the assets by Url, runs one feature query per distinct URL, and pairs each asset with
     * the returned feature it matches. A countdown starts at the number of groups, and the handler
     * that brings it to zero calls onAllCompleted with every match and the chosen service. For
     * example, assets with URLs A, B, A make two groups, A with two assets and B with one, so two
     * queries run.
     */
    public void GetFeatureSetForAllAssetForShowInMap(ArrayList<ShowInMapAssetData> assets,
                                                     MapSetupService nearbyService,
                                                     IActionTG<ArrayList<MapFeatureAsset>, MapSetupService> onAllCompleted) {
        final ArrayList<MapFeatureAsset> allFeatureAssets = new ArrayList<MapFeatureAsset>();
        // One slot shared by every group; each assignment in the loop overwrites it, so
        // onAllCompleted receives the last service assigned before the queries finished.
        final MapSetupService[] serviceToPlotOn = {null};
        // LinkedHashMap keeps the groups in the order their URLs first appear, so queries start in
        // that order.
        LinkedHashMap<String, ArrayList<ShowInMapAssetData>> assetMap = new LinkedHashMap<>();
        for (ShowInMapAssetData osm : assets) {
            ArrayList<ShowInMapAssetData> assts = assetMap.get(osm.Url);
            if (assts == null) {
                assts = new ArrayList<ShowInMapAssetData>();
                assetMap.put(osm.Url, assts);
            }
            assts.add(osm);
        }

        final int[] waitForCount = new int[]{assetMap.size()};

        for (Map.Entry<String, ArrayList<ShowInMapAssetData>> assetsByUrl : assetMap.entrySet()) {
            final ArrayList<ShowInMapAssetData> currentAssetList = assetsByUrl.getValue();

            // Every asset in a group has the same Url, so each pass reaches the same result; when
            // nothing matches, the slot keeps whatever an earlier group set.
            for (ShowInMapAssetData asset : currentAssetList) {
                String urlFromFeatureServer = asset.Url;
                //get the same service we found nearby if we have one.
                if (nearbyService == null) {
                    //there is no same service as we searched nearby. Lookup active services and find one that matches.
                    RestPathBuilder path = new RestPathBuilder(urlFromFeatureServer);

                    // The service path from the asset's Url and each service Url lose one trailing
                    // slash and are compared ignoring case, so ".../MapServer/" matches
                    // ".../mapserver".
                    String notTrailingForm = path.ServicePath;
                    if (notTrailingForm.endsWith("/")) {
                        notTrailingForm = notTrailingForm.substring(0, notTrailingForm.length() - 1);
                    }

                    for (MapSetupService mss : this.getActiveMapSetupServiceList()) {
                        String notTrailingMss = mss.Url;
                        if (notTrailingMss.endsWith("/")) {
                            notTrailingMss = notTrailingMss.substring(0, notTrailingMss.length() - 1);
                        }

                        if (notTrailingForm.equalsIgnoreCase(notTrailingMss)) {
                            serviceToPlotOn[0] = mss;
                            break;
                        }
                    }
                } else {
                    serviceToPlotOn[0] = nearbyService;
                }
            }

            // Captured for this group when its task is created, so the query uses this group's
            // service even though the shared slot changes in later passes.
            final MapSetupService groupServiceToPlotOn = serviceToPlotOn[0];
            FetchTask<FeatureResult> task = new FetchTask<FeatureResult>(getActivity()) {
                @Override
                protected FeatureResult Get() throws Exception {
                    return QueryService.ExecuteQueryOnList(
                            currentAssetList,
                            MapViewModel.this.getMap().getSpatialReference(),
                            groupServiceToPlotOn,
                            MapViewModel.this.getUserCredentials(),
                            _logging,
                            _feedback);
                }

                @Override
                protected void resultReceived(FetchTaskResult<FeatureResult> result) {
                    // Decremented first, so failed groups count toward completion and
                    // onAllCompleted still fires once the last group answers.
                    waitForCount[0]--;
                    MapViewModel.this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
                    if (result.Error != null) {
                        _feedback.InformUser("A problem occurred while attempting to find the assets. See log for details.");
                        _logging.Log("Map", "Locating Address...", result.Error);
                        if (waitForCount[0] == 0) {
                            onAllCompleted.Do(allFeatureAssets, serviceToPlotOn[0]);
                        }
                        return;
                    }

                    if (result.Value == null) {
                        _feedback.InformUser("A problem occurred while attempting to find the assets. See log for details.");
                    } else {
                        final ArrayList<Feature> features = new ArrayList<Feature>();
                        // Only Feature items from the result are kept for matching.
                        for (Object item : result.Value) {
                            if (item instanceof Feature) {
                                features.add((Feature) item);
                            }
                        }
                        final List<Field> fields = result.Value.getFields();
                        // Maps each field name to its alias; the same map is passed with every
                        // matched feature of this group.
                        final HashMap<String, String> aliases = new HashMap<>();

                        for (Field f : fields) {
                            aliases.put(f.getName(), f.getAlias());
                        }

                        if (features.size() > 0) {
                            for (ShowInMapAssetData asset : currentAssetList) {

                                // Matches on the asset's FieldLabel attribute. If
                                // WorkAssetCommonId is set it must equal that; otherwise the text
                                // after the first "=" in WhereClause is used with quotes removed
                                // and trimmed. For example, "ASSETID = 'A-17'" gives " 'A-17'",
                                // which becomes "A-17".
                                Feature returnedFeature = Linq.FirstOrNull(features, (Feature x) -> {
                                    if (asset.WorkAssetCommonId != null) {
                                        return TextUtils.equals(x.getAttributeValue(asset.FieldLabel).toString(), asset.WorkAssetCommonId);
                                    } else {
                                        String assetFieldQueryValue = asset.WhereClause.split("=")[1];
                                        return TextUtils.equals(x.getAttributeValue(asset.FieldLabel).toString(), assetFieldQueryValue.replace("'", "").trim());
                                    }
                                });

                                // Assets with no matching feature are left out without a message.
                                if (returnedFeature != null) {
                                    allFeatureAssets.add(new MapFeatureAsset(returnedFeature, asset, aliases));
                                }
                            }
                        }
                    }
                    if (waitForCount[0] == 0) {
                        onAllCompleted.Do(allFeatureAssets, serviceToPlotOn[0]);
                    }
                }
            };
            task.executeInParallel();
            _asyncTasks.add(task);
        }

        this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
    }

    /**
     * Geocodes each asset's WhereClause as address text once the street field and active setup are
     * known. The map's spatial reference is captured when the method is called. Each search asks
     * for up to five candidates but keeps only the first, and results are appended in completion
     * order, not input order.
     */
    public void GetGeoLocatorFromAddressData(final ArrayList<ShowInMapAddressData> assets, IActionT<ArrayList<AddressSearchResult>> onAllCompleted) {
        final SpatialReference spatialReference = this.getMap().getSpatialReference();

        this.awaitValuesFor(StreetNameFieldInLocatorProperty, ActiveMapSetupProperty).Then(() -> {
            // Counts down once per asset. If no asset yields a result, onAllCompleted is never
            // called.
            final int[] waitForCount = new int[]{assets.size()};
            final ArrayList<AddressSearchResult> allorderedGeocodeResults = new ArrayList<AddressSearchResult>();

            for (final ShowInMapAddressData asset : assets) {
                FetchTask task = new FetchTask<List<LocatorGeocodeResult>>(getActivity()) {
                    @Override
                    protected List<LocatorGeocodeResult> Get() throws Exception {
                        Locator locator = null;
                        String geocodingURL = getActiveMapSetup().GeocodingServiceUrlOrDefault;
                        String streetNameField = getStreetNameFieldInLocator();

                        // Specify the names of your fields; these will vary depending on the locator service.
                        List<String> matchListNames = new ArrayList<String>();
                        matchListNames.add("Match_addr");
                        matchListNames.add("Building");
                        matchListNames.add("PreDir");
                        // The configured street field takes the place of the fixed "StreetName"
                        // used by SearchAddress.
                        matchListNames.add(streetNameField);
                        matchListNames.add("SufType");
                        matchListNames.add("City");
                        matchListNames.add("State");
                        matchListNames.add("ZIP");

                        LocatorFindParameters searchParams = new LocatorFindParameters(asset.WhereClause);
                        searchParams.setSourceCountry("USA"); // Note: optimizes the geocoding operation for US addresses
                        searchParams.setMaxLocations(5);
                        searchParams.setOutSR(spatialReference);
                        searchParams.setOutFields(matchListNames);


                        locator = Locator.createOnlineLocator(geocodingURL);

                        return locator.find(searchParams);
                    }

                    @Override
                    protected void resultReceived(FetchTaskResult<List<LocatorGeocodeResult>> result) {
                        MapViewModel.this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
                        // Decremented before the checks, so failed and empty lookups count toward
                        // completion; the callback fires only when the count reaches zero and at
                        // least one result exists.
                        waitForCount[0]--;
                        if (result.Error != null) {
                            _feedback.InformUser("A problem occurred while attempting to find the address. See log for details.");
                            _logging.Log("Map", "Locating Address...", result.Error);
                            if (waitForCount[0] == 0 && allorderedGeocodeResults.size() > 0) {
                                onAllCompleted.Do(allorderedGeocodeResults);
                            }
                            return;
                        }

                        if (result.Value == null || result.Value.isEmpty()) {
                            _feedback.InformUser("No addresses were found.");
                            if (waitForCount[0] == 0 && allorderedGeocodeResults.size() > 0) {
                                onAllCompleted.Do(allorderedGeocodeResults);
                            }
                            return;
                        }
                        // Only the top candidate of the up to five requested is kept.
                        allorderedGeocodeResults.add(new AddressSearchResult(result.Value.get(0)));


                        //not all done yet
                        if (waitForCount[0] != 0) {
                            return;
                        }

                        if (allorderedGeocodeResults.size() > 0) {
                            onAllCompleted.Do(allorderedGeocodeResults);
                        }
                    }
                };

                task.executeInParallel();
                _asyncTasks.add(task);

                this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
            }
        });
    }

    /**
     * Reverse-geocodes a tapped point into an address with the user's default category. A lookup
     * still in progress is cancelled first, so only the latest tap gets an answer. The map's
     * spatial reference is captured now, while the setup, street field and settings are read when
     * Get runs.
     */
    public void GetLocationFromPoint(final Point tapPoint, IActionT<AddressAndCategory> onSuccess) {
        final SpatialReference spatialReference = this.getMap().getSpatialReference();
        FetchTask<AddressAndCategory> task;
        if (locationToAddressTask != null && locationToAddressTask.isInProgress()) {
            locationToAddressTask.cancel(true);
        }
        task = new FetchTask<AddressAndCategory>(getActivity()) {
            @Override
            protected AddressAndCategory Get() throws Exception {
                return GeocodingService.locationToAddress(tapPoint, spatialReference, MapViewModel.this.getActiveMapSetup().GeocodingServiceUrlOrDefault, MapViewModel.this.getStreetNameFieldInLocator(), context, MapViewModel.this.getUserSettings().DefaultCategory);
            }

            @Override
            protected void resultReceived(FetchTaskResult<AddressAndCategory> result) {
                MapViewModel.this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
                // A null result reaches the callback only if FetchTask delivers one; it is
                // reported as no address found.
                if (result == null) {
                    _feedback.InformUser("No addresses could be found.");
                    return;
                }

                if (result.Error != null) {
                    _feedback.InformUser("A problem occurred while attempting to find the address. See log for details.");
                    _logging.Log("Map", "Locating Address...", result.Error);
                    return;
                }

                onSuccess.Do(result.Value);
            }
        };
        locationToAddressTask = task;
        locationToAddressTask.executeInParallel();
        _asyncTasks.add(locationToAddressTask);

        this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
    }

    /**
     * The latest reverse-geocode task; GetLocationFromPoint cancels it if it is still running when
     * a new tap arrives.
     */
    private transient FetchTask<AddressAndCategory> locationToAddressTask;
    /**
     * Read once in Init; controls the extra log line in SearchAddress.
     */
    private transient boolean _fullLoggingIsEnabled;

    /**
     * Runs identify at the tapped point against each raw URL, with no service object and no
     * credentials. Display metrics come from the map activity's default display, and the
     * activity's map supplies the view.
     */
    public void GetIdentifyResultsFromPointForNonSolrerix(Point tapPoint, ArrayList<String> urlsToQuery, boolean onlyCurrentExtent, IActionTG<HashMap<MapSetupService, ArrayList<IdentifyResult>>, Point> onSuccess) {
        // Identify on non-Solrerix URLs passes no service and no user credentials.
        FetchTask<HashMap<MapSetupService, IdentifyResult[]>> task = new FetchTask<HashMap<MapSetupService, IdentifyResult[]>>(getActivity()) {
            @Override
            protected HashMap<MapSetupService, IdentifyResult[]> Get() throws Exception {
                DisplayMetrics dm = new DisplayMetrics();
                MapActivity mapActivity = (MapActivity) getActivity();
                mapActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

                MapView mapView = mapActivity.map;
                HashMap<MapSetupService, IdentifyResult[]> hashMap = new HashMap<MapSetupService, IdentifyResult[]>();
                for (String url : urlsToQuery) {

                    IdentifyResult[] result = QueryService.ExecuteIdentify(tapPoint, mapView, dm, url, onlyCurrentExtent);
                    if (result.length > 0) {
                        // Results for these URLs are stored together under a null key, because
                        // there is no MapSetupService to use as the key.
                        IdentifyResult[] existing = hashMap.get(null);
                        if (existing != null) {
                            // Appends this URL's results after the ones already stored, so the
                            // combined array keeps URL order; for example, 2 results from the
                            // first URL and 3 from the second give one array of 5.
                            IdentifyResult[] merged = new IdentifyResult[existing.length + result.length];
                            System.arraycopy(existing, 0, merged, 0, existing.length);
                            System.arraycopy(result, 0, merged, existing.length, result.length);
                            result = merged;
                        }
                        hashMap.put(null, result);
                    }
                }
                return hashMap;
            }

            @Override
            protected void resultReceived(FetchTaskResult<HashMap<MapSetupService, IdentifyResult[]>> result) {
                MapViewModel.this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
                if (result.Error != null) {
                    _feedback.InformUser("A problem occurred while attempting to identify assets. See log for details.");
                    _logging.Log("Map", "Identifying Assets...", result.Error);
                    return;
                }
                // Drops results whose getValue is null and keys left with nothing, so the callback
                // gets only non-empty lists; here that is at most one entry, under the null key.
                HashMap<MapSetupService, ArrayList<IdentifyResult>> nonEmptyOrNulls = new HashMap<>();
                for (Map.Entry<MapSetupService, IdentifyResult[]> entry : result.Value.entrySet()) {
                    ArrayList<IdentifyResult> results = new ArrayList<IdentifyResult>();
                    for (IdentifyResult result1 : entry.getValue()) {
                        if (result1.getValue() != null) {
                            results.add(result1);
                        }
                    }
                    if (results.size() > 0) {
                        nonEmptyOrNulls.put(entry.getKey(), results);
                    }
                }
                onSuccess.Do(nonEmptyOrNulls, tapPoint);
            }
        };

        task.executeInParallel();
        _asyncTasks.add(task);

        this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
    }

    /**
     * Runs identify for each visible service with its Url, the service itself and the current
     * credentials. Services that return nothing are omitted, and the results are filtered the same
     * way as GetIdentifyResultsFromPointForNonSolrerix before onSuccess.
     */
    public void GetIdentifyResultsFromPointForServices(Point tapPoint, ArrayList<MapSetupService> visibleServices, boolean onlyCurrentExtent, IActionTG<HashMap<MapSetupService, ArrayList<IdentifyResult>>, Point> onSuccess) {
        FetchTask<HashMap<MapSetupService, IdentifyResult[]>> task = new FetchTask<HashMap<MapSetupService, IdentifyResult[]>>(getActivity()) {
            @Override
            protected HashMap<MapSetupService, IdentifyResult[]> Get() throws Exception {
                DisplayMetrics dm = new DisplayMetrics();
                MapActivity mapActivity = (MapActivity) getActivity();
                mapActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

                MapView mapView = mapActivity.map;
                HashMap<MapSetupService, IdentifyResult[]> hashMap = new HashMap<MapSetupService, IdentifyResult[]>();
                for (MapSetupService m : visibleServices) {

                    IdentifyResult[] result = QueryService.ExecuteIdentify(tapPoint, mapView, dm, m.Url, m, getUserCredentials(), onlyCurrentExtent);
                    if (result.length > 0) {
                        hashMap.put(m, result);
                    }
                }
                return hashMap;
            }

            @Override
            protected void resultReceived(FetchTaskResult<HashMap<MapSetupService, IdentifyResult[]>> result) {
                MapViewModel.this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
                if (result.Error != null) {
                    _feedback.InformUser("A problem occurred while attempting to identify assets. See log for details.");
                    _logging.Log("Map", "Identifying Assets...", result.Error);
                    return;
                }
                HashMap<MapSetupService, ArrayList<IdentifyResult>> nonEmptyOrNulls = new HashMap<>();
                for (Map.Entry<MapSetupService, IdentifyResult[]> entry : result.Value.entrySet()) {
                    ArrayList<IdentifyResult> results = new ArrayList<IdentifyResult>();
                    for (IdentifyResult result1 : entry.getValue()) {
                        if (result1.getValue() != null) {
                            results.add(result1);
                        }
                    }
                    if (results.size() > 0) {
                        nonEmptyOrNulls.put(entry.getKey(), results);
                    }
                }
                onSuccess.Do(nonEmptyOrNulls, tapPoint);
            }
        };


        task.executeInParallel();
        _asyncTasks.add(task);

        this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
    }

    /**
     * Identifies features of a single layer, given by the layer's LayerIndex within the selected
     * service, using the given geometry. The raw array goes to onSuccess without filtering null
     * values.
     */
    public void GetIdentifyResultFromPointForDetailLayer(Geometry stuff, MapServiceDetailLayer layerToSearch, MapSetupService selectedServiceLayer, boolean onlyCurrentExtent, IActionT<IdentifyResult[]> onSuccess) {
        FetchTask<IdentifyResult[]> task = new FetchTask<IdentifyResult[]>(getActivity()) {
            @Override
            protected IdentifyResult[] Get() throws Exception {

                DisplayMetrics dm = new DisplayMetrics();
                MapActivity mapActivity = (MapActivity) getActivity();
                mapActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

                MapView mapView = mapActivity.map;

                return QueryService.ExecuteIdentifyForSingleType(stuff, mapView, dm, layerToSearch.LayerIndex, selectedServiceLayer, onlyCurrentExtent, getUserCredentials());
            }

            @Override
            protected void resultReceived(FetchTaskResult<IdentifyResult[]> result) {
                MapViewModel.this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
                if (result.Error != null) {
                    _feedback.InformUser("A problem occurred while attempting to identify assets. See log for details.");
                    _logging.Log("Map", "Identifying Assets...", result.Error);
                    return;
                }
                onSuccess.Do(result.Value);
            }
        };

        task.executeInParallel();
        _asyncTasks.add(task);

        this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
    }

    /**
     * QueryService receives onSuccess and onError and returns a Future, so the nearest-asset
     * result reaches the caller through those callbacks. This task only reports errors thrown
     * while starting the query, and it ends once the Future is returned, so IsLoading does not
     * cover the wait for the Future to complete.
     */
    public void GetNearestAssetType(Point location, MapServiceDetailLayer layerToSearch, MapSetupService selectedServiceLayer, IActionT<FeatureMapCallout> onSuccess) {
        // Shared with QueryService so failures inside the query give the same message and log
        // entry as failures in this task.
        IActionT onError = (IActionT<Throwable>) (ex) -> {
            _feedback.InformUser("A problem occurred while attempting to identify assets. See log for details.");
            _logging.Log("Map", "Identifying Assets...", ex);
        };

        FetchTask<Future<FeatureResult>> task = new FetchTask<Future<FeatureResult>>(getActivity()) {
            @Override
            protected Future<FeatureResult> Get() throws Exception {
                DisplayMetrics dm = new DisplayMetrics();
                MapActivity mapActivity = (MapActivity) getActivity();
                mapActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                MapView mapView = mapActivity.map;
                return QueryService.GetNearestAssetType(location, mapView.getSpatialReference(), selectedServiceLayer, layerToSearch, getUserCredentials(), onSuccess, onError);
            }

            @Override
            protected void resultReceived(FetchTaskResult<Future<FeatureResult>> result) {
                MapViewModel.this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
                if (result.Error != null) {
                    _feedback.InformUser("A problem occurred while attempting to identify assets. See log for details.");
                    _logging.Log("Map", "Identifying Assets...", result.Error);
                    return;
                }
            }
        };

        task.executeInParallel();
        _asyncTasks.add(task);

        this.raisePropertyChanged(MapViewModel.IsLoadingProperty);
    }
}
