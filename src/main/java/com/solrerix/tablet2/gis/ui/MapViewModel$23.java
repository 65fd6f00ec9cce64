/*
 * Geocodes one address as one task of a batch. Get joins the non-null street, city, state and zip
 * into a single line and passes it to GeocodingService with the active map setup's geocoding URL,
 * the current map extent and the extent's spatial reference. resultReceived counts the task as
 * done through a counter shared by every task of the batch, keeps the first candidate of a
 * successful lookup in a shared list, and lets the task that finishes last report the whole batch.
 */
package com.solrerix.tablet2.gis.ui;

import android.content.Context;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.tasks.geocode.LocatorGeocodeResult;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.core.IActionT;
import com.solrerix.rest.core.ShowInMapAddressData;
import com.solrerix.tablet2.gis.AddressSearchResult;
import com.solrerix.tablet2.gis.services.GeocodingService;

import java.util.ArrayList;
import java.util.List;

class MapViewModel$23 extends FetchTask<List<LocatorGeocodeResult>> {
    final MapViewModel viewModel;
    final ShowInMapAddressData addressData;
    final SpatialReference sr;
    /**
     * Element 0 holds the number of tasks in the batch still outstanding and must start at the
     * batch size, or the final report comes too early or never.
     */
    final int[] allTasks;
    final ArrayList<AddressSearchResult> addresses;
    final IActionT<ArrayList<AddressSearchResult>> onSuccess;

    MapViewModel$23(MapViewModel viewModel, Context context, ShowInMapAddressData addressData, SpatialReference sr, int[] allTasks, ArrayList addresses, IActionT onSuccess) {
        super(context);
        this.viewModel = viewModel;
        this.addressData = addressData;
        this.sr = sr;
        this.allTasks = allTasks;
        this.addresses = addresses;
        this.onSuccess = onSuccess;
    }

    protected List<LocatorGeocodeResult> Get() throws Exception {

        // With Street "1 Main", City "Springfield", State null and Zip "12345" the line becomes "1
        // Main Springfield 12345"; with Zip null it keeps a trailing space, and with every part
        // null it is empty.
        String singleLineAddress = "";
        if (addressData.Street != null)
            singleLineAddress += addressData.Street + " ";
        if (addressData.City != null)
            singleLineAddress += addressData.City + " ";
        if (addressData.State != null)
            singleLineAddress += addressData.State + " ";
        if (addressData.Zip != null)
            singleLineAddress += addressData.Zip;

        return GeocodingService.addressToLocation(singleLineAddress, addressData, sr, viewModel.getActiveMapSetup().GeocodingServiceUrlOrDefault, viewModel.GetMapExtent(), viewModel.GetExtentSpatialReference());
    }

    protected void resultReceived(FetchTaskResult<List<LocatorGeocodeResult>> result) {
        // The counter drops before the error check, so a failed lookup still counts toward
        // completing the batch.
        allTasks[0]--;
        viewModel.raisePropertyChanged(MapViewModel.IsLoadingProperty);
        if (result.Error != null) {
            viewModel._feedback.InformUser("A problem occurred while attempting to find the address. See log for details.");
            viewModel._logging.Log("Map", "Locating Address...", result.Error);
        } else {
            // Only the top candidate is kept; a null or empty result adds nothing.
            if (result.Value != null && result.Value.size() > 0)
                addresses.add(new AddressSearchResult(result.Value.get(0)));
        }
        // Only the task that brings the counter to zero reports, once for the whole batch, also
        // when that task failed.
        if (allTasks[0] == 0) {
            // If every lookup failed or found nothing, the user gets this message after any
            // per-task error messages.
            if (addresses.size() > 0)
                onSuccess.Do(addresses);
            else
                viewModel._feedback.InformUser("No addresses were found.");
        }
    }
}
