/*
 * Base activity that owns one view model and binds Android widgets to its properties and commands.
 * onCreate either restores the model from the saved-state bundle under key "VM" or builds a new
 * one by reflection through getTypeForReflection. It then gives the model a callback that returns
 * this activity, and only new models go through initializeNewViewModel. The bind, bindVisibility
 * and bindSearchView helpers push the current property value into a widget and register a change
 * handler for later updates. Where the widget can edit the value, they also write edits back to
 * the model. Menu commands are kept by item id and run from onOptionsItemSelected, and onResume
 * may clear the auth token when it is near expiry.
 */
package com.solrerix.android.core.binding;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.solrerix.android.core.ui.ContextTrackingActivity;
import com.solrerix.android.core.ui.DataPager;
import com.solrerix.core.IFunc;
import com.solrerix.core.binding.BindableCommand;
import com.solrerix.core.binding.IAsync;
import com.solrerix.core.binding.PropertyDef;
import com.solrerix.rest.ITokenProvider;
import com.solrerix.rest.core.AuthorizationToken;

import java.util.Date;
import java.util.HashMap;

@SuppressWarnings("unused")
public abstract class BindableActivity<ViewModelType extends AndroidViewModel> extends ContextTrackingActivity {
	public static int ON_BACK_PRESSED = 263;

	public ViewModelType ViewModel;

	@Inject
	Application _application;

	/**
	 * Maps a menu item id to its command; filled by bind(Menu, int, BindableCommand) and read by
	 * MenuItemClicked. Binding the same id again replaces the earlier command.
	 */
	private HashMap<Integer, BoundCommand> _boundMenuCommands = new HashMap<>();

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A bundle without "VM" counts as a fresh start, so the model is built anew rather than
		// cast from a missing entry.
		boolean hasBundle = (savedInstanceState != null && savedInstanceState.containsKey("VM"));
		if (hasBundle) {
			ViewModel = (ViewModelType)savedInstanceState.getSerializable("VM");
		} else {
			ViewModel = this.getNewModel();
		}

		final BindableActivity activity = this;
		// Set on both paths: the callback field is transient and is not carried through
		// serialization, so a restored model needs it again.
		ViewModel.setOnActivityNeeded(new IFunc<Activity>() {
			@Override
			public Activity Do() {
				return activity;
			}
		});

