/*
 * Runs a toolkit on the server and reports the outcome to the user. Start branches on the
 * toolkit's HasUI flag. With a UI, a ToolkitGenerator builds a dialog whose OK button validates
 * the input and submits the dialog's save responses; without one, the tool is invoked directly.
 * Both paths queue a REST task that sends the selected record IDs with the raw invocation URL, or,
 * when none are selected, uses the URL returned by GetConvertedDataURL, which must be assigned
 * before Start. Successful runs hand the response actions to OnToolkitResponseReceived; failures
 * are reported through the feedback service.
 */
package com.solrerix.tablet2.ui.Toolkits;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.core.IActionT;
import com.solrerix.core.IFuncT;
import com.solrerix.core.ILoggingService;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.toolkits.ToolResponseActionView;
import com.solrerix.rest.toolkits.ToolResponseView;
import com.solrerix.rest.toolkits.ToolkitSaveResponse;
import com.solrerix.rest.toolkits.ToolkitView;
import com.solrerix.rest.toolkits.ToolkitViewProvider;
import com.solrerix.tablet2.gis.ui.TaskLoader;

import java.util.ArrayList;

public class ToolkitRunner extends TaskLoader
{
	/**
	 * Receives the response's action list when the server reports the tool succeeded; if it is
	 * left null, a successful run gives no further signal.
	 */
	public IActionT<ArrayList<ToolResponseActionView>> OnToolkitResponseReceived;
	/**
	 * Maps the tool's invocation URL to the URL called when no records are selected. It is called
	 * without a null check on that path, and is copied into both the generator and the dialog.
	 */
	public IFuncT<String, String> GetConvertedDataURL;
	
	@Inject
	private transient ToolkitViewProvider _toolkitViewProvider;
	@Inject
	FeedbackService _feedback;
	@Inject
	ILoggingService _logging;
	
	private ToolkitView _toolkitToRun;
	private ToolkitDialog _toolkitDialog;
	private final Context _context;
	private ArrayList<Integer> _selectedIDs;
	
