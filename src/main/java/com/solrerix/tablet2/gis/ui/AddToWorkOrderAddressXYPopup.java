/*
 * Shows a dialog that attaches an address or XY location to a work order, either an existing one
 * picked from a spinner or a new one. The constructor injects services, inflates the layout and
 * fills the spinner from an id-to-name map. Show() builds the AlertDialog and wires its three
 * buttons. Each action button runs a provider call on a FetchTask; the result is then either
 * reported to the user or opened in the default form through its data URL. When both inputs are
 * set, the address takes precedence over the XY value.
 */
package com.solrerix.tablet2.gis.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.providers.ILiveFormProvider;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.android.core.ui.LoadingIndicator;
import com.solrerix.core.ILoggingService;
import com.solrerix.rest.CommandResponse;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.core.ModuleProvider;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.gis.AddressAndCategory;
import com.solrerix.tablet2.gis.WorkOrder;
import com.solrerix.tablet2.gis.XYAndCategory;
import com.solrerix.tablet2.gis.providers.WorkOrderProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AddToWorkOrderAddressXYPopup
{
	/**
	 * Filled by RoboInject in the constructor, so none of these is usable before that call
	 * returns.
	 */
	@Inject  ILoggingService _logging;
	@Inject  ILiveFormProvider _formProvider;
	@Inject ModuleProvider _moduleProvider;
	@Inject  FeedbackService _feedback;
	@Inject  WorkOrderProvider _workOrderProvider;

	//private members
	private Context _context;
	/**
	 * Checked first by both action listeners; the XY value is used only when this is null.
	 */
	private AddressAndCategory _addressAndCategory;
	private XYAndCategory _xyAndCategory;
	private View _rootLayout;
	private LoadingIndicator _progress;
	private Spinner _workOrderSpinner;
	/**
	 * Created in Show(), so it stays null until Show() is called.
	 */
	AlertDialog _alertDialog;
	
	//listeners
	DialogInterface.OnClickListener AddSingle_ToWorkOrder = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// The indicator stays visible while the request runs and is hidden again in
			// resultReceived.
			_progress.setVisibility(View.VISIBLE);
			new FetchTask<RESTCallResult<CommandResponse>>(_context)
			{
				@Override
				protected RESTCallResult<CommandResponse> Get() throws Exception
				{
					if (_addressAndCategory != null)
					{
						// The target work order is the spinner's selected WorkOrder, identified by
						// its AutoNumber.
						return _workOrderProvider.AddToWorkOrderForAddress(_addressAndCategory, ((WorkOrder)_workOrderSpinner.getSelectedItem()).AutoNumber);
					}
					return _workOrderProvider.AddToWorkOrderForXY(_xyAndCategory, ((WorkOrder)_workOrderSpinner.getSelectedItem()).AutoNumber);
				}
				@Override
				protected void resultReceived(FetchTaskResult<RESTCallResult<CommandResponse>> result)
				{
					_progress.setVisibility(View.GONE);
					// A set Error means Get() threw; the user sees a generic message and the
					// exception goes to the log.
					if(result.Error != null)
					{
						_feedback.InformUser("A problem occurred while attempting to add to work order. See log for details.");
						_logging.Log("Map", "Create Work Order", result.Error);
					}
					else if(!result.Value.isSuccess())
					{
						// A non-empty server-supplied description is shown in preference to the
						// generic message.
						if(result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty())
						{
							_feedback.InformUser(result.Value.CustomError.Description);
						}
						else
						{
							_feedback.InformUser("A problem occurred while attempting to add to work order. See log for details.");
						}
					}
					else
					{
						// On success the returned DataUrl and ModuleId open the default form for
						// the affected record.
						if(result.Value.Content.DataUrl != null)
						{
							//generically navigate to the form
							_formProvider.ShowDefaultForm(_context, result.Value.Content.DataUrl, result.Value.Content.ModuleId, null, null);
						}
						else
						{
							_feedback.InformUser("Unable to navigate to this data.");
						}
					}
				}
			}.execute();
		}
	};
	
	/**
	 * Creates a new work order for whichever input is set, checking the address first and then the
	 * XY value.
	 */
	DialogInterface.OnClickListener CreateNew_FromSingle = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			new FetchTask<RESTCallResult<CommandResponse>>(_context)
			{
				@Override
				protected RESTCallResult<CommandResponse> Get() throws Exception
				{
					if (_addressAndCategory != null)
					{
						return _workOrderProvider.CreateWorkOrderForAddress(_addressAndCategory);
					}
					else if (_xyAndCategory != null)
					{
						return _workOrderProvider.CreateWorkOrderForXY(_xyAndCategory);
					}
					return null;
				}
				@Override
				protected void resultReceived(FetchTaskResult<RESTCallResult<CommandResponse>> result)
				{
					_progress.setVisibility(View.GONE);
					if(result.Error != null)
					{
						_feedback.InformUser("A problem occurred while attempting to create work order. See log for details.");
						_logging.Log("Map", "Create Work Order", result.Error);
					}
					else if (!result.Value.isSuccess())
					{
						if(result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty())
						{
							_feedback.InformUser(result.Value.CustomError.Description);
						}
						else
						{
							_feedback.InformUser("A problem occurred while attempting to create work order. See log for details.");
						}
					}
					else
					{
						if(result.Value.Content.DataUrl != null)
						{
							//generically navigate to the form
							_formProvider.ShowDefaultForm(_context, result.Value.Content.DataUrl, result.Value.Content.ModuleId, null, null);
						}
						else
						{
							_feedback.InformUser("Unable to navigate to this data.");
						}
					}
				}
			}.execute();
		}
	};
	

	//public methods
	public AddToWorkOrderAddressXYPopup(Context context, HashMap<Integer, String> workOrders, AddressAndCategory addressAndCategory, XYAndCategory xyAndCategory)
	{
		_context = context;
		// Must run before any injected field is touched, including the provider used by the
		// listeners.
		AndroidHelperMethods.RoboInject(_context, this);

		//assign incoming values
		_addressAndCategory = addressAndCategory;
		_xyAndCategory = xyAndCategory;

		//build and assemble custom view
		final LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_rootLayout = inflater.inflate(R.layout.addtoworkorder_popup, null);
		_progress = (LoadingIndicator)_rootLayout.findViewById(R.id.progress);
		// Stays visible until Show() hides it after the dialog appears.
		_progress.setVisibility(View.VISIBLE);
		
		//setup default data
		ArrayList<WorkOrder> displayList = new ArrayList<WorkOrder>();

		//setup spinner
		_workOrderSpinner = (Spinner)_rootLayout.findViewById(R.id.addtoworkorder_spinner);

		// Spinner order follows HashMap iteration order, not key order; an empty map leaves the
		// spinner empty.
		displayList.addAll(ConvertToWorkOrderArray(workOrders));
		// ArrayAdapter shows each WorkOrder through its toString().
		ArrayAdapter<WorkOrder> spinnerArrayAdapter = new ArrayAdapter<WorkOrder>(context, android.R.layout.simple_list_item_1, displayList);
		_workOrderSpinner.setAdapter(spinnerArrayAdapter);
	}

	public void Show()
	{
		//finish building the popup dialog
		AlertDialog.Builder alert = new AlertDialog.Builder(_context);
		alert.setView(_rootLayout);

		//setup action buttons
		_alertDialog = alert.create();
		// setButton2 is the negative button, and AlertDialog dismisses itself after any button
		// click, so the empty handler is enough to close it.
		_alertDialog.setButton2("Close", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				//just close the popup
			}
		});
		
		// setButton fills the positive slot and setButton3 the neutral slot.
		_alertDialog.setButton("Add to Existing Work Order", AddSingle_ToWorkOrder);
		
		_alertDialog.setButton3("Create New Work Order", CreateNew_FromSingle);
		_alertDialog.show();
		_progress.setVisibility(View.GONE);
	}
	
	//private methods
	private ArrayList<WorkOrder> ConvertToWorkOrderArray(HashMap<Integer, String> workOrdersHashmap)
	{
		// Builds one WorkOrder per map entry, using the key as its number and the value as its
		// text.
		ArrayList<WorkOrder> arrayList = new ArrayList<WorkOrder>();
		for(Map.Entry<Integer, String> item : workOrdersHashmap.entrySet())
		{
			arrayList.add(new WorkOrder(item.getKey(), item.getValue()));
		}
		return arrayList;
	}

}
