/*
 * Fetches the default map setup from the map setup provider and makes it active. On an exception
 * or an unsuccessful REST result, it logs any exception and falls back to the first setup in the
 * view model's list, or tells the user there is nothing to load.
 */
package com.solrerix.tablet2.gis.ui;

import android.content.Context;

import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.tablet2.gis.MapSetup;

class MapViewModel$6 extends RESTTask<MapSetup> {
    final MapViewModel viewModel;

    MapViewModel$6(MapViewModel viewModel, Context context) {
        super(context);
        this.viewModel = viewModel;
    }

    protected RESTCallResult<MapSetup> Get() throws Exception {
        return viewModel._mapSetupProvider.GetDefault();
    }

    protected void resultReceived(FetchTaskResult<RESTCallResult<MapSetup>> result) {

        viewModel.raisePropertyChanged(MapViewModel.IsLoadingProperty);

        // Value is only read when Error is null, so a result without an error is expected to carry
        // a value.
        if (result.Error == null && result.Value.isSuccess())
            viewModel.setActiveMapSetup(result.Value.Content);
        else {
            if (result.Error != null)
                viewModel._logging.Log("Map", "Map Loading Error", result.Error);
            // An unsuccessful REST result with no exception reaches here without anything being
            // logged.
            if (viewModel.getMapSetupList().size() > 0) {
                viewModel._feedback.InformUser("There was a problem loading the default map setup. See the log for more information.");
                viewModel.setActiveMapSetup(viewModel.getMapSetupList().get(0));
            } else
                viewModel._feedback.InformUser("There are no map setups to load. See the log for more information");
        }
    }
}