	/**
	 * A null or empty selectedIDs list sends both run paths to the converted-URL variant of the
	 * provider call.
	 */
	public ToolkitRunner(Context context, ToolkitView toolkitToRun, ArrayList<Integer> selectedIDs)
	{
		super(context);
		_context = context;
		AndroidHelperMethods.RoboInject(this);
		
		_toolkitToRun = toolkitToRun;
		_selectedIDs = selectedIDs;
	}
	public void Start()
	{		
		if (_toolkitToRun.HasUI)
			GetToolUI();
		else
			RunToolWithoutParamters();
	}
	/**
	 * The dialog is produced asynchronously, so the OK handler can only be attached inside the
	 * GenerateUI callback. The generator and the dialog are both registered as child loaders of
	 * this runner.
	 */
	private void GetToolUI()
	{
		ToolkitGenerator generator = new ToolkitGenerator(_context, _toolkitToRun,_selectedIDs);
		generator.GetConvertedDataURL = this.GetConvertedDataURL;
		AddChildLoader(generator);
		// Captures the outer instance so the anonymous callback can read the runner's
		// GetConvertedDataURL rather than a member of the callback itself.
		final ToolkitRunner runner = this;
		generator.GenerateUI(new IActionT<ToolkitDialog>()
		{
			@Override
			public void Do(ToolkitDialog dialog)
			{
				_toolkitDialog = dialog;
				_toolkitDialog.GetConvertedDataURL = runner.GetConvertedDataURL;
				AddChildLoader(_toolkitDialog);
				_toolkitDialog.SetOnOkClick(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Blocks further taps before the run starts; a refused validation or
						// ShowErrorMessage re-enables the button.
						_toolkitDialog.PreventOKButtonClick();
						if (_toolkitDialog.Validate())
							RunToolkit(_toolkitDialog.GetSaveResponses());
						else
							_toolkitDialog.AllowOkButtonClick();
					}
				});
			}
		});
	}
	/**
	 * Checks the result in three layers: a transport error, an unsuccessful REST call, then a tool
	 * response with Successful false. Each failure re-enables OK so the user can correct the input
	 * and retry. Only success dismisses the dialog.
	 */
	private void RunToolkit(final ArrayList<ToolkitSaveResponse> saveResponses)
	{		
		AddRestTask(() ->
		{
			// Selected IDs take precedence. For example, IDs [4, 7] go with the raw invocation
			// URL, while an empty list calls the converted URL with the save responses alone.
			if(_selectedIDs != null && !_selectedIDs.isEmpty())
			{
				return _toolkitViewProvider.RunToolWithSerialization(_toolkitToRun.UrlforToolInvocation,_selectedIDs, saveResponses);
			}
			return _toolkitViewProvider.RunToolWithSerialization(GetConvertedDataURL.Do(_toolkitToRun.UrlforToolInvocation),saveResponses);
		}, new IActionT<FetchTaskResult<RESTCallResult<ToolResponseView>>>()
		{
			@Override
			public void Do(FetchTaskResult<RESTCallResult<ToolResponseView>> result)
			{					
				if (result.Error != null)
				{
					_feedback.InformUser("There was a problem running the tool. See log for details.");
					_logging.Log("Toolkit", "Affected Records", result.Error);
					_toolkitDialog.AllowOkButtonClick();
					return;
				}
				else if (!result.Value.isSuccess())
				{
					// Prefers the server's own description and falls back to generic text when
					// CustomError or its Description is null or empty.
					if (result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty())
						_feedback.InformUser(result.Value.CustomError.Description);
					else
						_feedback.InformUser("There was a problem running the tool.");
					_toolkitDialog.AllowOkButtonClick();
					return;
				}
				ToolResponseView response = result.Value.Content;
				if (response.Successful == true)
				{
					_toolkitDialog.dismiss();
					if(OnToolkitResponseReceived != null)
						OnToolkitResponseReceived.Do(response.Action);
				}
				
				else
					ShowErrorMessage(response);
			}
		});
	}
	/**
	 * Applies the same three-layer result check as RunToolkit, but no dialog exists on this path,
	 * so a failure leaves nothing to re-enable.
	 */
	private void RunToolWithoutParamters()
	{
		AddRestTask(() ->
		{
			if(_selectedIDs != null && !_selectedIDs.isEmpty())
			{
				return _toolkitViewProvider.RunToolWithoutSerialization(_toolkitToRun.UrlforToolInvocation,_selectedIDs);
			}
			return _toolkitViewProvider.RunToolWithoutSerialization(GetConvertedDataURL.Do(_toolkitToRun.UrlforToolInvocation));
		}, new IActionT<FetchTaskResult<RESTCallResult<ToolResponseView>>>()
		{
			@Override
			public void Do(FetchTaskResult<RESTCallResult<ToolResponseView>> result)
			{						
				if (result.Error != null)
				{
					_feedback.InformUser("There was a problem running the tool. See log for details.");
					_logging.Log("Toolkit", "Affected Records", result.Error);
					return;
				}
				else if (!result.Value.isSuccess())
				{
					if (result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty())
						_feedback.InformUser(result.Value.CustomError.Description);
					else
						_feedback.InformUser("There was a problem running the tool.");
					return;
				}
				ToolResponseView response = result.Value.Content;
				if (response.Successful == true)
				{	
					if(OnToolkitResponseReceived != null)
						OnToolkitResponseReceived.Do(response.Action);
				}
				else
					ShowErrorMessage(response);
			}
		});
	}
	/**
	 * Shows only the first non-empty message list among the actions, joined one message per line.
	 * For example, if the first action's list is empty and the second holds ["A","B"], the user
	 * sees "A\nB". Generic text is shown when no action carries a message.
	 */
	private void ShowErrorMessage(ToolResponseView tool)
	{
		ArrayList<ToolResponseActionView> toolActionView = tool.Action;
		if(toolActionView != null && !(toolActionView.isEmpty()))
		{
			ArrayList<String> stringOfMessage = null;
			for(ToolResponseActionView toolView : toolActionView)
			{
				if(toolView.Message != null && !toolView.Message.isEmpty())
				{
					stringOfMessage = toolView.Message;
					break;
				}
			}	
			if(stringOfMessage != null && !stringOfMessage.isEmpty())
			{	
				String joinedMessage = TextUtils.join("\n", stringOfMessage);
				_feedback.InformUser(joinedMessage);
			}
			else
				_feedback.InformUser("There was a problem performing the toolkit.");
		}
		else
			_feedback.InformUser("There was a problem performing the toolkit.");
		// Tools run without a UI have no dialog
		if(_toolkitDialog != null)
			_toolkitDialog.AllowOkButtonClick();
	}
}
