/*
 * Fetches the feature server description for a service's editing URL and builds an on-demand
 * feature layer for each of its layers. On an exception or an unsuccessful result it only informs
 * the user. If the description has a layer list, layers are built from it at once. Otherwise the
 * code waits for user credentials, loads the service as a dynamic map service layer, and builds
 * feature layers from its layer infos once it initializes. Each feature layer, once initialized,
 * calls onSuccess if it supports create, delete or editing, and remainingCount is shared with the
 * caller.
 */
package com.solrerix.tablet2.gis.ui;

import android.content.Context;

import com.esri.android.map.ags.ArcGISDynamicMapServiceLayer;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.ags.ArcGISLayerInfo;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.ags.LayerServiceCapabilities;
import com.esri.core.io.UserCredentials;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.core.IAction;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.tablet2.gis.FeatureServer;
import com.solrerix.tablet2.gis.FeatureServerLayer;
import com.solrerix.tablet2.gis.MapSetupService;

import java.util.ArrayList;

class MapViewModel$8 extends RESTTask<FeatureServer> {
    /**
     * Runs once for each layer that initializes with create, delete or editing support, so one
     * task can call it several times or not at all.
     */
    final IAction onSuccess;
    /**
     * One-element array shared with the caller. This task decrements element 0 once, when its
     * layer list is known. On the map-service path that happens only if credentials are present
     * and the dynamic layer initializes.
     */
    final int[] remainingCount;
    final MapSetupService service;
    final MapViewModel viewModel;

    MapViewModel$8(MapViewModel viewModel, Context context, MapSetupService service, int[] remainingCount, IAction onSuccess) {
        super(context);
        this.viewModel = viewModel;
        this.service = service;
        this.remainingCount = remainingCount;
        this.onSuccess = onSuccess;
    }

    protected RESTCallResult<FeatureServer> Get() throws Exception {
        return viewModel._featuerServerProvider.GetFeatureServer(service.UrlForFeatureServiceForEditing);
    }

    protected void resultReceived(FetchTaskResult<RESTCallResult<FeatureServer>> result) {

        if (result.Error != null) {
            viewModel._feedback.InformUser("There was an error getting feature layers for editing. See log for details.");
            viewModel._logging.Log("Map", "Feature Editing", result.Error);
        } else if (!result.Value.isSuccess()) {
            // The server's own description is shown only when it is non-null and non-empty;
            // otherwise a generic message is used.
            if (result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty())
                viewModel._feedback.InformUser(result.Value.CustomError.Description);
            else
                viewModel._feedback.InformUser("A problem occurred while getting the feature layers for edit.");
        } else {
            ArrayList<FeatureServerLayer> layers = result.Value.Content.layers;
            if (layers == null) {
                // No layer list from the feature server; read the layers from the map service once credentials are known
                viewModel.awaitValuesFor(MapViewModel.UserCredentialsProperty).Then(() -> {
                    // If credentials are still null when this runs, nothing is built and
                    // remainingCount is not decremented.
                    if (viewModel.getUserCredentials() != null) {
                        UserCredentials userCredentials = viewModel.getUserCredentials();
                        ArcGISDynamicMapServiceLayer dynamicLayer = new ArcGISDynamicMapServiceLayer(service.UrlForFeatureServiceForEditing, null, userCredentials);
                        dynamicLayer.setOnStatusChangedListener((sender, status) -> {
                            ArcGISDynamicMapServiceLayer serviceLayer = (ArcGISDynamicMapServiceLayer) sender;

                            // Statuses other than INITIALIZED are ignored.
                            if (status == OnStatusChangedListener.STATUS.INITIALIZED) {
                                remainingCount[0]--;
                                for (ArcGISLayerInfo info : serviceLayer.getLayers()) {
                                    // Each sublayer is addressed by appending "/" and its id to
                                    // the editing URL, so id 3 gives the editing URL followed by
                                    // "/3".
                                    ArcGISFeatureLayer featureLayer = new ArcGISFeatureLayer(service.UrlForFeatureServiceForEditing + "/" + info.getId(),
                                            ArcGISFeatureLayer.MODE.ONDEMAND, userCredentials);
                                    featureLayer.setOnStatusChangedListener((featureSender, featureStatus) -> {
                                        ArcGISFeatureLayer layer = (ArcGISFeatureLayer) featureSender;

                                        if (featureStatus == OnStatusChangedListener.STATUS.INITIALIZED) {
                                            LayerServiceCapabilities capabilities = layer.getCapabilities();

                                            // The checks are alternatives, so a layer supporting
                                            // all three still calls onSuccess once, and a layer
                                            // with none of them is skipped.
                                            if (capabilities.isCreateSupported()) {
                                                onSuccess.Do();
                                            } else if (capabilities.isDeleteSupported()) {
                                                onSuccess.Do();
                                            } else if (capabilities.isEditingSupported()) {
                                                onSuccess.Do();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            } else {
                // On this path the count drops at once, before any feature layer has initialized.
                remainingCount[0]--;
                for (FeatureServerLayer l : layers) {
                    // These layers are built with the user's credentials, like the map-service path
                    // above.
                    ArcGISFeatureLayer featureLayer = new ArcGISFeatureLayer(service.UrlForFeatureServiceForEditing + "/" + l.id,
                            ArcGISFeatureLayer.MODE.ONDEMAND, viewModel.getUserCredentials());
                    featureLayer.setOnStatusChangedListener((sender, status) -> {
                        ArcGISFeatureLayer layer = (ArcGISFeatureLayer) sender;

                        // Same capability rule as the map-service path: one onSuccess per editable
                        // layer.
                        if (status == OnStatusChangedListener.STATUS.INITIALIZED) {
                            LayerServiceCapabilities capabilities = layer.getCapabilities();

                            if (capabilities.isCreateSupported()) {
                                onSuccess.Do(); // not sure if this could be called multiple times
                            } else if (capabilities.isDeleteSupported()) {
                                onSuccess.Do();
                            } else if (capabilities.isEditingSupported()) {
                                onSuccess.Do();
                            }
                        }
                    });
                }
            }
        }
    }
}
