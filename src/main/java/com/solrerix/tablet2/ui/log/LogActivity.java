/*
 * Shows stored log entries under action bar tabs, one "All" tab plus one per category, and offers
 * menu actions to share or clear the log and to run cleanup tools. onCreate loads and sorts the
 * entries in a FetchTask and then adds the tabs. The tab listener builds one LogFragment per tab
 * text and keeps _logFragment on the visible one. Sharing passes either _entries or the selected
 * entry to CreateLogFile, which adds a version header, writes log.txt and offers it to a share
 * chooser. Each tool shows a progress dialog while a SimpleTask does its work, and reports a
 * failure through the logging and feedback services.
 */
package com.solrerix.tablet2.ui.log;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.android.core.concurrency.SimpleTask;
import com.solrerix.android.core.io.PathHelper;
import com.solrerix.android.core.ui.ContextTrackingActivity;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.core.IAction;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.communication.IConnectivityChecker;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTVersionProvider;
import com.solrerix.rest.communication.VersionInfo;
import com.solrerix.tablet2.FileProvider;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.caches.BusinessObjectCache;
import com.solrerix.tablet2.gis.repositories.MapServiceDetailLayerSQLRepository;
import com.solrerix.tablet2.gis.repositories.OfflineInspectionTypeSQLRepository;
import com.solrerix.tablet2.gis.repositories.OfflineLayerSQLRepository;
import com.solrerix.tablet2.gis.repositories.OfflineMapInfoSQLRepository;
import com.solrerix.tablet2.gis.ui.OfflineMapActivity;
import com.solrerix.tablet2.offline.OfflineDataFacilitator;
import com.solrerix.tablet2.providers.SessionVariablesProvider;
import com.solrerix.tablet2.repositories.DataLifeRepository;
import com.solrerix.tablet2.repositories.LogEntryRepository;
import com.solrerix.tablet2.repositories.dataobjects.DataLife;
import com.solrerix.tablet2.repositories.dataobjects.LogEntry;
import com.solrerix.tablet2.services.LoggingService;
import com.solrerix.tablet2.ui.dashboard.DashboardActivity;
import com.solrerix.tablet2.ui.data.inspection.DataViewerActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class LogActivity extends ContextTrackingActivity {

	@Inject
	LogEntryRepository _log;
	@Inject
	BusinessObjectCache _businessObjectCache;
	@Inject
	LoggingService _logging;
	@Inject
	FeedbackService _feedback;
	@Inject
	RESTVersionProvider _versionProvider;
	@Inject
	OfflineDataFacilitator _offlineDataFacilitator;
	@Inject
	DataLifeRepository _lifeRepo;
	@Inject
	SessionVariablesProvider _sessionVars;
	@Inject
	IConnectivityChecker _connectivityChecker;
	@Inject
	OfflineInspectionTypeSQLRepository _offlineInspectionTypeSQLRepository;
	@Inject
	OfflineMapInfoSQLRepository _offlineMapInfoSQLRepository;
	@Inject
	OfflineLayerSQLRepository _offlineLayerSQLRepository;
	@Inject
	MapServiceDetailLayerSQLRepository _mapServiceDetailLayerSQLRepository;
	
	/**
	 * Null until the FetchTask in onCreate assigns it, newest first; the tab listener and the
	 * "All" email choice read it afterwards.
	 */
	private ArrayList<LogEntry> _entries;
	/**
	 * Label of the first tab; onTabSelected compares tab text with it to decide that the tab shows
	 * every entry rather than one category.
	 */
	private static final String AllItemsText = "All";
	private ActionBar _actionBar;
	/**
	 * Fragment of the selected tab; the "Selected" email choice reads its CurrentLogEntry, and
	 * onCreateOptionsMenu treats a non-null value as loading being done.
	 */
	private LogFragment _logFragment;
	private MenuItem _loadingItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		_actionBar = getActionBar();

		_actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		_actionBar.setDisplayHomeAsUpEnabled(true);
		
		// Entries are loaded in Get, and tabs are added only in resultReceived, so the tab
		// listener never runs before _entries is set.
		new FetchTask<ArrayList<String>>(LogActivity.this) {
			@Override
			protected ArrayList<String> Get() throws Exception {
				_entries = _log.GetAll();
				
				// Newest first by When, so each tab and the exported file put the latest entry on
				// top.
				Linq.SortDescending(_entries, item -> item.When);
				
				// Distinct categories, then sorted: entries in Sync, Auth, Sync give the tabs All,
				// Auth, Sync.
				ArrayList<String> all = Linq.SelectDistinct(_entries, item -> item.Category);
				
				Linq.Sort(all);
				
				return all;
			}
			
			protected void resultReceived(com.solrerix.android.core.concurrency.FetchTaskResult<ArrayList<String>> result) {
				if (result.Error != null)
				{
					// A load failure is rethrown as a RuntimeException instead of being reported
					// to the user, and no tabs are added.
					throw new RuntimeException(result.Error);
				}
				else
				{
					// "All" is added first; as the first tab on the action bar it becomes
					// selected, which calls onTabSelected and builds the first fragment.
					_actionBar.addTab(_actionBar.newTab().setText(AllItemsText).setTabListener(filterTab_listener));
					
					for(String category : result.Value) {
						_actionBar.addTab(_actionBar.newTab().setText(category).setTabListener(filterTab_listener));
					}
				}
			}
		}.execute();
	}

	ActionBar.TabListener filterTab_listener = new ActionBar.TabListener() {
		public void onTabReselected(ActionBar.Tab tab,
				FragmentTransaction ft) {
		}

		// Keyed by tab text, so each tab's fragment and its filtered list are built once and
		// reused when the tab is selected again.
		HashMap<CharSequence, LogFragment> initializedFragments = new HashMap<CharSequence, LogFragment>();
		
		public void onTabSelected(ActionBar.Tab tab,
				FragmentTransaction ft) {
			CharSequence tabText = tab.getText();
			
			LogFragment current;
			
			if (initializedFragments.containsKey(tabText)) {
				// if we've already initialized the fragment, reattach.
				ft.attach(initializedFragments.get(tabText));
				current = initializedFragments.get(tabText);
				_logFragment = current;
			} else {
				LogFragment logFragment = new LogFragment();
				// The "All" tab gets a copy of the full sorted list.
				final ArrayList<LogEntry> all = Linq.ToArrayList(_entries);
				
				// Any other tab shows only entries whose Category equals the tab text, in the same
				// newest-first order.
				logFragment.Bind(tabText.equals(AllItemsText) ? all : Linq.Where(_entries,
						item -> item.Category.equals(tab.getText())));
				
				// Hiding the loading item here covers a menu created before the first fragment;
				// onCreateOptionsMenu covers the reverse order.
				if (_loadingItem != null)
					_loadingItem.setVisible(false);
					
				initializedFragments.put(tabText, logFragment);
				//In the collection of fragments on the screen at a given time, add this one to the list.
				ft.add(android.R.id.content, logFragment);
				current = logFragment;
				_logFragment = current;
			}
		}

		public void onTabUnselected(ActionBar.Tab tab,
				FragmentTransaction ft) {
			// Detaching rather than removing keeps the fragment, so the next selection can
			// reattach it from initializedFragments.
			CharSequence tabText = tab.getText();
			
			LogFragment f = initializedFragments.get(tabText);
			
			if (f != null)
				ft.detach(f);
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_log, menu);
		
		_loadingItem = menu.findItem(R.id.loading);
		
		// A fragment already exists, so loading has finished and the indicator starts hidden.
		if (_logFragment != null)
			_loadingItem.setVisible(false);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Every branch, unmatched item ids included, reports the item as handled by returning
		// true.
		switch(item.getItemId()) {
		case R.id.menu_log_email:
			// Sharing needs a network connection; without one the user is told and no dialog
			// opens.
			if(!_connectivityChecker.isNetworkingAvailable())
			{
				_feedback.InformUser("Requires Internet Connection.");
				return true;
			}
			AlertDialog.Builder emailTypeDialog = new AlertDialog.Builder(this);
			final LogActivity activity = this;
			
			emailTypeDialog.setTitle("Choose Number of Entries");
			emailTypeDialog.setMessage("Do you want to get the selected entry or all entries?");
			
			emailTypeDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			emailTypeDialog.setPositiveButton("Selected", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// "Selected" needs both a visible fragment and an entry picked in it;
					// otherwise only a message is shown.
					if(_logFragment == null || _logFragment.CurrentLogEntry == null)
						_feedback.InformUser("You must select a log entry first.");
					else
					{
						ArrayList<LogEntry> singleEntry = new ArrayList<LogEntry>();
						singleEntry.add(_logFragment.CurrentLogEntry);
						activity.CreateLogFile(singleEntry);
					}
				}
			});
			
			emailTypeDialog.setNeutralButton("All", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// _entries stays null until the load in onCreate finishes, so "All" cannot
					// share before then.
					if (_entries == null)
						_feedback.InformUser("Log entries are still loading.");
					else
						activity.CreateLogFile(_entries);
				}
			});
			
			emailTypeDialog.show();
			
			return true;
		case R.id.tools:
			final LogActivity l = this;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Additional Tools");
			// The list order is the order of the dialog items, so the index which picks the
			// matching tool. The Data Inspector entry is always present; the clearing tools appear
			// only while a session is logged in.
			final ArrayList<HelperTool> tools = new ArrayList<HelperTool>();
			
			HelperTool tool1 = new HelperTool();
			tool1.Name = "Open Data Inspector";
			tool1.Action = new IAction() {
				@Override
				public void Do() {
					l.startActivity(new Intent(l, DataViewerActivity.class));
				}
			};
			tools.add(tool1);

			if (_sessionVars.IsLoggedIn()) {
				HelperTool tool2 = new HelperTool();
				tool2.Name = "Clear ALL Offline Inventory Caches";
				tool2.Action = new IAction() {
					@Override
					public void Do() {
						l.Tool_ClearAllCaches();
					}
				};
				tools.add(tool2);
				
				HelperTool tool3 = new HelperTool();
				tool3.Name = "Clear an Offline Inventory Cache";
				tool3.Action = new IAction() {
					@Override
					public void Do() {
						l.Tool_ClearACache();
					}
				};
				tools.add(tool3);
				
				HelperTool tool4 = new HelperTool();
				tool4.Name = "Clear ALL Offline Map Data";
				tool4.Action = new IAction() {
					@Override
					public void Do() {
						l.Tool_ClearAllOfflineMapData();
					}
				};
				tools.add(tool4);
				
				HelperTool tool5 = new HelperTool();
				tool5.Name = "Clear Recent Records List";
				tool5.Action = new IAction() {
					@Override
					public void Do() {
						l.Tool_ClearRecentRecordsList();
					}
				};
				tools.add(tool5);
			}
			builder.setItems(Linq.ToCharSequenceArray(tools, tool -> tool.Name), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//user selected something
					tools.get(which).Action.Do();
				}
			});
			builder.show();
			return true;
		case R.id.menu_log_clear:
			final LogActivity activity2 = this;
			AlertDialog.Builder emailDialog = new AlertDialog.Builder(this);
			
			emailDialog.setTitle("Clear Log");
			emailDialog.setMessage("Are you sure you want to clear the log?");
			
			emailDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                	   // Clears the log and closes the activity, so no tab goes on showing entries
                	   // that were removed.
                	   activity2._log.Clear(false);
                	   activity2.finish();
                   }
            });
			
			emailDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
			});

			emailDialog.show();
			
			return true;
		case android.R.id.home:
			//User is returning to dashboard
			setResult(DashboardActivity.RETURNING_TO_DASHBOARD);
			// The result is set before finish so the dashboard receives it when this activity
			// closes.
			this.finish();
			return true;
		}
		return true;
	}

	/**
	 * Resets the business object cache while an indeterminate progress dialog shows; unlike the
	 * other tools, this dialog can be cancelled by the user. End is logged in onComplete whether
	 * or not the work failed, so it always pairs with Start.
	 */
	private void Tool_ClearRecentRecordsList() {
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setTitle("Clearing Recents Records List...");
		pd.setMessage("Please wait.");
		pd.setCancelable(true);
		pd.setIndeterminate(true);
		pd.show();
		
		_logging.Start("Clearing of Recent Records List");
		new SimpleTask(this) {
			@Override
			public void Run() throws Exception {
				_businessObjectCache.ResetCache(LogActivity.this.getApplicationContext(), true);
			}
			
			@Override
			public void onComplete(Throwable e)
			{
				_logging.End("Clearing of Recent Records List");
				pd.dismiss();
				if (e != null)
				{
					_logging.Log("Tools", "Clear Recent Records List", e);
					_feedback.InformUser("A problem occurred while attempting clear the recent records list. Please contact your administrator.");
				}
			}
		}.executeInParallel();
	}
	
	/**
	 * Runs OfflineMapActivity.CleanupOfflineMapData behind a dialog that cannot be cancelled. On
	 * success the user is advised to kill the process before taking another map offline; on
	 * failure the error is logged.
	 */
	private void Tool_ClearAllOfflineMapData() 
	{
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setTitle("Clearing Offline Map Data...");
		pd.setMessage("Please wait.");
		pd.setCancelable(false);
		pd.setIndeterminate(true);
		pd.show();
		
		_logging.Start("Clearing of Offline Map Data");
		new SimpleTask(this) {
			@Override
			public void Run() throws Exception {
				OfflineMapActivity.CleanupOfflineMapData();
			}
			
			@Override
			public void onComplete(Throwable e)
			{
				_logging.End("Clearing of Offline Map Data");
				pd.dismiss();
				if (e != null)
				{
					_logging.Log("Tools", "Clear All Offline Map Data", e);
					_feedback.InformUser("A problem occurred while attempting clear offline map data. See log for details.");
				}
				else
					_feedback.InformUser("It is recommended that you kill the Solrerix Mobile process before taking another map offline.");
			}
		}.executeInParallel();
	}
	
	/**
	 * Clears every program inventory cache through the facilitator, with the same dialog, Start
	 * and End logging and failure reporting as the other clearing tools.
	 */
	private void Tool_ClearAllCaches() 
	{
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setTitle("Clearing Offline Inventory...");
		pd.setMessage("Please wait.");
		pd.setCancelable(false);
		pd.setIndeterminate(true);
		pd.show();
		
		_logging.Start("Clearing of Offline Cache");
		new SimpleTask(this) {
			@Override
			public void Run() throws Exception {
				_offlineDataFacilitator.ClearAllProgramInventoryCaches();
			}
			
			@Override
			public void onComplete(Throwable e)
			{
				_logging.End("Clearing of Offline Cache");
				pd.dismiss();
				if (e != null)
				{
					_logging.Log("Tools", "Clear All Program Inventory Caches", e);
					_feedback.InformUser("A problem occurred while attempting clear. See log for details.");
				}
			}
		}.executeInParallel();
	}

	/**
	 * Lists the data lives of offline program caches and clears the one the user picks by its ID;
	 * if none exist, only a message is shown.
	 */
	private void Tool_ClearACache() {
		final ArrayList<DataLife> lives = _lifeRepo.GetLivesForOfflineProgramCaches();
		final LogActivity activity = this;
		
		if (lives.size() == 0) {
			_feedback.InformUser("No Offline Inventory Caches Found.");
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Clear Which Inventory Cache?");
		
		builder.setItems(Linq.ToCharSequenceArray(lives,
				item -> item.CachedProgram + " - Last Updated: " + item.LastModified), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, final int lifeIndex) {
				final DataLife life = lives.get(lifeIndex);
				final ProgressDialog pd = new ProgressDialog(activity);
				pd.setTitle("Clearing Offline Inventory...");
				pd.setMessage("Please wait.");
				pd.setCancelable(false);
				pd.setIndeterminate(true);
				pd.show();
				
				// Unlike the other tools, this work writes no Start or End entries; only a failure
				// is logged.
				new SimpleTask(activity) {
					@Override
					public void Run() throws Exception {
						_offlineDataFacilitator.ClearByLifeID(life.ID);
					}
					
					@Override
					public void onComplete(Throwable e)
					{
						pd.dismiss();
						if (e != null)
						{
							_logging.Log("Tools", "Clear Program Inventory", e);
							_feedback.InformUser("A problem occurred while attempting clear. See log for details.");
						}
					}
				}.executeInParallel();
			}
		});
		
		builder.show();
	}

	/**
	 * Pairs a dialog label with the action run when that label is picked.
	 */
	private class HelperTool {
		String Name;
		IAction Action;
	}

	/**
	 * Fetches the server version first, then builds the header, writes the entries to log.txt and
	 * offers the file to a share chooser. A failed version call still produces the file, with the
	 * server version shown as "Unknown".
	 */
	private void CreateLogFile(final Iterable<LogEntry> logEntries) {
		final android.content.Context context = this;
		
		new RESTTask<VersionInfo>(context) {
			@Override
			protected RESTCallResult<VersionInfo> Get() throws Exception {
				return _versionProvider.Get();
			}
			
			protected void resultReceived(FetchTaskResult<RESTCallResult<VersionInfo>> result) {
				VersionInfo versionInfo;
				// Stays "Unknown" when the call fails or LatestVersion is 0.0, but a service pack
				// is still appended. For example, 7.5 with pack 2 gives "7.5 SP2", and 0.0 with
				// pack 2 gives "Unknown SP2".
				String serverVersion = "Unknown";

				if(result.Error == null && result.Value != null && result.Value.Content != null)
				{
					versionInfo = result.Value.Content;
					if(result.Value.Content.LatestVersion != 0.0)
						serverVersion = String.valueOf(versionInfo.LatestVersion);
					if(versionInfo.LatestServicePack != null)
						serverVersion = serverVersion + " SP" + versionInfo.LatestServicePack;
				}
				
				//client version for the log file header
				PackageInfo pInfo;
				try {
					// Looking up this app's own package is expected to succeed, so
					// NameNotFoundException is rethrown unchecked.
					pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					throw new RuntimeException(e);
				}
				
				String appVersion = pInfo.versionName;
				int appCode = pInfo.versionCode;
				
				// Three CRLF-terminated lines with the server version, version name and version
				// code, then a blank line before the entries.
				final String header = "Server Version: " + serverVersion + "\r\nClient Version: " + appVersion + "\r\n" + "Client Version Code: " + appCode + "\r\n\r\n";

				
				try {
					AndroidHelperMethods.CreateNewFile(LogActivity.this, "log.txt", fw -> {
						fw.write(header);
						// Each entry is followed by a blank line, a "~~~~~|~~~~~" separator and
						// another blank line, so entries stay apart in the mail text.
						for(LogEntry entry : logEntries) {
							fw.write(entry.toString());
							fw.write("\r\n");
							fw.write("\r\n");
							fw.write("~~~~~|~~~~~");
							fw.write("\r\n");
							fw.write("\r\n");
						}
					}, android.content.Context.MODE_PRIVATE);
				} catch (IOException e) {
					// If writing fails, the error is logged, the user is told and the share is dropped.
					_logging.Log("Log", "Create Log File", e);
					_feedback.InformUser("A problem occurred while creating the log file. See log for details.");
					return;
				}
				
				// The file is shared through a content URI for PathHelper.GetLogFile under the
				// same name, log.txt, that was written above, so the two names must stay equal.
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/html");
	            i.putExtra(Intent.EXTRA_SUBJECT, TextUtils.htmlEncode("Mobile Log"));
	            i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
	            		context, 
	            		"com.solrerix.tablet2" + ".fileprovider", 
	            		PathHelper.GetLogFile(context, "log.txt")));
	            // The read grant lets the app receiving the content URI open the file.
	            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				try {
					// A chooser lets the user pick the sending app; if no app handles ACTION_SEND,
					// the user is told instead.
					startActivityForResult(Intent.createChooser(i, "Send mail..."), 0);
				} catch (ActivityNotFoundException ex) {
					_feedback.InformUser("There are no email clients installed.");
				}
			}
		}.executeInParallel();
	}
	
	/**
	 * Only the default back handling runs, so unlike the home button this sets no
	 * RETURNING_TO_DASHBOARD result.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
