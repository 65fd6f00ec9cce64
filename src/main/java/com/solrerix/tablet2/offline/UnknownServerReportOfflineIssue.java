/*
 * Represents a report that failed on the server, keeping the error text and the report run so the
 * user can fix or discard it. Resolving shows an email prompt, writes the entered recipients and
 * subject back into the stored report through the repository, then runs the caller's action.
 * Abandoning deletes the stored report by its AutoNumber.
 */
package com.solrerix.tablet2.offline;

import android.app.Activity;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.solrerix.core.IAction;
import com.solrerix.rest.core.ReportRun;
import com.solrerix.tablet2.repositories.OfflineReportSQLRepository;
import com.solrerix.tablet2.ui.modules.ReportInformationCollector;

public class UnknownServerReportOfflineIssue extends OfflineIssue
{
	private String _errorMessage;
	private ReportRun _report;
	/**
	 * Marked transient so Java serialization skips it; the instance comes from field injection.
	 */
	@Inject
	private transient OfflineReportSQLRepository _reportRepo;

	public UnknownServerReportOfflineIssue(ReportRun report, Throwable e)
	{
		super(e);
		// TextUtils.isEmpty is true for both null and "", so either case gets the fixed fallback
		// text.
		if(!TextUtils.isEmpty(e.getMessage()))
		{
			_errorMessage = e.getMessage();
		}
		else
		{
			_errorMessage = "Unable to email a report.";
		}
		_report = report;
	}

	@Override
	public String getErrorText()
	{
		return _errorMessage;
	}

	@Override
	public void AbandonChanges()
	{
		_reportRepo.DeleteByAutoNumber(_report.AutoNumber);
	}

	@Override
	public boolean equals(Object other)
	{
		if (!super.equals(other)) {
			return false;
		}
		UnknownServerReportOfflineIssue otherUnknownErrorServerIssue = (UnknownServerReportOfflineIssue) other;
		// Two issues for the same report AutoNumber are equal even when their error messages
		// differ.
		if (this._report.AutoNumber == otherUnknownErrorServerIssue._report.AutoNumber) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String getErrorCategory()
	{
		return "Report";
	}

	@Override
	public boolean areDiscardChangesLogged()
	{
		return false;
	}

	@Override
	public boolean doesResolutionStartAnActivity()
	{
		return true;
	}

	@Override
	public void ResolveIssue(Activity activity, final IAction action)
	{
		// The report is marked mobile and saved before action.Do runs, so the action sees the
		// updated row.
		ReportInformationCollector.ShowEmailInformationAlert(activity, _report.ReportName, (email, subject) -> {
			_report.EmailList = email;
			_report.SubjectLine = subject;
			_report.IsMobile = "true";
			_reportRepo.Update(_report);
			action.Do();
		});
	}
}
