/*
 * Runs a dialog that changes the password of the session's current user. The constructor injects
 * dependencies, inflates the layout and fills in the user name; Show must then be called to
 * display it. Once the dialog is shown, its buttons are rewired so that it stays open while a
 * change is in progress. Okay checks that the two new passwords match and starts a background
 * change call. BeginLoad and EndLoad lock and unlock the inputs around each call.
 * _useChangePasswordCall is non-null only while a change call runs, which lets Cancel stop it and
 * lets the requirements handler avoid unlocking the inputs too early. The requirements link
 * fetches the password rules and shows them in a second dialog.
 */
package com.solrerix.tablet2.ui.login2;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.UserSettingsSQLRepository;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.core.ILoggingService;
import com.solrerix.core.data.IRepository;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RestClientSettings;
import com.solrerix.rest.core.PasswordRequirement;
import com.solrerix.rest.services.PasswordService;
import com.solrerix.rest.views.ChangePassword;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.providers.SessionVariablesProvider;

import java.util.ArrayList;

public class ChangePasswordPrompt
{
	@Inject
	ILoggingService _logging;

	@Inject
	FeedbackService _feedback;

    private View _rootLayout;
    private AlertDialog _alertDialog;
    /**
     * Makes the show listener wire the buttons only once per dialog. Show resets it, so a dialog
     * built by a later Show call gets wired too.
     */
    private boolean _alertReady = false;

    @Inject
    private PasswordService _changePasswordService;

    @Inject
    private SessionVariablesProvider _sessionVariables;

    @Inject
    private UserSettingsSQLRepository _userSettingsSQLRepository;

    @Inject
    private IRepository<RestClientSettings> _clientSettingsRepository;

    private EditText _currentPasswordInput;
    private EditText _newPassword1Input;
    private EditText _newPassword2Input;
    private TextView _userNameText;

    /**
     * The running change task. It is null when idle and cleared in resultReceived once the task
     * finishes.
     */
    private FetchTask<RESTCallResult<Void>> _useChangePasswordCall;
	/**
	 * Set from the user name view at each Okay tap.
	 */
	private String _currentUser;

	private Context _context;

	public ChangePasswordPrompt( Context context )
	{
		_context= context;
		// Injection must run before Initialize, which reads _sessionVariables.
		AndroidHelperMethods.RoboInject(context, this);
		Initialize();
	}

    private void Initialize()
    {
        LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _rootLayout = inflater.inflate(R.layout.change_password, null);
        _userNameText = (TextView)_rootLayout.findViewById(R.id.credentials_username);
        _currentPasswordInput = (EditText)_rootLayout.findViewById(R.id.current_password);
        _newPassword1Input = (EditText)_rootLayout.findViewById(R.id.new_password1);
        _newPassword2Input = (EditText)_rootLayout.findViewById(R.id.new_password2);

        _rootLayout.findViewById(R.id.view_password_requirements).setOnClickListener(onViewRequirementsClicked);

		// The name shown here is read back from this view on Okay and sent as ChangePassword.Name.
		_userNameText.setText(_sessionVariables.getCurrentUser());
    }

    public void Show()
    {
		AlertDialog.Builder alert = new AlertDialog.Builder(_context);
		alert.setView(_rootLayout);
		// The empty listeners make the dialog create both buttons, so getButton can return them in
		// the show listener, which replaces these listeners with handlers that do not dismiss.
		alert.setPositiveButton("Okay", (dialog, which) -> {});
        alert.setNegativeButton("Cancel", (dialog, which) -> {});

        _alertReady = false;

        _alertDialog = alert.create();

        // The keyboard starts hidden. After the dialog is shown, the window switches to
        // adjust-resize mode.
        _alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The buttons are rewired once shown so the dialog stays open until the change succeeds
        _alertDialog.setOnShowListener(dialogInterface ->
        {
            if(!_alertReady)
            {
                _alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                _alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(onOkayClicked);
                _alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(onCancelClicked);

                _alertReady = true;
            }
        });

        // A touch outside the dialog does not close it.
        _alertDialog.setCanceledOnTouchOutside(false);
        _alertDialog.show();
    }

    /**
     * Locks the inputs, then runs the change call in the background. On any result it unlocks the
     * inputs and clears _useChangePasswordCall before choosing a message.
     */
    private void AttemptPasswordChange(ChangePassword newPassword)
	{
        BeginLoad();
		_useChangePasswordCall = new FetchTask<RESTCallResult<Void>>(_context)
        {
			@Override
			protected RESTCallResult<Void> Get() throws Exception
			{
                return _changePasswordService.ChangePassword(newPassword);
			}

			@Override
			protected void resultReceived(final FetchTaskResult<RESTCallResult<Void>> result)
			{
				// EndLoad runs before any branch, so the inputs are unlocked on error, failure and
				// success alike.
				EndLoad();
                _useChangePasswordCall = null;
                if(result.Error != null)
                {
                    if(result.Error instanceof NoNetworkException)
                    {
                        _logging.Log("Password", "Password Change Failed", "Unable to acquire network access.", "No Details");
                        _feedback.InformUser("Unable to acquire network access.");
                    }
                    else
                    {
                        _logging.Log("Password", "There was an error changing the password.", result.Error);
                        _feedback.InformUser("There was an error attempting to validate. See log for details.");
                    }

                    return;
                }

				// On success the three password fields are emptied, the dialog is dismissed and
				// the user is told.
				if(result.Value.isSuccess())
				{
					_currentPasswordInput.setText(null);
					_newPassword1Input.setText(null);
					_newPassword2Input.setText(null);
					_alertDialog.dismiss();
					_feedback.InformUser("Password has been changed.");
				}
				else
				{
                    // A server-supplied error description takes priority over the status-code
                    // messages.
                    if(result.Value.CustomError != null)
                    {
                        _feedback.InformUser(result.Value.CustomError.Description);
                        return;
                    }

					// For example, status 403 or 404 gives the invalid username or password
					// message, while 500 gives the generic message.
					if(result.Value.statusCode == 403 || result.Value.statusCode == 404)
						_feedback.InformUser("Unable to change password. This may be due to an invalid username or password.");
                    else
                        _feedback.InformUser("Unable to change password. See log for more details.");

				}
			}
        };

		_useChangePasswordCall.executeInParallel();
	}

