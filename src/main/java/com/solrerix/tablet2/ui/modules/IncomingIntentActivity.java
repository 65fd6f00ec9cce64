/*
 * An activity opened by an incoming intent. It logs the intent and shows RecentsFragment when the
 * intent carries a PDF. A PDF is recognised either by the intent's own MIME type or by the type of
 * an intent wrapped in its EXTRA_INTENT extra. Any other intent is only logged, and no fragment is
 * added.
 */
package com.solrerix.tablet2.ui.modules;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.google.inject.Inject;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.services.LoggingService;

import roboguice.activity.RoboFragmentActivity;

public class IncomingIntentActivity extends RoboFragmentActivity {

	@Inject LoggingService _logger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_intent);

        final Intent intent = getIntent();
		final String type = intent.getType();

		LogIntent(intent);

		// A prefix match also accepts PDF MIME types that carry trailing parameters.
		if (type != null && type.startsWith("application/pdf")) {

			HandleSendPDF();

		} else if (intent.getParcelableExtra(Intent.EXTRA_INTENT) != null &&
				   ((Intent)intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType() != null &&
				   ((Intent)intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType().startsWith("application/pdf")) {

			// Some intents are 'wrapped' in an Intent.ACTION_CHOOSER intent. Basically like a package containing the 'actual' intent

			LogIntent((Intent)intent.getParcelableExtra(Intent.EXTRA_INTENT));
			// The wrapped inner intent is logged as well, so both the outer and the inner intent
			// appear in the log before the same fragment is shown.
			HandleSendPDF();
		}

    }

	void HandleSendPDF() {

		FragmentManager fm = getSupportFragmentManager();
		// When the fragment manager already holds the recents fragment, for example after the
		// activity is recreated, no second copy is added.
		if (fm.findFragmentByTag("recents") != null) {
			return;
		}
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.fragment_placeholder, new RecentsFragment(), "recents");
		// commitNow runs the transaction synchronously, so the fragment is attached before the
		// method returns.
		ft.commitNow();
	}

	private void LogIntent(Intent intent) {

		// toUri(0) writes the action, type and extras into one string. Its semicolon separators
		// become newlines so each part sits on its own log line.
		final String allExtras = intent.toUri(0).replace(";", "\n");
		_logger.Log("Intent", "Intent Received", intent.getAction(), allExtras);
	}
}
