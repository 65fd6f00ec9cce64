/*
 * Lists the toolkits available for the current record selection and puts optional confirmations in
 * front of running them. Populate stores the selected records' auto-numbers, toggles the selection
 * note, and hides the fragment when there are no toolkits. Otherwise it sorts the toolkits by
 * group, then order, and binds them to the adapter. Tapping an item either passes it straight to
 * OnRunTool or, when the toolkit asks for confirmation, shows a yes/no prompt. After a yes, it
 * fetches the affected-record count and asks again if that count exceeds the toolkit's threshold.
 * OnRunTool and GetConvertedDataURL are called without null checks.
 */
package com.solrerix.tablet2.ui.Toolkits;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.IActionT;
import com.solrerix.core.IFuncT;
import com.solrerix.core.ILoggingService;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.core.ModuleBusinessObject;
import com.solrerix.rest.toolkits.ToolkitView;
import com.solrerix.rest.toolkits.ToolkitViewProvider;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.gis.ui.ListFragmentTaskLoader;

import java.util.ArrayList;
import java.util.Comparator;

public class ToolkitsFragment extends ListFragmentTaskLoader
{
	
	/**
	 * Used only by the affected-count request, and only when selectedIDs is empty.
	 */
	public IFuncT<String, String> GetConvertedDataURL;
	@Inject
	private transient ToolkitViewProvider _toolkitViewProvider;
	@Inject
	FeedbackService _feedback;
	@Inject
	ILoggingService _logging;
	
