/*
 * Represents a signature whose save failed on the server, tracked only by the signature's
 * AutoNumber. The error text is the exception message or, when that is empty, a message built from
 * the stored signature's name. Resolving shows a dialog whose positive button abandons the
 * signature through the base class's background-thread helper, passing the caller's action along.
 * Abandoning deletes the stored signature row.
 */
package com.solrerix.tablet2.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.solrerix.core.IAction;
import com.solrerix.tablet2.repositories.OfflineObjectKeyRepository;
import com.solrerix.tablet2.repositories.OfflineSignatureSQLRepository;
import com.solrerix.tablet2.repositories.dataobjects.OfflineSignature;

public class UnknownServerSignatureOfflineIssue extends OfflineIssue
{
	private String _errorMessage;
	private int SignatureAutoNumber;
	@Inject
	private transient OfflineSignatureSQLRepository _signatureRepo;
	@Inject
	private transient OfflineObjectKeyRepository _keyRepo;

	public UnknownServerSignatureOfflineIssue(int signatureAutoNumber, Throwable e)
	{
		super(e);
		if(!TextUtils.isEmpty(e.getMessage()))
		{
			_errorMessage = e.getMessage();
		}
		else
		{
			// For example, a stored signature named "Inspector" gives "Inspector unable to Save
			// Signature".
			OfflineSignature signature = _signatureRepo.GetByPrimaryKey(signatureAutoNumber);
			_errorMessage = signature.Name + " unable to Save Signature";
		}
		SignatureAutoNumber = signatureAutoNumber;
	}

	@Override
	public String getErrorText()
	{
		return _errorMessage;
	}

	@Override
	public void AbandonChanges()
	{
		_signatureRepo.DeleteByAutoNumber(SignatureAutoNumber);
	}

	@Override
	public boolean equals(Object other)
	{
		if (!super.equals(other)) {
			return false;
		}
		UnknownServerSignatureOfflineIssue otherUnknownErrorServerIssue = (UnknownServerSignatureOfflineIssue) other;
		// Two issues for the same signature AutoNumber are equal whatever their error messages.
		if (this.SignatureAutoNumber == otherUnknownErrorServerIssue.SignatureAutoNumber) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String getErrorCategory()
	{
		return "Signature";
	}

	@Override
	public boolean areDiscardChangesLogged()
	{
		return false;
	}

	@Override
	public boolean doesResolutionStartAnActivity()
	{
		// Resolution only opens a dialog over the given activity.
		return false;
	}

	@Override
	public void ResolveIssue(Activity activity, final IAction action)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Error");

		OfflineSignature signature = _signatureRepo.GetByPrimaryKey(SignatureAutoNumber);
		// The dialog shows this fixed text rather than _errorMessage.
		builder.setMessage("There was a problem saving. The details are available in the log.");

		builder.setPositiveButton("Abandon Signature", (DialogInterface dialog, int which) -> AbandonChangesOnBackgroundThread(action));
		// Cancel only closes the dialog, so the signature stays stored and the caller's action is
		// not run.
		builder.setNegativeButton("Cancel", (DialogInterface dialog, int which) ->dialog.dismiss());
		builder.show();
	}
}
