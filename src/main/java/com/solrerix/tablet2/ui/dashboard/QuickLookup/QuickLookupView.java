/*
 * A dashboard widget where the user types a value and opens the matching record. The constructor
 * injects dependencies, inflates the layout and calls Refresh. Refresh loads the lookup settings
 * either from the offline repository or through a REST fetch, depending on the session's offline
 * flag. A successful load stores the frame item, shows its caption, records the results view URL
 * and attaches the click handler. That handler reads those fields: offline it resolves a stored
 * object key and opens a form, online it appends the typed text to the data URL and opens a view.
 */
package com.solrerix.tablet2.ui.dashboard.QuickLookup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.OfflineObjectKey;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.android.core.providers.IViewProvider;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.core.ModuleProvider;
import com.solrerix.rest.dashboard.DashboardPlugin;
import com.solrerix.rest.dashboard.quicklookup.QuickLookupFrameItem;
import com.solrerix.rest.dashboard.quicklookup.QuickLookupFrameItemProvider;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.providers.FormProvider;
import com.solrerix.tablet2.providers.SessionVariablesProvider;
import com.solrerix.tablet2.repositories.OfflineModuleViewRepository;
import com.solrerix.tablet2.repositories.OfflineObjectKeyRepository;
import com.solrerix.tablet2.repositories.OfflineQuickLookupFrameItemRepository;
import com.solrerix.tablet2.repositories.dataobjects.OfflineQuickLookupFrameItem;
import com.solrerix.tablet2.services.LoggingService;
import com.solrerix.tablet2.ui.dashboard.IDashboardPlugin;

public class QuickLookupView extends LinearLayout implements IDashboardPlugin {

    private EditText _lookupValue;
    private Button _lookupGo;
    private TextView _lookupDescription;
	private QuickLookupFrameItem _quickLookup;
    /**
     * An empty string means the default form or view is used. A load that succeeds replaces it
     * with the item's view URL.
     */
    private String _urlOfViewToShowResultsIn = "";
    public DashboardPlugin Plugin;
    private static String QUICK_lOOKUP_LOGGING = "Quick Lookup View";

	@Inject FormProvider _offlineFormProvider;
	@Inject QuickLookupFrameItemProvider _dataProvider;
	@Inject FeedbackService _feedback;
	@Inject LoggingService _logging;
	@Inject IViewProvider _viewProvider;
	@Inject SessionVariablesProvider _sessionVars;
	@Inject OfflineQuickLookupFrameItemRepository _quickLookupRepo;
    @Inject OfflineObjectKeyRepository _offlineObjectKeyRepository;
    @Inject com.solrerix.rest.forms.FormProvider _onlineFormProvider;
    @Inject OfflineModuleViewRepository _offlineModuleViewRepository;
    @Inject protected transient ModuleProvider _moduleProvider;

	public QuickLookupView(Context context, DashboardPlugin plugin) {
		super(context);
		Plugin = plugin;
		// Injection has to happen before Refresh below, because Refresh and both loaders read the
		// injected session, repository and provider fields.
		AndroidHelperMethods.RoboInject(getContext(), this);
	    LayoutInflater.from(context).inflate(R.layout.quick_lookup, this, true);
	    _lookupDescription = (TextView)findViewById(R.id.txt_lookup_description);
	    _lookupValue = (EditText)findViewById(R.id.txt_lookup_value);
	    _lookupGo = (Button)findViewById(R.id.btn_lookup_go);

		// Called last, after the widgets are looked up, because both loaders write to the
		// description text and the button. The onLookupClick field initializer has already run by
		// this point, so the listener they attach is non-null.
		Refresh();
	}