	/**
	 * Receives the toolkit once every required confirmation has been accepted.
	 */
	public IActionT<ToolkitView> OnRunTool;
	/**
	 * Refilled in place by Populate; the affected-count request reads it later. Empty means no
	 * records are selected.
	 */
	final ArrayList<Integer> selectedIDs = new ArrayList<Integer>();
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Injection happens here, so the injected services stay null until the view has been
		// created.
		AndroidHelperMethods.RoboInject(this);
		View view = inflater.inflate(R.layout.toolkits_listfragment, null);	
		view.setBackgroundResource(R.drawable.border_background);
		return view;
	}
	@Override
	public void onListItemClick(ListView listView, View view, int position, long id)
	{		
		ToolkitView toolkit = (ToolkitView)listView.getAdapter().getItem(position);
		if(toolkit.ProvideConfirmationPrompt)
			PromptForConfirmation(toolkit);
		else
			OnRunTool.Do(toolkit);
	}
	/**
	 * A null selection is treated as an empty one, which clears selectedIDs and shows the
	 * selection note.
	 */
	public void Populate(ArrayList<ToolkitView> toolkits, ArrayList<ModuleBusinessObject> selectedRecords)
	{
		if(selectedRecords == null)
			selectedRecords = new ArrayList<ModuleBusinessObject>();
		selectedIDs.clear();
		selectedIDs.addAll(Linq.Select(selectedRecords, item -> item.getAutoNumber()));
		// The note is visible only when nothing is selected. If the view does not exist yet,
		// ShouldShowSelectionNote returns without doing anything.
		ShouldShowSelectionNote(selectedRecords.isEmpty());
		// Returns before setListAdapter, so any previously bound adapter remains attached to the
		// hidden fragment.
		if (toolkits.isEmpty())
		{
			FragmentManager manager = getActivity().getFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.hide(this);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			transaction.commit();
			return;
		}
		// Sorts the caller's list in place: null groups first, then groups alphabetically, then
		// ascending Order within each group. For example, groups (B, null, A) become null, A, B.
		// The adapter relies on this order to draw a group header only where the group changes.
		toolkits.sort(Comparator.comparing((ToolkitView item) -> item.Group, Comparator.nullsFirst(Comparator.<String>naturalOrder())).thenComparingInt(item -> item.Order));
		
		// A single selected record counts as a single selection; multi-select rules apply only
		// from two records up.
		setListAdapter(new FeatureTemplateAdapter(getActivity(), toolkits,selectedRecords.size()>1?true:false));
	}
	private void ShouldShowSelectionNote(boolean shouldShowMessage)
	{
		if(getView() == null)
			return;
		View selectionMessage = getView().findViewById(R.id.selection_note);
		if(shouldShowMessage)
			selectionMessage.setVisibility(View.VISIBLE);
		else
			selectionMessage.setVisibility(View.GONE);
	}
	/**
	 * Yes moves on to the server-side affected-count check rather than running the tool; No only
	 * closes the prompt.
	 */
	private void PromptForConfirmation(final ToolkitView toolkit)
	{
		AlertDialog.Builder anotherbuilder = new AlertDialog.Builder(getActivity());			
		anotherbuilder.setTitle("Solrerix");
		anotherbuilder.setMessage("Are you sure you want to run the " + toolkit.Name.trim() + " tool?");
		anotherbuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				CheckForAdditionPrompt(toolkit);
			}
		});
		anotherbuilder.setNegativeButton("No", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		anotherbuilder.show();
	}
	/**
	 * Any error in the count request is reported to the user, and the tool is not run.
	 */
	private void CheckForAdditionPrompt(final ToolkitView toolkit)
	{
		
		AddRestTask(() ->
		{
			String url = toolkit.UrlforAffectedRecordsCount;
			if(selectedIDs.isEmpty())
			{
				return _toolkitViewProvider.GetNumberOfAffectedRecords(GetConvertedDataURL.Do(url));
			}
			else
				return _toolkitViewProvider.GetNumberOfAffectedRecords(url, selectedIDs);
		}, new IActionT<FetchTaskResult<RESTCallResult<Integer>>>()
		{
			@Override
			public void Do(FetchTaskResult<RESTCallResult<Integer>> result)
			{
				if(result.Error != null)
				{
					_feedback.InformUser("There was an error getting the number of records that would be affected. See log for details.");
					_logging.Log("Toolkit", "Affected Records", result.Error);
					return;
				}
				else if (!result.Value.isSuccess())
				{
					if (result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty())
						_feedback.InformUser(result.Value.CustomError.Description);
					else
						_feedback.InformUser("A problem occurred while getting the affect record count.");
					return;
				}
				Integer affectedRecords = result.Value.Content;
				// The comparison is strict: with a threshold of 100, a count of 100 runs the tool
				// directly, while 101 triggers the second prompt.
				if(affectedRecords > toolkit.ProvideSecondConfirmationPromptIfAffectedRecordsExceeds)				
					PromptForAdditionalConfirmation(toolkit, affectedRecords);
				
				else
					OnRunTool.Do(toolkit);
			}
		});
	}
	private void PromptForAdditionalConfirmation(final ToolkitView toolkit,Integer numberOfAffectedRecords)
	{
		AlertDialog.Builder anotherbuilder = new AlertDialog.Builder(getActivity());			
		anotherbuilder.setTitle("Solrerix");
		anotherbuilder.setMessage("This tool will affect " +numberOfAffectedRecords+" records.  Are you sure you want to run the "+toolkit.Name.trim()+" tool?");
		anotherbuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				OnRunTool.Do(toolkit);
			}
		});
		anotherbuilder.setNegativeButton("No", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		anotherbuilder.show();
	}
	
	/**
	 * Renders each toolkit row with an optional group header and an enabled state that depends on
	 * whether several records are selected.
	 */
	private class FeatureTemplateAdapter extends ArrayAdapter<ToolkitView>
	{
		private ArrayList<ToolkitView> _toolkits;
		private boolean _multipleSelected = false;
		public FeatureTemplateAdapter(Context context, ArrayList<ToolkitView> toolkits, boolean multipleRecordsSelected)
		{
			super(context, R.layout.toolkit_item_template, toolkits);
			this._toolkits = toolkits;
			_multipleSelected = multipleRecordsSelected;
		}
		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			View v = view;
			if (v == null)
			{
				LayoutInflater vi;
				vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.toolkit_item_template, null);
			}
			TextView groupHeader = (TextView)v.findViewById(R.id.toolkit_item_group);
			ToolkitView currentToolkit = _toolkits.get(position);
			// A header is shown on the first row and on any row whose group differs from the
			// previous row's. Rows with a null group never show one.
			if(currentToolkit.Group != null)
			{				
				if(position == 0)
				{
					groupHeader.setText(currentToolkit.Group);
					groupHeader.setVisibility(View.VISIBLE);
				}
				else
				{
					ToolkitView previousToolkit = _toolkits.get(position - 1);
					if(!HelperMethods.isEqual(currentToolkit.Group, previousToolkit.Group))
					{
						groupHeader.setText(currentToolkit.Group);
						groupHeader.setVisibility(View.VISIBLE);
					}
					else
					{
						groupHeader.setVisibility(View.GONE);
					}
				}
			}
			else
			{
				groupHeader.setVisibility(View.GONE);
			}
			TextView header = (TextView)v.findViewById(R.id.toolkit_item_name);
			header.setFocusable(currentToolkit.Enabled ? false : true);
			
			// In multi-select mode, a tool without SupportsMultiSelect is forced to a disabled,
			// focusable name whatever its Enabled value. Otherwise the name follows Enabled.
			if(_multipleSelected)
			{
				if(currentToolkit.SupportsMultiSelect)
					header.setEnabled(currentToolkit.Enabled);
				else
				{
					header.setEnabled(false);
					header.setFocusable(true);
				}
			}
			else
			{
				header.setEnabled(currentToolkit.Enabled);
			}
			
			String name = currentToolkit.Name;
			// The "ALL" test is case-insensitive and uses the last occurrence. "Export|Sub" shows
			// "Export", "Update|all" shows the full name, and "ALL|x" shows "ALL".
			int subIndex = currentToolkit.Name.indexOf('|');

			// Show only the text before '|' unless "ALL" appears after it
			if(subIndex != -1 && currentToolkit.Name.toUpperCase().lastIndexOf("ALL") < subIndex)
				header.setText(name.substring(0, subIndex));
			else
				header.setText(name);			
			return v;
		}
	}
}
