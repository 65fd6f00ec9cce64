/*
 * Fetches a toolkit's UI definition through a REST task and, on success, shows it as a full-width
 * ToolkitDialog. GenerateUI starts the chain: GetToolkitUIView chooses the request form, screens
 * the result for call and server errors, and passes only successful content to
 * CreateAndShowDialog, whose dialog is then handed to the caller's action. A failure ends in a
 * user message and never reaches the caller.
 */
package com.solrerix.tablet2.ui.Toolkits;

import android.content.Context;
import android.text.TextUtils;
import android.view.WindowManager;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.core.IActionT;
import com.solrerix.core.IFuncT;
import com.solrerix.core.ILoggingService;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.toolkits.InputItemView;
import com.solrerix.rest.toolkits.ToolkitUIView;
import com.solrerix.rest.toolkits.ToolkitView;
import com.solrerix.rest.toolkits.ToolkitViewProvider;
import com.solrerix.tablet2.gis.ui.TaskLoader;

import java.util.ArrayList;

public class ToolkitGenerator extends TaskLoader {
    @Inject
    FeedbackService _feedback;
    @Inject
    ILoggingService _logging;

    private final ToolkitView _toolkitView;
    private final Context _context;
    private final ArrayList<Integer> _selectedIDs;
    @Inject
    private transient ToolkitViewProvider _toolkitViewProvider;
    /**
     * Optional URL rewrite, used only when the toolkit does not require a selection.
     */
    public IFuncT<String, String> GetConvertedDataURL;

    public ToolkitGenerator(Context context, ToolkitView toolkitView, ArrayList<Integer> selectedIDs)
    {
        super(context);

        AndroidHelperMethods.RoboInject(this);

        _context = context;
        _toolkitView = toolkitView;
        _selectedIDs = selectedIDs;
    }

    public void GenerateUI(IActionT<ToolkitDialog> output)
    {
        GetToolkitUIView(toolkitUIView -> {
            ToolkitDialog tool = CreateAndShowDialog(toolkitUIView);

            if (output != null) {
                output.Do(tool);
            }
        });
    }

    private void GetToolkitUIView(IActionT<ToolkitUIView> funcToDoWithResult) {
        // The order of checks matters: a selection-based toolkit sends the selected IDs with the
        // raw URL even if GetConvertedDataURL is set; otherwise the converter, when set, rewrites
        // the URL first.
        AddRestTask(() -> {
            String url = _toolkitView.UrlforUIDefinition;
            if (_toolkitView.RequiresSelection) {
               return _toolkitViewProvider.GetToolUI(url, _selectedIDs);
            }
            if (GetConvertedDataURL != null) {
                return _toolkitViewProvider.GetToolUI(GetConvertedDataURL.Do(url));
            }
            return _toolkitViewProvider.GetToolUI(url);
        }, restCallResult -> {
            // A non-null Error means the call itself failed, so Value is not read; the user sees a
            // generic message and the details are logged.
            if (restCallResult.Error != null) {
                _feedback.InformUser("There was a problem running the tool. See log for details.");
                _logging.Log("Toolkit", "Affected Records", restCallResult.Error);
                return;
            }

            // The call completed but the server reported failure: its description is shown when
            // non-empty, else a generic message, and the callback is skipped.
            if (!restCallResult.Value.isSuccess()) {
                if (restCallResult.Value.CustomError != null && restCallResult.Value.CustomError.Description != null &&
                        !restCallResult.Value.CustomError.Description.isEmpty())
                    _feedback.InformUser(restCallResult.Value.CustomError.Description);
                else
                    _feedback.InformUser("There was a problem running the tool.");
            }
            else {
                if (funcToDoWithResult != null) {
                    funcToDoWithResult.Do(restCallResult.Value.Content);
                }
            }
        });
    }

    private ToolkitDialog CreateAndShowDialog(ToolkitUIView toolUI) {
        ArrayList<InputItemView> inputItems = toolUI.InputItems;

        // Input items are ordered by their Order value before the table is filled.
        Linq.Sort(inputItems, i -> i.Order );

        ToolkitDialog toolDialog = new ToolkitDialog(_context);
        toolDialog.onCancelClick = button -> toolDialog.dismiss( );
        // Only the cancel button closes it; back presses and outside touches do not.
        toolDialog.setCancelable( false );
        toolDialog.show( );

        // The width change is applied after show, stretching the dialog to its parent's width.
        WindowManager.LayoutParams params = toolDialog.getWindow( ).getAttributes( );
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        toolDialog.getWindow( ).setAttributes(params);

        toolDialog.setTitle(_toolkitView.Name);

        if (!TextUtils.isEmpty(toolUI.Message)) {
            toolDialog.setMessage(toolUI.Message);
        }

        toolDialog.PopulateTable(inputItems);

        return toolDialog;
    }
}
