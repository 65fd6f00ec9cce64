/*
 * Builds and sends REST requests that read one work order, or create or extend work orders from a
 * map asset, an address or an X/Y point. Each public method builds a fresh RESTRequest with a
 * request type and URL, and sometimes a JSON body. It then picks a translator for the expected
 * reply type, hands both to the shared RequestExecutor and returns the RESTCallResult as received.
 * Asset routes start from the MapServices base URL, and address and X/Y routes start from the Maps
 * base URL. Methods keep no state between calls, so one singleton instance can serve every caller.
 */
package com.solrerix.tablet2.gis.providers;

import android.net.Uri;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.CommandResponse;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RESTURLProvider;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.RestPathBuilder;
import com.solrerix.rest.communication.translation.CommonObjectJSONTranslator;
import com.solrerix.rest.core.ModuleBusinessObject;
import com.solrerix.rest.core.ModuleBusinessObjectJSONTranslator;
import com.solrerix.tablet2.gis.AddressAndCategory;
import com.solrerix.tablet2.gis.WorkOrder;
import com.solrerix.tablet2.gis.XYAndCategory;

@Singleton
public class WorkOrderProvider
{
    //region Constructor

    @Inject
    WorkOrderProvider(RequestExecutor requestExecutor)
    {
        // The executor arrives through constructor injection, but the converter and URL provider
        // below are field-injected; Guice fills those fields only after the constructor returns,
        // so they must not be used here.
        _requestExecutor = requestExecutor;
    }

    //endregion Constructor

    //region Private Members

    private RequestExecutor _requestExecutor;

    /**
     * The same injected converter is passed to every translator this class creates, so all replies
     * are parsed with one configuration.
     */
    @Inject IJSONConverterProvider _converterProvider;

    /**
     * Get() is called inside each request method rather than cached here, so each request is built
     * from the URLs current at call time.
     */
    @Inject RESTURLProvider resturlProvider;

    //endregion Private Members

    //region Public Methods

    //region GET

    public RESTCallResult<WorkOrder> GetWorkOrderByID(String browseUrl, Integer workOrderId) throws NoNetworkException
    {
        RESTRequest request = new RESTRequest();
        request.RequestType = RESTRequest.Type.Get;
        // The ID is appended directly to the cleaned browse URL with no separator added here, so
        // that URL must already end where the ID belongs; if it ends in "/WorkOrder/" and the ID
        // is 42, the request goes to ".../WorkOrder/42". A null ID is appended as the text "null".
        request.URL = HelperMethods.RemoveJsonFormatParam(browseUrl) + workOrderId;

        CommonObjectJSONTranslator<WorkOrder> translator = new CommonObjectJSONTranslator<>(WorkOrder.class, _converterProvider);
        return _requestExecutor.Execute(request, translator);
    }

    //endregion GET

    //region POST

    public RESTCallResult<CommandResponse> CreateWorkOrderForAsset(String assetType, String assetCategory, String objectID) throws NoNetworkException
    {
        // The path is assembled from the MapServices base in a fixed order: asset type, the
        // literal MapServiceLayerList segment, category, then object ID.
        RestPathBuilder restPathBuilder = new RestPathBuilder(resturlProvider.Get().Content.MapServices);

        RESTRequest request = new RESTRequest();
        request.RequestType = RESTRequest.Type.Add;
        restPathBuilder.AddSubPath(assetType);
        restPathBuilder.AddSubPath("MapServiceLayerList");
        restPathBuilder.AddSubPath(assetCategory);
        // Uri.encode escapes reserved characters, so an ID such as "A/1" becomes "A%2F1" and stays
        // a single path segment instead of adding a level.
        restPathBuilder.AddSubPath(Uri.encode(objectID));
        // The command name is appended to the built path as plain text rather than through
        // AddSubPath.
        request.URL = restPathBuilder.getPath() + "CreateWorkOrder";

        CommonObjectJSONTranslator<CommandResponse> translator = new CommonObjectJSONTranslator<>(CommandResponse.class, _converterProvider);
        return _requestExecutor.Execute(request, translator);
    }

    public RESTCallResult<CommandResponse> CreateWorkOrderForAddress(AddressAndCategory addressAndCategory) throws Exception
    {
        RestPathBuilder restPathBuilder = new RestPathBuilder(resturlProvider.Get().Content.Maps);

        RESTRequest request = new RESTRequest();
        request.RequestType = RESTRequest.Type.Add;

        // Any exception from JSONSerialize propagates out of this method before any request is
        // sent.
        request.JSONBody = addressAndCategory.JSONSerialize();
        request.URL = restPathBuilder.getPath() + "CreateWorkOrderAddress";

        CommonObjectJSONTranslator<CommandResponse> translator = new CommonObjectJSONTranslator<>(CommandResponse.class, _converterProvider);
        // This and the other body-carrying calls, plus AddAssetToWorkOrder, pass true as a third
        // argument to Execute; GetWorkOrderByID, CreateWorkOrderForAsset and AddToWorkOrder use
        // the two-argument form.
        return _requestExecutor.Execute(request, translator, true);
    }

