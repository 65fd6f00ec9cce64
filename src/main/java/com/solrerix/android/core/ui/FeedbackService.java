package com.solrerix.android.core.ui;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.solrerix.android.core.AndroidHelperMethods;

/**
 * A service that provides methods for communicating with the user consistently across the application
 */

@Singleton
public class FeedbackService {
	/**
	 * A Provider is kept instead of a Context so that each message uses whatever context it
	 * supplies at that moment.
	 */
	Provider<Context> _contextProvider;

	@Inject
	public FeedbackService(Provider<Context> contextProvider) {
		this._contextProvider = contextProvider;
	}

	/**
	 * Throwable overloads always pass onlyOnce true, and string overloads pass false. Neither flag
	 * changes the output in this class.
	 */
	public void InformUser(Throwable t) { InformUser(t, false);	}

	/**
	 * Displays the exception message in a toast
	 * @param t The exception 
	 */
	public void InformUser(Throwable t, boolean LogData) {
		String message = t.getMessage();
		// This covers exceptions created without a message, whose toString() still gives at least
		// the class name.
		if (message == null) { message = t.toString(); }
		InformUser(message, LogData, true);
	}
	
	/**
	 * Displays a message to the user
	 * @param message The message to display
	 */
	public void InformUser(String message) {
		InformUser(message, false, false);
	}
	/**
	 * Displays a message to the user
	 * @param message The message to display
	 * @param LogData Currently not used
	 */
	public void InformUser(String message, boolean LogData) { 
		InformUser(message, LogData, false);	
	}
	/**
	 * Displays a message to the user in a long toast
	 * @param message The message to display
	 * @param LogData Currently not used
	 * @param onlyOnce Currently not used
	 */
	public void InformUser(String message, boolean LogData, boolean onlyOnce) {
		
		// Every overload ends here, and LogData and onlyOnce are ignored; each call shows a new
		// long toast.
		AndroidHelperMethods.LongToastShow(_contextProvider.get(), message);
	}
}
