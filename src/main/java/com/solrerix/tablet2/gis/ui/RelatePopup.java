/*
 * Shows a dialog listing the related records of one map record. The constructor inflates the
 * layout, shows the progress indicator and starts fetching relates by map, layer and record ID.
 * The callback then fills the list with records whose count is above zero. Tapping a row fetches
 * its module and, if the module exists, opens the default view for that record's data URL. Show
 * wraps the already inflated layout in a dialog, and Hide dismisses it, so Show must run first.
 */
package com.solrerix.tablet2.gis.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.providers.IViewProvider;
import com.solrerix.android.core.ui.CustomListAdapter;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.android.core.ui.LoadingIndicator;
import com.solrerix.core.ILoggingService;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.core.ModuleProvider;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.gis.RelatedRecord;
import com.solrerix.tablet2.gis.providers.RelatesProvider;

import java.util.ArrayList;

public class RelatePopup
{
	@Inject RelatesProvider 		_relatesProvider;
	@Inject FeedbackService 		_feedback;
	@Inject ILoggingService 		_logging;
	@Inject ModuleProvider 			_moduleProvider;
	@Inject IViewProvider 			_viewProvider;

	public RelatePopup(Context context, String mapID, String layerID, String recordID)
	{
		_context = context;
		// Injection must finish before GetRelates runs, because the fetch uses the injected
		// providers.
		AndroidHelperMethods.RoboInject(context, this);
		
		_mapID = mapID;
		_layerID = layerID;
		_recordID = recordID;
		
		LayoutInflater forXml = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        _rootLayout = forXml.inflate(R.layout.relate_popup, null);
		
		_progress = (LoadingIndicator)_rootLayout.findViewById(R.id.progress);
		// Stays visible until the fetch callback hides it.
		_progress.setVisibility(View.VISIBLE);
		
        _relateList = (ListView) _rootLayout.findViewById(R.id.relate_listview);
        _relateList.setOnItemClickListener(OnItemClick);
        
        _relate_none = (TextView) _rootLayout.findViewById(R.id.relate_none);
		
		// The fetch starts in the constructor, so the list may fill before or after Show is
		// called.
		GetRelates();		
	}

	AlertDialog _alertDialog;
	
	public void Show()
	{
		
		AlertDialog.Builder popupBuilder = new AlertDialog.Builder(_context);
		popupBuilder.setView(_rootLayout);
		_alertDialog = popupBuilder.create();
		// The listener can be empty because AlertDialog dismisses itself when one of its buttons
		// is pressed.
		_alertDialog.setButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				
			}
		});
		_alertDialog.show();
	}

	public void Hide()
	{
		_alertDialog.dismiss();
	}

    private ListView _relateList;
    private TextView _relate_none;
    
    private LoadingIndicator _progress = null;
    
    private String _mapID;
    private String _layerID;
    private String _recordID;
    
    private View _rootLayout;
	private Context _context;
	
	private void GetRelates()
	{
		new FetchTask<RESTCallResult<ArrayList<RelatedRecord>>>(_context)
        {

        	@Override
        	protected RESTCallResult<ArrayList<RelatedRecord>> Get() throws Exception
        	{
        		return _relatesProvider.GetBy(_mapID, _layerID, _recordID);  
        	}

        	@Override
        	protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<RelatedRecord>>> result)
        	{
				// Hidden before the result is checked, so the indicator goes away on every
				// outcome.
				_progress.setVisibility(View.GONE);
        		if(result.Error != null)
        		{
        			_feedback.InformUser("A problem occurred while attempting to get related records. See log for details.");
        			// Only thrown errors are logged; an unsuccessful response just informs the
        			// user.
        			_logging.Log("Relationships", "Relationships", result.Error);
        			return;
        		}
        		
        		if(!result.Value.isSuccess())
        		{
        			_feedback.InformUser("A problem occurred while attempting to get related records. See log for details.");
        			return;
        		}

				// Relates with no records are dropped. Example: counts 3, 0 and 1 give two rows.
				ArrayList<RelatedRecord> validRecords = Linq.Where(result.Value.Content, record -> record.Count > 0);
				_relateList.setAdapter(new RelateListAdapter(_context, validRecords));

                // The "none" text is made visible only when no row remains.
                if(validRecords.size() == 0)
                {
                	_relate_none.setVisibility(View.VISIBLE);
                }
        	}
        }.execute();
	}
	
	private class RelateListAdapter extends CustomListAdapter<RelatedRecord>
	{
		private Context _context;
		public RelateListAdapter(Context context, ArrayList<RelatedRecord> initialItems)
		{
			super(context, initialItems);
			_context = context;			
		}

		@Override
		public View GetFreshView()
		{
			LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return inflater.inflate(android.R.layout.simple_list_item_1, null);
		}

		@Override
		public void BindView(View currentInstance, int position, RelatedRecord item)
		{
			TextView tv = (TextView)currentInstance;
			// Example: a relate named Inspections with 3 records shows "Inspections - 3".
			tv.setText(item.Name + " - " + item.Count);
            tv.setHeight(50);
			
			//records without a data url can't be opened
			if (item.DataUrl == null)
			{
				// Rows without a data URL look disabled; onItemClick also refuses them.
				tv.setEnabled(false);
				tv.setOnClickListener(null);
			}
			
		}

		@Override
		public void MarkSelection(View currentInstance, int position, RelatedRecord item, boolean isSelected)
		{

		}
	}

	AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() 
	{
		
		@Override
		public void onItemClick(AdapterView<?> listView, View giver, final int position, long id)
		{
			final RelatedRecord relatedRecord = (RelatedRecord) listView.getItemAtPosition((int)id);

			if (relatedRecord.DataUrl != null) {
				new FetchTask<RESTCallResult<com.solrerix.rest.core.Module>>(_context)
				{

					@Override
					protected RESTCallResult<com.solrerix.rest.core.Module> Get() throws Exception
					{
						return _moduleProvider.GetModuleBy(relatedRecord.ModuleId);
					}

					@Override
					protected void resultReceived(FetchTaskResult<RESTCallResult<com.solrerix.rest.core.Module>> result)
					{
						_progress.setVisibility(View.GONE);
						if (result.Error != null)
						{
							// Compares the exact class, so subclasses of ModuleNotInListException
							// take the generic message.
							if (result.Error.getClass() == ModuleProvider.ModuleNotInListException.class) {
								_feedback.InformUser("The module could not be found in the module list. It is not yet supported.");
							}
							else
							{
								_feedback.InformUser("A problem occurred while attempting to get the module. See log for details.");
								_logging.Log("Relationships", "Get Module", result.Error);
							}
							return;
						}

						if (!result.Value.isSuccess())
						{
							_feedback.InformUser("A problem occurred while attempting to get the module. See log for details.");
							return;
						}

						// A successful call with no module content gets the same message as a
						// module missing from the list.
						if (result.Value.Content != null)
							_viewProvider.ShowDefaultView(_context, relatedRecord.DataUrl, relatedRecord.ModuleId, false);
						else
							_feedback.InformUser("The module could not be found in the module list. It is not yet supported.");
						
					}
				}.execute();
			}
			else {
				_feedback.InformUser("Unable to navigate to this data.");
			}
		}
	};
}