    public RESTCallResult<CommandResponse> CreateWorkOrderForXY(XYAndCategory xyAndCategory) throws Exception
    {
        RestPathBuilder restPathBuilder = new RestPathBuilder(resturlProvider.Get().Content.Maps);

        RESTRequest request = new RESTRequest();
        request.RequestType = RESTRequest.Type.Add;

        request.JSONBody = xyAndCategory.JSONSerialize();
        // Same shape as the address variant, with an X/Y payload and its own command name.
        request.URL = restPathBuilder.getPath() + "CreateWorkOrderXY";

        CommonObjectJSONTranslator<CommandResponse> translator = new CommonObjectJSONTranslator<>(CommandResponse.class, _converterProvider);
        return _requestExecutor.Execute(request, translator, true);
    }

    /**
     * Puts the command name and then the work order ID after the asset segments; type T, category
     * C, object 7 and work order 12 give a path ending in T, MapServiceLayerList, C, 7,
     * AddToWorkOrder, then 12. Unlike CreateWorkOrderForAsset, the object ID is added as given,
     * without Uri.encode.
     */
    public RESTCallResult<CommandResponse> AddToWorkOrder(String assetType, String assetCategory, String objectID, String workOrderID) throws NoNetworkException
    {
        RestPathBuilder restPathBuilder = new RestPathBuilder(resturlProvider.Get().Content.MapServices);
        RESTRequest request = new RESTRequest();
        request.RequestType = RESTRequest.Type.Add;

        restPathBuilder.AddSubPath(assetType);
        restPathBuilder.AddSubPath("MapServiceLayerList");
        restPathBuilder.AddSubPath(assetCategory);
        restPathBuilder.AddSubPath(objectID);
        restPathBuilder.AddSubPath("AddToWorkOrder");
        request.URL = restPathBuilder.getPath() + workOrderID;

        CommonObjectJSONTranslator<CommandResponse> translator = new CommonObjectJSONTranslator<>(CommandResponse.class, _converterProvider);
        return _requestExecutor.Execute(request, translator);
    }

    /**
     * Builds the same path as AddToWorkOrder, only with the AddAssetToWorkOrder command, but
     * parses the reply into a ModuleBusinessObject through its dedicated translator instead of
     * into a CommandResponse.
     */
    public RESTCallResult<ModuleBusinessObject> AddAssetToWorkOrder(String assetType, String assetCategory, String objectID, String workOrderID) throws NoNetworkException
    {
        RestPathBuilder restPathBuilder = new RestPathBuilder(resturlProvider.Get().Content.MapServices);
        RESTRequest request = new RESTRequest();
        request.RequestType = RESTRequest.Type.Add;

        restPathBuilder.AddSubPath(assetType);
        restPathBuilder.AddSubPath("MapServiceLayerList");
        restPathBuilder.AddSubPath(assetCategory);
        restPathBuilder.AddSubPath(objectID);
        restPathBuilder.AddSubPath("AddAssetToWorkOrder");
        request.URL = restPathBuilder.getPath() + workOrderID;

        ModuleBusinessObjectJSONTranslator translator = new ModuleBusinessObjectJSONTranslator(_converterProvider);
        return _requestExecutor.Execute(request, translator, true);
    }

    public RESTCallResult<CommandResponse> AddToWorkOrderForXY(XYAndCategory xyAndCategory, int workOrderID) throws Exception
    {
        RestPathBuilder restPathBuilder = new RestPathBuilder(resturlProvider.Get().Content.Maps);

        RESTRequest request = new RESTRequest();
        request.RequestType = RESTRequest.Type.Add;

        request.JSONBody = xyAndCategory.JSONSerialize();
        // The work order ID follows the command after an explicit slash; ID 12 gives a URL ending
        // in "AddToWorkOrderXY/12". Being an int, it can never be null.
        request.URL = restPathBuilder.getPath() + "AddToWorkOrderXY/" + workOrderID;

        CommonObjectJSONTranslator<CommandResponse> translator = new CommonObjectJSONTranslator<>(CommandResponse.class, _converterProvider);

        return _requestExecutor.Execute(request, translator, true);
    }

    public RESTCallResult<CommandResponse> AddToWorkOrderForAddress(AddressAndCategory addressAndCategory, int workOrderID) throws Exception
    {
        RestPathBuilder restPathBuilder = new RestPathBuilder(resturlProvider.Get().Content.Maps);

        RESTRequest request = new RESTRequest();
        request.RequestType = RESTRequest.Type.Add;

        request.JSONBody = addressAndCategory.JSONSerialize();
        // Same URL pattern as the X/Y variant, with the address command name and an address
        // payload.
        request.URL = restPathBuilder.getPath() + "AddToWorkOrderAddress/" + workOrderID;

        CommonObjectJSONTranslator<CommandResponse> translator = new CommonObjectJSONTranslator<>(CommandResponse.class, _converterProvider);
        return _requestExecutor.Execute(request, translator, true);
    }

    //endregion POST

    //endregion Public Methods
}