		// Restored models keep their saved state and skip the initialization hook that new models
		// get.
		if (!hasBundle) {
			initializeNewViewModel(ViewModel);
		}
	}

	/**
	 * The class from getTypeForReflection needs a public no-argument constructor. A missing one is
	 * reported with its own message, and any other reflective failure is wrapped in a
	 * RuntimeException.
	 */
	public ViewModelType getNewModel() {
		try {
			return getTypeForReflection().getConstructor().newInstance();
		} catch (NoSuchMethodException ex) {
			throw new RuntimeException("ViewModel must have parameterless constructor.", ex);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	protected void initializeNewViewModel(ViewModelType vm) {
		//do nothing, allow children to override
	}

	protected abstract Class<ViewModelType> getTypeForReflection();

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stored under "VM", the key onCreate looks for when restoring.
		outState.putSerializable("VM", ViewModel);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		// Models that run background work have it cancelled whenever the activity stops.
		if (ViewModel instanceof IAsync)
			((IAsync)ViewModel).cancelAsynchronousOperations();
		super.onStop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Bound menu commands take precedence, and unbound ids fall through to the base class.
		if (MenuItemClicked(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		//default to 5 minutes here.
		ClearTokenIfNotValidFor(5);

		super.onResume();
	}

	@Inject
	private ITokenProvider _tokenProvider;

	/**
	 * Skips the check when the token is not flagged for decoding or the model opts out. Any
	 * exception while reading the expiry clears the token.
	 */
	public void ClearTokenIfNotValidFor(int numberOfMinutes) {
		AuthorizationToken token = _tokenProvider.getToken();
		if (!token.DecodeToken) {
			return;
		}

		if (ViewModel.disableTokenChecking()) {
			return;
		}

		try {
			// A token without a payload is left alone.
			if (token.Payload != null && !IsTokenValidForNumberOfMinutes(numberOfMinutes))
				_tokenProvider.ClearToken();
		} catch (Exception e) {
			_tokenProvider.ClearToken();
		}
	}

	/**
	 * True when there is no payload. Otherwise the expiry must lie more than the given minutes
	 * ahead: with 5 minutes, a token expiring in 6 minutes is valid and one expiring in 4 is not.
	 * A null expiry counts as invalid. Multiplying by 60000L keeps the arithmetic in long.
	 */
	public boolean IsTokenValidForNumberOfMinutes(int numberOfMinutes) {
		AuthorizationToken token = _tokenProvider.getToken();
		if (token.Payload != null) {
			Date now = new Date();
			Date expiration = token.Payload.GetExpirationDate();
			if (expiration == null || now.getTime() > (expiration.getTime() - (numberOfMinutes * 60000L))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same expiry test as ClearTokenIfNotValidFor, but it does not consult the model's
	 * disableTokenChecking.
	 */
	public void ClearTokenIfNotValidIgnoringOfflineStateFor(final int numberOfMinutes) {
		AuthorizationToken token = _tokenProvider.getToken();
		if (!token.DecodeToken) {
			return;
		}

		try {
			if (token.Payload != null) {
				Date now = new Date();
				Date expiration = token.Payload.GetExpirationDate();
				if (expiration == null || now.getTime() > (expiration.getTime() - (numberOfMinutes * 60000L))) {
					_tokenProvider.ClearToken();
				}
			}
		} catch (Exception e) {
			_tokenProvider.ClearToken();
		}
	}

	/**
	 * Returning true tells onOptionsItemSelected that the click was handled.
	 */
	protected boolean MenuItemClicked(MenuItem item) {
		if (_boundMenuCommands.containsKey(item.getItemId())) {
			_boundMenuCommands.get(item.getItemId()).AttemptExecute();
			return true;
		}

		return false;
	}

	protected void bind(final EditText editText, final PropertyDef<String> property) {
		// The one-element array lets the lambdas share a mutable flag, since captured locals must
		// be effectively final. The flag is raised while typing writes to the model, so the
		// resulting change notification does not call setText and re-enter onTextChanged.
		final boolean[] ignorePropertyChanges = new boolean[] { false };

		editText.setText(ViewModel.runPropertyGetter(property));
		ViewModel.addPropertyChangedHandler(property, (p, v) -> {
			if (ignorePropertyChanges[0]) {
				return;
			}

			editText.setText(v);
		});

		// Properties without a setter get one-way binding: the field shows model changes, but
		// edits are not written back.
		if (ViewModel.propertyHasSetter(property)) {
			editText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
					ignorePropertyChanges[0] = true;
					ViewModel.runPropertySetter(property, charSequence.toString());
					ignorePropertyChanges[0] = false;
				}

				@Override
				public void afterTextChanged(Editable editable) {

				}
			});
		}
	}

	/**
	 * Uses getValueAsString so a property of any type can be shown. The handler re-reads the value
	 * instead of using v.
	 */
	protected void bind(final TextView view, PropertyDef property) {
		view.setText(ViewModel.getValueAsString(property));
		ViewModel.addPropertyChangedHandler(property, (p, v) -> {
			String value = ViewModel.getValueAsString(p);
			view.setText(value);
		});
	}

	protected void bind(final Button button, final BindableCommand command) {
		button.setOnClickListener(v -> command.AttemptExecute());

		// Without CanExecute the button keeps its current visibility. With it, the button is
		// hidden with GONE while CanExecute is false or null.
		if (command.CanExecute != null) {
			setVisibilityOf(button, command.CanExecute);
			ViewModel.addPropertyChangedHandler(command.CanExecute, (p, v) -> {
				setVisibilityOf(button, command.CanExecute);
			});
		}
	}

	protected void bind(final ImageView view, final BindableCommand command) {
		view.setOnClickListener(v -> command.AttemptExecute());

		if (command.CanExecute != null) {
			setVisibilityOf(view, command.CanExecute);
			ViewModel.addPropertyChangedHandler(command.CanExecute, (p, v) -> {
				setVisibilityOf(view, command.CanExecute);
			});
		}
	}

	protected void bind(
		final DataPager pager,
		final PropertyDef<Integer> pageSizeProperty,
		final PropertyDef<Integer> pageNumberProperty,
		final PropertyDef<Integer> maxPagesProperty,
		final BindableCommand command) {

		// Here the flag guards the other direction. While model changes are pushed into the pager,
		// the refresh listener ignores any callbacks those setters raise, so it neither writes the
		// page number back nor reruns the command.
		final boolean[] ignorePropertyChanges = new boolean[] { false };

		// Only page size and max pages are seeded; the page number reaches the pager only through
		// later change notifications.
		pager.setPageSize(ViewModel.runPropertyGetter(pageSizeProperty));
		pager.setMaxPages(ViewModel.runPropertyGetter(maxPagesProperty));

		ViewModel.addPropertyChangedHandler(pageSizeProperty, (p, v) -> {
			//Prevent an infinite loop of notifications using a flag
			ignorePropertyChanges[0] = true;
			pager.setPageSize(v);
			ignorePropertyChanges[0] = false;
		});
		ViewModel.addPropertyChangedHandler(pageNumberProperty, (p, v) -> {
			//Prevent an infinite loop of notifications using a flag
			ignorePropertyChanges[0] = true;
			pager.setPageNumber(v);
			ignorePropertyChanges[0] = false;
		});
		ViewModel.addPropertyChangedHandler(maxPagesProperty, (p, v) -> {
			//Prevent an infinite loop of notifications using a flag
			ignorePropertyChanges[0] = true;
			pager.setMaxPages(v);
			ignorePropertyChanges[0] = false;
		});

		// When the page number is writable, a pager-driven page change stores the new number in
		// the model and then runs the command.
		if (ViewModel.propertyHasSetter(pageNumberProperty)) {
			pager.setOnRefreshNeededListener(p -> {
				if (ignorePropertyChanges[0]) {
					return;
				}
				ViewModel.runPropertySetter(pageNumberProperty, p.getPageNumber());
				command.AttemptExecute();
			});
		}
	}


	protected void bindTitle(final Activity activity, final PropertyDef<String> property) {
		activity.setTitle(ViewModel.runPropertyGetter(property));
		ViewModel.addPropertyChangedHandler(property, (p, v) -> activity.setTitle(v));
	}

	protected void bindSearchView(final Menu menu, final int id, final PropertyDef<String> property, final BindableCommand command) {

		//Set up a flag to indicate when change notifications come in from the VM that we should ignore because the change originated in
		//this instance of BindableActivity. Otherwise, we could have an infinite loop of notifications - 
		//keystroke -> bang out to vm -> notification back to here saying that VM has changed (which at any rate we already knew) -> keystroke etc.
		final boolean[] ignorePropertyChanges = new boolean[] { false };

		final MenuItem item = menu.findItem(id);
		final SearchView searchView = (SearchView)item.getActionView();

		searchView.setFocusable(false);  //avoid sometimes having the keyboard ominously pop up

		// Passing false here and in the handler sets the text without submitting the query.
		searchView.setQuery(ViewModel.runPropertyGetter(property), false);
		ViewModel.addPropertyChangedHandler(property, (p, v) -> {
			if (ignorePropertyChanges[0]) {
				return;
			}

			searchView.setQuery(v, false);
		});

		// The search item is shown only while CanExecute is true.
		if (command.CanExecute != null) {
			bindVisibility(item, command.CanExecute);
		}

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// The command runs on every submission. An empty query also collapses the search
				// view back to its icon.
				command.AttemptExecute();
				if (query != null && !query.isEmpty()) {
					clearFocusAndCloseKeyboardFrom(searchView);
					return true;
				} else {
					clearFocusAndCloseKeyboardFrom(searchView);
					searchView.setIconified(true);
					return true;
				}
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Empty text is stored as null, so clearing the box sets the property to null.
				if (newText != null && newText.isEmpty()) {
					newText = null;
				}

				ignorePropertyChanges[0] = true;
				ViewModel.runPropertySetter(property, newText);
				ignorePropertyChanges[0] = false;

				// Runs the command only when the box is cleared; ordinary keystrokes just update
				// the property and wait for submit.
				if ((newText == null || newText.isEmpty())) {
					command.AttemptExecute();
				}

				return true;
			}
		});
	}

	private void clearFocusAndCloseKeyboardFrom(SearchView searchView) {
		// The keyboard is hidden through whichever view holds focus, which may not be the search
		// view. The search view then loses focus either way.
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		searchView.clearFocus();
	}

	protected void bindVisibility(final MenuItem menuItem, final PropertyDef<Boolean>... properties) {
		// The item is shown only while every property is true, and a null value counts as false.
		// With no properties, the item stays visible.
		final boolean visible = AllPropertiesAreTrue(properties);
		menuItem.setVisible(visible);

		for (PropertyDef<Boolean> property : properties) {
			// Each property gets its own handler that re-checks all of them, so a change in any
			// one updates the item.
			ViewModel.addPropertyChangedHandler(property, (p, v) -> {
				boolean shouldBeVisible = AllPropertiesAreTrue(properties);
				menuItem.setVisible(shouldBeVisible);
			});
		}
	}

	/**
	 * Stops at the first property that is false or null.
	 */
	private boolean AllPropertiesAreTrue(final PropertyDef<Boolean>[] properties) {
		boolean allAreTrue = true;
		for (PropertyDef<Boolean> property : properties) {
			Boolean value = ViewModel.runPropertyGetter(property);
			if (value == null || !value) {
				allAreTrue = false;
				break;
			}
		}
		return allAreTrue;
	}

	protected void bindVisibility(Menu menu, final int id, final PropertyDef<Boolean>... properties) {
		MenuItem item = menu.findItem(id);
		bindVisibility(item, properties);
	}

	protected void bindVisibility(final View view, final PropertyDef<Boolean> property, final int hiddenVisibility) {
		setVisibilityOf(view, property, hiddenVisibility);

		ViewModel.addPropertyChangedHandler(property, (p, v) -> {
			setVisibilityOf(view, p, hiddenVisibility);
		});
	}

	protected void bindVisibility(final View view, final PropertyDef<Boolean> property) {
		bindVisibility(view, property, View.GONE);
	}

	/**
	 * Shows the view while the property is non-null. When hidden, it uses INVISIBLE, so it keeps
	 * its layout space.
	 */
	protected void bindVisibilityToHasValue(final View view, final PropertyDef property) {
		Object value = ViewModel.runPropertyGetter(property);
		setVisibilityOf(view, value != null);

		ViewModel.addPropertyChangedHandler(property, (p, v) -> {
			setVisibilityOf(view, v != null);
		});
	}

	protected void bindVisibilityToHasValue(final Menu menu, final int id, final PropertyDef property) {
		Object value = ViewModel.runPropertyGetter(property);
		MenuItem item = menu.findItem(id);
		item.setVisible(value != null);

		ViewModel.addPropertyChangedHandler(property, (p, v) -> {
			// Mirrors the View overload, but toggles the menu item's visibility instead.
			item.setVisible(v != null);
		});
	}

	/**
	 * Registers the command for MenuItemClicked, and the item's visibility follows CanExecute if
	 * present.
	 */
	protected void bind(Menu menu, final int id, final BindableCommand command) {
		MenuItem item = menu.findItem(id);
		_boundMenuCommands.put(id, new BoundCommand(command, id));

		if (command.CanExecute != null) {
			bindVisibility(item, command.CanExecute);
		}
	}

	protected void setOpacityOf(View view, final PropertyDef<Boolean> property) {
		// Full opacity when true and dimmed to 30% when false. This is applied once, not bound to
		// later changes.
		if (ViewModel.runPropertyGetter(property)) {
			view.setAlpha(1.0f);
		} else {
			view.setAlpha(.3f);
		}
	}

	protected void setVisibilityOf(View view, final PropertyDef<Boolean> property, final int hiddenVisibility) {
		Boolean visible = ViewModel.runPropertyGetter(property);
		// A null property value is treated as hidden.
		setVisibilityOf(view, (visible != null) ? visible : false, hiddenVisibility);
	}

	protected void setVisibilityOf(View view, boolean visible, final int hiddenVisibility) { //(View.INVISIBLE) (View.GONE)
		if (visible) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(hiddenVisibility); //(View.INVISIBLE) (View.GONE)
		}
	}

	protected void setVisibilityOf(View view, boolean visible) {
		// The boolean form hides with INVISIBLE, while the property form below hides with GONE.
		setVisibilityOf(view, visible, View.INVISIBLE);
	}

	protected void setVisibilityOf(View view, final PropertyDef<Boolean> property) {
		setVisibilityOf(view, property, View.GONE);
	}
}
