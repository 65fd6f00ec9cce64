/*
 * Builds and immediately shows an About dialog with linked web, privacy, phone and email text, the
 * app's version name and build code, and the device memory classes. The constructor injects
 * dependencies, runs Initialize (which ends by showing the dialog), clears the client caches, and
 * then fetches the server REST version on a background task. When that task finishes, it writes
 * the version into the layout that is already on screen, which works because Initialize has set
 * _rootLayout first. A failed fetch only tells the user through the feedback service.
 */
package com.solrerix.tablet2.ui.login2;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.core.ILoggingService;
import com.solrerix.core.data.ClearableClientCache;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTVersionProvider;
import com.solrerix.rest.communication.VersionInfo;
import com.solrerix.tablet2.R;

public class AboutPopup 
{
	private Context _context;
	private View _rootLayout;
	private AlertDialog _alertDialog;

	@Inject
	RESTVersionProvider _restVersionProvider;


	@Inject
	ILoggingService _logging;

	@Inject
	FeedbackService _feedback;
	
	public AboutPopup( Context context )
	{
		_context= context;
		// Injection has to come before Initialize and the fetch, because the email click handler
		// uses _feedback and the task uses _restVersionProvider and _logging.
		AndroidHelperMethods.RoboInject(context, this);
		Initialize();

		// Every ClearableClientCache is cleared before the version request is started.
		ClearableClientCache.ClearAllCaches();
		// Runs the version request off the UI thread. resultReceived tells a thrown error apart
		// from a completed but unsuccessful call.
		new FetchTask<RESTCallResult<VersionInfo>>(_context)
		{
			@Override
			protected RESTCallResult<VersionInfo> Get() throws Exception
			{
				return _restVersionProvider.Get();
			}

			@Override
			protected void resultReceived(final FetchTaskResult<RESTCallResult<VersionInfo>> result)
			{
				// An exception is both reported to the user and written to the log with its error.
				if(result.Error != null)
				{
					_feedback.InformUser("A problem occurred while attempting to get the REST Version. See log for details.");
					_logging.Log("About", "REST Version", result.Error);
					return;
				}

				// An unsuccessful call result is reported to the user but not logged, even though
				// the message points to the log.
				if(!result.Value.isSuccess())
				{
					_feedback.InformUser("A problem occurred while attempting to get the REST Version. See log for details.");
					return;
				}

				// Fills the server version into the dialog, which Initialize has already shown.
				TextView tv = (TextView)_rootLayout.findViewById(R.id.RESTVersion);
				tv.setText("Server Version: "+result.Value.Content);
			}
		}.executeInParallel();
	}
	
	private void Initialize()
	{
		LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _rootLayout = inflater.inflate(R.layout.popup_about, null);

        TextView serverUrl = (TextView)_rootLayout.findViewById(R.id.solrerixUrl);
        // Linkify wraps the URL text in clickable spans. LinkMovementMethod is what makes a tap on
        // a span follow the link.
        SpannableString urlString = new SpannableString(_context.getString(R.string.solrerixUrl));
        Linkify.addLinks(urlString, Linkify.WEB_URLS);
        serverUrl.setText(urlString);
        serverUrl.setTextColor(Color.BLUE);
        serverUrl.setMovementMethod(LinkMovementMethod.getInstance());

		TextView privacyPolicyUrl = (TextView)_rootLayout.findViewById(R.id.privacyPolicyUrl);
		SpannableString privacyPolicyString = new SpannableString(_context.getString(R.string.privacyPolicyUrl));
		Linkify.addLinks(privacyPolicyString, Linkify.WEB_URLS);
		privacyPolicyUrl.setText(privacyPolicyString);
		privacyPolicyUrl.setTextColor(Color.BLUE);
		privacyPolicyUrl.setMovementMethod(LinkMovementMethod.getInstance());

		TextView serverPhone = (TextView)_rootLayout.findViewById(R.id.solrerixCall);
        SpannableString phoneString = new SpannableString(_context.getString(R.string.solrerixCall));
        Linkify.addLinks(phoneString, Linkify.PHONE_NUMBERS);
        serverPhone.setText(phoneString);
        serverPhone.setMovementMethod(LinkMovementMethod.getInstance());

		// Reads this app's own package info. A NameNotFoundException is rethrown unchecked, so the
		// constructor fails instead of showing a partial dialog.
		final PackageInfo info;
		try 
		{
			info = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
			
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new RuntimeException(e);
		}

        ((TextView)_rootLayout.findViewById(R.id.textView5)).setText("Version: " + info.versionName);
        ((TextView)_rootLayout.findViewById(R.id.versionCode)).setText("Build: " + info.versionCode);
        
        ActivityManager activityManager = (ActivityManager)_context.getSystemService(Context.ACTIVITY_SERVICE);    
        // Both values are in megabytes, so the view reads, for example, "Memory Class: 192MB |
        // 512MB".
        int memoryClass = activityManager.getMemoryClass();
        int largeMemoryClass = activityManager.getLargeMemoryClass();
        ((TextView)_rootLayout.findViewById(R.id.memory)).setText("Memory Class: "+memoryClass+"MB | "+largeMemoryClass+"MB");
        
        TextView email = (TextView)_rootLayout.findViewById(R.id.solrerixEmail);
        SpannableString emailString = new SpannableString(_context.getString(R.string.solrerixEmail));
        Linkify.addLinks(emailString, Linkify.EMAIL_ADDRESSES);
        email.setText(emailString);
        email.setTextColor(Color.rgb(0, 180, 255));
        email.setMovementMethod(LinkMovementMethod.getInstance());
        // A tap builds a mailto URI with an HTML-encoded subject and offers it through a chooser.
        // "Mobile Feedback" contains no characters that htmlEncode changes.
        email.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View arg0)
            {
                String recipient = "info@company.example";
                String subject = "Mobile Feedback";
                String mailTo = "mailto:" + recipient +  "?subject=" + TextUtils.htmlEncode(subject);

                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse(mailTo));
                try
                {
                    // If no activity can handle the chooser intent, the ActivityNotFoundException
                    // is caught and the user is told that no email client exists.
                    _context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                }
                catch (ActivityNotFoundException e)
                {
                    _feedback.InformUser("There are no email clients installed.");
                }

            }
        });

        // Because Show runs here, constructing an AboutPopup is enough to display it.
        Show();
	}

	private void Show()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(_context);
        alert.setView(_rootLayout);
        _alertDialog = alert.create();
        _alertDialog.show();
	}
}
