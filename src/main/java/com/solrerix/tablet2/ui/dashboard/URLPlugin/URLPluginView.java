/*
 * A dashboard widget that shows an underlined title which opens a web address when tapped. The
 * constructor injects dependencies, inflates the layout and calls Refresh. Refresh blanks the
 * title, then loads the plugin item from the offline repository or from the server, depending on
 * the session flag. A successful load sets the title, stores the address in _urlToOpen and
 * attaches the click listener. The click builds a view intent from that stored address.
 */
package com.solrerix.tablet2.ui.dashboard.URLPlugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.android.core.providers.IViewProvider;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.dashboard.DashboardPlugin;
import com.solrerix.rest.dashboard.DashboardPluginItem;
import com.solrerix.rest.dashboard.plugins.DashboardPluginItemProvider;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.providers.SessionVariablesProvider;
import com.solrerix.tablet2.repositories.OfflineURLPluginFrameItemRepository;
import com.solrerix.tablet2.repositories.dataobjects.OfflineURLPluginFrameItem;
import com.solrerix.tablet2.services.LoggingService;
import com.solrerix.tablet2.ui.dashboard.IDashboardPlugin;

public class URLPluginView extends LinearLayout implements IDashboardPlugin {

    private TextView _urlPluginTitle;
    public DashboardPlugin Plugin;
    private String _urlToOpen;
    /**
     * The context passed to the constructor is kept so the click handler can start the viewing
     * activity.
     */
    private Context _context;
    
    private static String URL_PLUGIN_LOGGING = "URL Plugin View";

	@Inject DashboardPluginItemProvider _pluginProvider;
	@Inject FeedbackService _feedback;
	@Inject LoggingService _logging;
    @Inject IViewProvider _viewProvider;    
    @Inject OfflineURLPluginFrameItemRepository _urlPluginRepo;
    @Inject SessionVariablesProvider _sessionVars;

	public URLPluginView(Context context, DashboardPlugin plugin) {
		super(context);
		Plugin = plugin;
		_context = context;
		AndroidHelperMethods.RoboInject(getContext(), this);
	    LayoutInflater.from(context).inflate(R.layout.url_plugin, this, true);
	    _urlPluginTitle = ((TextView)findViewById(R.id.txt_url_plugin_title));
		// This must follow the findViewById call, because Refresh immediately calls setText on the
		// title view.
		Refresh();
	}

	private void LoadFromServer() {
		new RESTTask<DashboardPluginItem>(getContext()) {
			@Override
			protected RESTCallResult<DashboardPluginItem> Get() throws Exception {
				return _pluginProvider.GetFor(Plugin.Url);
			}

			@Override
			protected void resultReceived(FetchTaskResult<RESTCallResult<DashboardPluginItem>> taskResult) {
				if(taskResult.Error != null) {
					_feedback.InformUser("There was an error fetching url plugin. See log for details.");
					_logging.Log(URL_PLUGIN_LOGGING, "Fetch Plugin", taskResult.Error);
				} else {
					if(taskResult.Value.isSuccess()) {
						// The title is wrapped in u tags and parsed by Html.fromHtml so it renders
						// underlined. Any markup inside the title is interpreted as well.
						_urlPluginTitle.setText(Html.fromHtml("<u>" + taskResult.Value.Content.URLTitle + "</u>"));
						_urlToOpen = taskResult.Value.Content.URLAddress;
						// The listener is attached only on success, so the title is not clickable
						// until a load has succeeded.
						_urlPluginTitle.setOnClickListener(onURLClick);
					} else {
						_feedback.InformUser("There was an error fetching url plugin. See log for details.");
					}
				}
			}
		}.executeInParallel();
	}

	private void LoadFromOfflineDataStore() {
		OfflineURLPluginFrameItem item = _urlPluginRepo.GetBy(Plugin.Url);

		// A missing offline item leaves the title blank and without a listener.
		if (item == null) {
			_feedback.InformUser("There was a problem fetching the dashboard url plugin. See log for details.");
			_logging.Log("Informative", "Dashboard", "Get Offline URL Plugin", "URL Plugin was null for plugin " + Plugin.AutoNumber); 
		}
		else
		{
			_urlPluginTitle.setText(Html.fromHtml("<u>" + item.URLTitle + "</u>"));
			_urlToOpen = item.URLAddress;
			_urlPluginTitle.setOnClickListener(onURLClick);
		}
	}
	
    View.OnClickListener onURLClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
	        // ACTION_VIEW lets the system choose an app for the parsed address, for example a
	        // browser for an http link.
	        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(_urlToOpen));
	        _context.startActivity(myIntent);
		}
    };

	@Override
	public void Refresh() {
		// Clearing the title first means a stale caption is not shown while a server fetch is
		// pending. The earlier URL and listener stay in place, though.
		_urlPluginTitle.setText("");
		if (_sessionVars.getIsWorkingOffline())
			LoadFromOfflineDataStore();
		else
			LoadFromServer();
	}

}