	private void LoadFromServer() {
		new RESTTask<QuickLookupFrameItem>(getContext()) {
			@Override
			protected RESTCallResult<QuickLookupFrameItem> Get() throws Exception {
				return _dataProvider.GetFor(Plugin.Url);
			}

			@Override
			protected void resultReceived(FetchTaskResult<RESTCallResult<QuickLookupFrameItem>> taskResult) {
				// A set Error means the call threw. Otherwise Value holds the REST result, and its
				// success flag decides whether Content can be used.
				if(taskResult.Error != null) {
					_feedback.InformUser("There was an error fetching quick lookup plugin. See log for details.");
					_logging.Log(QUICK_lOOKUP_LOGGING, "Fetch Plugin", taskResult.Error);
				} else {
					if(taskResult.Value.isSuccess()) {
						_quickLookup = taskResult.Value.Content;
						_lookupDescription.setText(taskResult.Value.Content.Caption);
						// The listener is attached only after a successful load, so tapping the
						// button before then does nothing.
						_lookupGo.setOnClickListener(onLookupClick);
						// The server URL is stored unchanged, whereas the offline path strips the
						// JSON format suffix.
						_urlOfViewToShowResultsIn = taskResult.Value.Content.ViewDefinitionUrl;
					} else {
						// This failure is shown to the user but, unlike the error branch above, is
						// not logged.
						_feedback.InformUser("There was an error fetching data drill plugin. See log for details.");
					}
				}
			}
		}.executeInParallel();
	}

	private void LoadFromOfflineDataStore() {
		OfflineQuickLookupFrameItem item = _quickLookupRepo.GetBy(Plugin.Url);

		// With no stored item, the click listener is never attached and the view stays inert.
		if (item == null) {
			_feedback.InformUser("There was a problem fetching the dashboard quick lookup. See log for details.");
			_logging.Log("Informative", "Dashboard", "Get Offline Quick Lookup", "Quick Lookup was null for plugin " + Plugin.AutoNumber); 
		}
		else
		{
			_quickLookup = item;
			_lookupDescription.setText(item.Caption);
			_lookupGo.setOnClickListener(onLookupClick);
            // The query suffix is removed, for example "a/view?format=json" becomes "a/view". This
            // stripped string is later passed to the offline module view repository as the lookup
            // key.
            _urlOfViewToShowResultsIn = item.ViewDefinitionUrl.replace("?format=json", "");
		}
	}

    View.OnClickListener onLookupClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (_sessionVars.getIsWorkingOffline()) { //we are offline.  do offline stuff
                // The module ID comes from the loaded frame item and the typed text is used as the
                // asset common ID. A null result means no stored record matches.
                OfflineObjectKey objectKey = _offlineObjectKeyRepository.GetKeyByAssetCommonID(_quickLookup.ModuleID, _lookupValue.getText().toString());
                if (objectKey != null) {
                    // With no configured results view, the default form is opened for the key.
                    // Otherwise the offline view found by the stored URL is used.
                    if (_urlOfViewToShowResultsIn.length() <= 0) {
                        //show the default form
                        _offlineFormProvider.ShowDefaultForm(getContext(), objectKey);
                    }
                    else {
                        //show the specific url for the form
                        _offlineFormProvider.ShowSpecificForm(getContext(), _offlineModuleViewRepository.getViewBy(_urlOfViewToShowResultsIn), null, objectKey);
                    }
                }
                else
                    _feedback.InformUser("Unable to find record for quick lookup");
			}
			else { //online
                // The request URL is the item's DataUrl with the raw typed text appended, so
                // "…/assets/" plus "42" gives "…/assets/42". The text is not encoded, and it is
                // not checked for being empty.
                if (_urlOfViewToShowResultsIn.length() <= 0) {
                    //show the default form
                    _viewProvider.ShowDefaultView(getContext(), _quickLookup.DataUrl + _lookupValue.getText(), _quickLookup.ModuleID, _sessionVars.getIsWorkingOffline());
                }
                else {
                    //show the specific url for the form
                    _viewProvider.ShowSpecificView(getContext(), _quickLookup.DataUrl + _lookupValue.getText(), _quickLookup.ModuleID, _quickLookup.Caption, false, _urlOfViewToShowResultsIn, _sessionVars.getIsWorkingOffline());
                }
			}
		}
    };

	@Override
	public void Refresh() {
		// The data source is chosen again on every call. Fields set by an earlier load are
		// overwritten only if the new load succeeds.
		if (_sessionVars.getIsWorkingOffline())
			LoadFromOfflineDataStore();
		else
			LoadFromServer();
	}
}