    /**
     * Fetches the password requirements in the background, locking the inputs while it runs, and
     * shows them in a separate dialog that touch outside does not close.
     */
    private View.OnClickListener onViewRequirementsClicked = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            BeginLoad();
            new FetchTask<RESTCallResult<ArrayList<PasswordRequirement>>>(_context)
            {
                @Override
                protected RESTCallResult<ArrayList<PasswordRequirement>> Get() throws Exception
                {
                    return _changePasswordService.GetRequirements();
                }

                @Override
                protected void resultReceived(final FetchTaskResult<RESTCallResult<ArrayList<PasswordRequirement>>> result)
                {
                    // The requirements task is never stored in _useChangePasswordCall. Inputs stay
                    // locked while a change call is still running, so Cancel can still stop it.
                    if (_useChangePasswordCall == null)
                        EndLoad();

                    // Errors are logged and reported the same way as in AttemptPasswordChange,
                    // except for the wording.
                    if(result.Error != null)
                    {
                        if(result.Error instanceof NoNetworkException)
                        {
                            _logging.Log("Password", "Password Requirement Retrieval Failed", "Unable to acquire network access.", "No Details");
                            _feedback.InformUser("Unable to acquire network access.");
                        }
                        else
                        {
                            _logging.Log("Password", "There was an error getting password requirements.", result.Error);
                            _feedback.InformUser("There was an error attempting to retrieve requirements. See log for details.");
                        }

                        return;
                    }

                    if(result.Value.isSuccess())
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
                        builder.setTitle("Password Requirements");
                        // Each requirement's string form is joined with a blank line between
                        // items, so two requirements A and B give "A\r\n\r\nB".
                        String message = TextUtils.join("\r\n\r\n", result.Value.Content);
                        builder.setMessage(message);
                        builder.setPositiveButton("Okay", null);

                        AlertDialog requirements = builder.create();
                        requirements.setCanceledOnTouchOutside(false);
                        requirements.show();
                    }
                    else
                    {
                        // Unlike a failed change, a failed requirements call is always logged with
                        // its reason phrase before the user is told.
                        _logging.Log("Password", "Password Requirement Retrieval Failed", result.Value.reasonPhrase, "See REST Log");

                        if(result.Value.CustomError != null)
                        {
                            _feedback.InformUser(result.Value.CustomError.Description);
                        }
                        else
                        {
                            // Without a custom error, 403 and 404 each get their own message, and
                            // any other status gets the generic one.
                            if(result.Value.statusCode == 403)
                                _feedback.InformUser("You do not have permissions to view password requirements");
                            else if(result.Value.statusCode == 404)
                                _feedback.InformUser("Couldn't reach the requirements information");
                            else
                                _feedback.InformUser("Password Requirement Retrieval Failed. See log for details.");
                        }
                    }
                }
            }.executeInParallel();
        }
    };

    private View.OnClickListener onOkayClicked = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Reads the user name from the view that Initialize filled in.
            _currentUser = _userNameText.getText().toString();
            String newPassword1 = _newPassword1Input.getText().toString();
            String newPassword2 = _newPassword2Input.getText().toString();

            // Both new-password fields must be non-empty. An empty field gives "You must enter a
            // new password." The current password is not checked here.
            if(newPassword1 != null && !newPassword1.isEmpty() && newPassword2 != null && !newPassword2.isEmpty())
            {
                // An exact string comparison: "abc" and "abc " count as a mismatch.
                if(!TextUtils.equals(newPassword1, newPassword2))
                {
                    _feedback.InformUser("The new password do not match..");
                    return;
                }

                ChangePassword changePassword = new ChangePassword();
                changePassword.Name = _currentUser;
                // The old password is sent as typed, even when it is empty.
                changePassword.OldPassword = _currentPasswordInput.getText().toString();
                changePassword.NewPassword = newPassword1;
                AttemptPasswordChange(changePassword);
            }
            else
            {
                _feedback.InformUser("You must enter a new password.");
            }
        }
    };

    private View.OnClickListener onCancelClicked = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Interrupts a running change call, if any. The inputs are then unlocked and the
            // dialog closed.
            if (_useChangePasswordCall != null)
                _useChangePasswordCall.cancel(true);

            EndLoad();

            _alertDialog.dismiss();
        }
    };

    /**
     * Disables Okay and the three password fields but leaves Cancel enabled. getButton needs the
     * dialog to have been shown, which is true whenever a click handler calls this.
     */
    private void BeginLoad()
    {
        _alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        _currentPasswordInput.setEnabled(false);
        _newPassword1Input.setEnabled(false);
        _newPassword2Input.setEnabled(false);
    }

    /**
     * Undoes BeginLoad by re-enabling Okay and all three password fields.
     */
    private void EndLoad()
    {
        _alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        _currentPasswordInput.setEnabled(true);
        _newPassword1Input.setEnabled(true);
        _newPassword2Input.setEnabled(true);
    }
}
