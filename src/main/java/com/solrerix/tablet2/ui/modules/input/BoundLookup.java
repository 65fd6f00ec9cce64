/*
 * Builds a form input for a lookup field: a row with one editable text field, zero or more
 * read-only companion fields and a search button that opens a data-driven selection popup. The
 * bound value is a lookup code, and the visible fields show display values for that code. Online,
 * those values come from REST calls through the data provider; offline, they come from local
 * header and valid-value repositories. Text typed into the editable field is resolved to a code by
 * a REST lookup, or is stored as a manual value on the offline controller. UpdateDisplay is the
 * shared refresh step after every value change, and the isCurrentlyInvalidManualValue flag carries
 * a rejected entry through to Validate.
 */
package com.solrerix.tablet2.ui.modules.input;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.android.core.ui.LoadingIndicator;
import com.solrerix.android.core.ui.input.InputFieldBase;
import com.solrerix.android.core.ui.input.TextInput;
import com.solrerix.android.core.ui.input.validation.IRequirable;
import com.solrerix.android.core.ui.input.validation.IValidate;
import com.solrerix.android.core.ui.input.validation.RequiredValidator;
import com.solrerix.android.core.ui.input.validation.ValidationResult;
import com.solrerix.core.business.IJSONSelfSerialize;
import com.solrerix.core.business.IPreventContinue;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.forms.FormFieldDetail;
import com.solrerix.rest.lookups.DataDrivenLookupProvider;
import com.solrerix.tablet2.offline.OfflineObjectController;
import com.solrerix.tablet2.repositories.OfflineFieldValidValueRepository;
import com.solrerix.tablet2.repositories.OfflineHeaderRepository;
import com.solrerix.tablet2.repositories.dataobjects.OfflineField;
import com.solrerix.tablet2.repositories.dataobjects.OfflineHeaderInformation;
import com.solrerix.tablet2.services.LoggingService;
import com.solrerix.tablet2.ui.modules.input.popups.DataDrivenPopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BoundLookup extends BoundInputBase<String> implements IRequirable {
	@Inject DataDrivenLookupProvider _dataProvider;
	@Inject LoggingService _logging;
	@Inject FeedbackService _feedback;
	@Inject OfflineHeaderRepository _headerRepo;
	@Inject OfflineFieldValidValueRepository _valueRepo;
	
	/**
	 * Spinner centered over the row; it is shown while a display-value fetch or manual-value
	 * lookup runs.
	 */
	private final LoadingIndicator _loadingIndicator;
	private ImageButton _popupButton;
	private TextInput _inputField;
	/**
	 * Holds the running display-value fetch so a newer UpdateDisplay can cancel it and a stale
	 * result cannot overwrite fresher values.
	 */
	private FetchTask _displayValueFetch;
	/**
	 * Insertion order is kept, so the first entry is always the editable field created at index 0;
	 * getOfflineDisplayField relies on this.
	 */
	private HashMap<String, TextInput> _displayFields = new LinkedHashMap<String, TextInput>();
	private ArrayList<String> _propertiesToShow;
	private Context _context;
	private TextView _label;
	private int _expectedLabelColor;
	/**
	 * _shouldHidePopup stays true once offline mode finds no header information, so UpdateReadOnly
	 * never shows the search button again.
	 */
	private boolean isCurrentlyInvalidManualValue, _shouldHidePopup;
	public ArrayList<IValidate> Validators = new ArrayList<>();
	private IPreventContinue _blocker;

	public BoundLookup(Context context, FormFieldDetail formField, int fieldId, IPreventContinue blockerIPreventContinue, boolean ignoreAdditionalProperties) {
		super(context, formField, String.class, fieldId);
		_context = context;
		_blocker = blockerIPreventContinue;

		AndroidHelperMethods.RoboInject(this);

		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		_label = new TextView(getContext());
		if (FormFieldDetail.Required) {
			_label.setText("*" + formField.DisplayName);
			_label.setTextColor(AndroidHelperMethods.SolrerixOrange);
		}
		else
			_label.setText(formField.DisplayName);
		_expectedLabelColor = _label.getCurrentTextColor();

		layout.addView(_label);

		RelativeLayout rowLayout = new RelativeLayout(getContext());
		layout.addView(rowLayout);

		// One field per property to show, unless the caller asks for only the primary field.
		int displayFieldCount = get_propertiesToShow().size();

		if (ignoreAdditionalProperties)
			displayFieldCount = 1;

		// Ids start at 1 so that each field can be placed RIGHT_OF the previous field's id. With
		// three properties the ids are 1, 2 and 3, field 2 sits right of 1, field 3 right of 2,
		// and the popup button right of 3. Each field requests an equal share of the width (1/3
		// each here).
		for (int index = 0; index < displayFieldCount; index++) {
			TextInput textInput = new TextInput(getContext());
			int id = index + 1;
			textInput.setId(id);
			textInput.setWidth(GetEstimatedWidthDivision(1d / displayFieldCount));

			RelativeLayout.LayoutParams relativeParam = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT
			);

			if(index != 0) {
				relativeParam.addRule(RelativeLayout.RIGHT_OF, index);
			}

			rowLayout.addView(textInput, relativeParam);

			// Only the first field accepts typing; its changes go to manualValueEntered, and the
			// other fields only display looked-up values.
			if (index == 0) {
				_inputField = textInput;

				_inputField.setDisplayName(formField.DisplayName);
				_inputField.setValueChangedHandler(manualValueEntered);
			}
			else
				textInput.setIsReadOnly(true);

			// Each field is keyed by the property it displays, so a REST result can be routed to
			// it positionally through get_propertiesToShow.
			_displayFields.put(get_propertiesToShow().get(index), textInput);
		}

		_loadingIndicator = new LoadingIndicator(getContext());
		_loadingIndicator.setVisibility(GONE);
		RelativeLayout.LayoutParams inputParam = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);

		// -1 is RelativeLayout.TRUE, which turns the rule on.
		inputParam.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		rowLayout.addView(_loadingIndicator, inputParam);

		_popupButton = new ImageButton(getContext());
		_popupButton.setImageResource(android.R.drawable.ic_menu_search);
		_popupButton.setBackgroundResource(AndroidHelperMethods.GetSelectableItemBackground(getContext()));

		_popupButton.setOnClickListener((view) -> OpenPopup());

		RelativeLayout.LayoutParams popupButtonParam = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);

		// The popup button goes right of the last field's id, which equals the field count.
		if (displayFieldCount != 0) {
			popupButtonParam.addRule(RelativeLayout.RIGHT_OF, displayFieldCount);
		}

		rowLayout.addView(_popupButton, popupButtonParam);

		// A required field gets a RequiredValidator, which Validate runs together with the
		// manual-entry check.
		if (formField.Required) {
			RequiredValidator requiredField = new RequiredValidator(this);
			requiredField.setFaultMessage(formField.DisplayName + " is required");
			Validators.add(requiredField);
		}

		addView(layout);
	}

	@Override
	public void set_useOfflineData(boolean value) {
		if (value) {
			// The offline form field carries an ID used to look up the column headers for this
			// lookup's valid values.
			int controlID = ((OfflineField)this.FormFieldDetail).ID;
			OfflineHeaderInformation lookupHeaderInfo = _headerRepo.getHeaderFor(controlID);
			if (lookupHeaderInfo == null) {
				// without header information the popup can't work offline
				_shouldHidePopup = true;
				_popupButton.setVisibility(INVISIBLE);
			}
		}
		// The popup check runs before the base class is told about the mode change.
		super.set_useOfflineData(value);
	}

	private void setIsLoading(boolean isLoading) {
		if (isLoading) {
			_loadingIndicator.setVisibility(VISIBLE);
		}
		else {
			_loadingIndicator.setVisibility(GONE);
		}
	}

	private void OpenPopup() {
		// Offline, the popup is seeded with the text the user sees; online, it is seeded with the
		// bound code.
		String currentValue = "";
		if (get_useOfflineData())
			currentValue = this.getOfflineDisplayField().getCurrentValue();
		else
			currentValue = get_boundValueAsString();

		// Clears focus from whatever view holds it before the popup opens; this assumes the
		// context is an Activity.
		View currentFocus = ((Activity) _context).getCurrentFocus();
		if (currentFocus != null)
			currentFocus.clearFocus();

		IJSONSelfSerialize serializableModel = null;
		// The data source is passed to the popup only when it can serialize itself, and null
		// otherwise.
		if (_dataSource instanceof IJSONSelfSerialize)
			serializableModel = (IJSONSelfSerialize) _dataSource;

		DataDrivenPopup checkboxPopup = DataDrivenPopup.Show(getContext(), FormFieldDetail, FormFieldDetail.DisplayName, currentValue, serializableModel, get_useOfflineData());

		// A popup selection replaces any earlier rejected manual entry. Offline, the stored manual
		// value is removed so that the chosen code, not the typed text, is what hasValue and
		// UpdateDisplay see.
		checkboxPopup.setOnSelectionHandler((String newValue) -> {
			isCurrentlyInvalidManualValue = false;
			ApplyValueToDataSource(newValue);

			if (get_useOfflineData()) {
				OfflineObjectController controller = (OfflineObjectController)_dataSource;
				controller.removeManualValue(FormFieldDetail.PropertyName);
			}

			UpdateDisplay();
		});
	}

	private void UpdateDisplay() {
		final String currentValue = get_boundValueAsString();

		// A non-empty code triggers a fetch of display values. An empty or null code clears the
		// fields and, offline, shows any manual value instead.
		if (currentValue != null && !currentValue.isEmpty()) {
			if (get_useOfflineData()) {
				TextInput offlineField = this.getOfflineDisplayField();
				// With a resolved code offline, the typed text is replaced by looked-up text, so
				// editing is locked.
				offlineField.setIsReadOnly(true);
			}

			if (_displayValueFetch != null)
				_displayValueFetch.cancel(true);

			setIsLoading(true);

			if (get_useOfflineData()) {
				_displayValueFetch = new FetchTask<String>(_context) {

					@Override
					protected String Get() throws Exception {
						int controlID = ((OfflineField)BoundLookup.this.FormFieldDetail).ID;
						OfflineHeaderInformation headers = _headerRepo.getHeaderFor(controlID);
						// Without header information the raw code itself is shown.
						if (headers == null)
							return currentValue;

						// Offline, the repository returns the valid-value row whose primary-code
						// column matches currentValue. The first two columns are joined for
						// display: ["A12", "Main Pump"] becomes "A12 - Main Pump", a single column
						// is shown alone, and no match shows "---".
						int primaryCodeIndex = headers.getIndexOfHeaderToPullValueFrom();
						int numberOfDisplayValues = headers.getHeaders().size();
						ArrayList<String> displayValues = _valueRepo.getValuesFor(controlID, numberOfDisplayValues, primaryCodeIndex, currentValue);
						if (displayValues != null) {
							String result = displayValues.get(0);
							if (displayValues.size() > 1)
								result += " - " + displayValues.get(1);
							return result;
						}
						return "---";
					}

					@Override
					protected void resultReceived(final FetchTaskResult<String> result) {
						setIsLoading(false);

						if (result.Error != null) {
							_feedback.InformUser("There was an error fetching " + BoundLookup.this.FormFieldDetail.DisplayName + "'s display values. See log for details.");
							_logging.Log("Module Form", "Value Lookup Offline Display Values", result.Error);
						}
						else {
							BoundLookup.this.getOfflineDisplayField().setCurrentValue(result.Value);
						}
					}
				};
				_displayValueFetch.executeInParallel();
			}
			else {
				_displayValueFetch = new RESTTask<ArrayList<String>>(getContext()) {
					@Override
					protected RESTCallResult<ArrayList<String>> Get() throws Exception {
						// Online, the server returns one display value per property to show, in
						// the same order.
						return _dataProvider.GetAlternateDisplayValues(FormFieldDetail.LookupUrl, (IJSONSelfSerialize) _dataSource);
					}

					@Override
					protected void resultReceived(final FetchTaskResult<RESTCallResult<ArrayList<String>>> result) {
						setIsLoading(false);
						_displayValueFetch = null;

						if (result.Error != null) {
							_feedback.InformUser("There was an error fetching " + BoundLookup.this.FormFieldDetail.DisplayName + "'s display values. See log for details.");
							_logging.Log("Module Form", "Value Lookup Display Values", result.Error);
						}
						else {
							if (!result.Value.isSuccess()) {
								_feedback.InformUser("There was an error fetching " + BoundLookup.this.FormFieldDetail.DisplayName + "'s display values. See log for details.");
							}
							else {
								ArrayList<String> requestedProperties = get_propertiesToShow();
								ArrayList<String> values = result.Value.Content;

								// An empty list blanks every display field. Otherwise values are
								// matched by position to the properties to show, and any surplus
								// on either side is ignored: two values for three properties fill
								// only the first two fields.
								if (values.size() == 0) {
									for (TextInput displayField : _displayFields.values()) {
										displayField.setCurrentValue("");
									}
								}
								else {
									for (int index = 0; index < requestedProperties.size() && index < values.size(); index++) {
										TextInput field = _displayFields.get(requestedProperties.get(index));
										if (field != null)
											field.setCurrentValue(values.get(index));
									}
								}
							}
						}
					}
				};

				_displayValueFetch.executeInParallel();
			}
		}
		else {
			// Offline with no code, the first field becomes editable again unless the control is
			// read-only, and it shows whatever manual text the controller has stored for this
			// property.
			clearFieldValues();

			if (get_useOfflineData()) {
				TextInput offlineField = this.getOfflineDisplayField();
				offlineField.setIsReadOnly(this.getReadOnly());

				OfflineObjectController controller = (OfflineObjectController)_dataSource;
				offlineField.setCurrentValue(controller.getManualValue(FormFieldDetail.PropertyName));
			}
		}
	}

	/**
	 * Returns the editable field, because it is the first map entry. It returns null only if no
	 * fields were created.
	 */
	private TextInput getOfflineDisplayField() {
		Iterator<Map.Entry<String, TextInput>> iterator = _displayFields.entrySet().iterator();
		if (iterator.hasNext()) {
			TextInput field = iterator.next().getValue();
			return field;
		}

		return null;
	}

	private void clearFieldValues() {
		// Offline mode uses a single visible field, so only that field is cleared. Online, each
		// field keyed by a property to show is blanked.
		if (get_useOfflineData()) {
			TextInput displayField = this.getOfflineDisplayField();
			displayField.setCurrentValue("");
		}
		else {
			ArrayList<String> requestedProperties = get_propertiesToShow();
			for (int index = 0; index < requestedProperties.size(); index++) {
				TextInput field = _displayFields.get(requestedProperties.get(index));
				if (field != null)
					field.setCurrentValue("");
			}
		}
	}

	@Override
	protected void ApplyValueToUI(String value) {
		UpdateDisplay();
	}

	@Override
	public void ApplyFormDefault() {
		String defaultValue = FormFieldDetail.DefaultValue;
		// A null or empty default leaves the current value untouched.
		if (TextUtils.isEmpty(defaultValue))
			return;

		ApplyValueToDataSource(defaultValue);
		UpdateDisplay();
	}

	@Override
	public ArrayList<ValidationResult> Validate() {
		ArrayList<ValidationResult> results = new ArrayList<>();
		for (IValidate validator : this.Validators) {
			ValidationResult result = validator.validate();
			if (!result.isValid()) {
				results.add(result);
			}
		}
		if (this.isCurrentlyInvalidManualValue) {
			results.add(new ValidationResult(false, "Invalid Value for " + this.FormFieldDetail.DisplayName));
		}
		return results;
	}

	@Override
	protected void UpdateReadOnly(boolean readOnly) {
		_inputField.setIsReadOnly(readOnly);

		// Read-only shows a darkened green label and hides search. Editable restores the label
		// color captured at construction and shows search unless offline mode disabled it.
		if (readOnly) {
			_label.setTextColor(AndroidHelperMethods.SolrerixGreenDarkened);
			_popupButton.setVisibility(INVISIBLE);
		}
		else {
			_label.setTextColor(_expectedLabelColor);
			if (_shouldHidePopup)
				_popupButton.setVisibility(INVISIBLE);
			else
				_popupButton.setVisibility(VISIBLE);
		}
	}

	@Override
	public boolean hasValue() {
		String response = _dataSource.getPropertyValue(FormFieldDetail.PropertyName);
		if (response == null || response.isEmpty()) {
			if (get_useOfflineData()) {
				// check for manual values
				OfflineObjectController controller = (OfflineObjectController)_dataSource;
				String displayValue = controller.getManualValue(FormFieldDetail.PropertyName);
				if (displayValue == null)
					return false;
			}
			else
				return false;
		}

		return true;
	}

	/**
	 * Built once and cached. A comma-separated list such as "Code, Description" becomes ["Code",
	 * "Description"] after trimming. When no list is set, the field's own property name is used
	 * alone.
	 */
	private ArrayList<String> get_propertiesToShow() {
		if (_propertiesToShow == null) {
			_propertiesToShow = new ArrayList<String>();
			if (FormFieldDetail.PropertiesToDisplayInsteadOfThisProperty == null || FormFieldDetail.PropertiesToDisplayInsteadOfThisProperty.isEmpty())
				_propertiesToShow.add(FormFieldDetail.PropertyName);
			else {
				for (String prop : FormFieldDetail.PropertiesToDisplayInsteadOfThisProperty.split(","))
					_propertiesToShow.add(prop.trim());
			}
		}

		return _propertiesToShow;
	}

	@Override
	protected String getUIValue() {
		// Reports the bound code rather than the edited text, because the text may be a display
		// value or unresolved input.
		return this.get_boundValueAsString();
	}

	/**
	 * Shows the rejected text and flags it so Validate reports it. The flag is cleared by the next
	 * manual change or popup selection.
	 */
	public void MarkInvalidManualEntry(String newValue) {
		_inputField.setCurrentValue(newValue);
		isCurrentlyInvalidManualValue = true;
	}

	InputFieldBase.IValueChanged<String> manualValueEntered = new InputFieldBase.IValueChanged<String>() {
		@Override
		public void ValueChanged(String oldValue, final String newValue) {
			// Clearing the text clears the bound code. Offline, it also drops the stored manual
			// value and skips the display refresh. For work-asset fields online, it also clears
			// both AssetCommonID properties.
			boolean isWorkAssetControl = FormFieldDetail.isWorkAsset();

			// Reset this flag; it is set back to true only if the response says the value is invalid
			isCurrentlyInvalidManualValue = false;

			if (newValue == null || newValue.isEmpty()) {
				if (get_useOfflineData()) {
					OfflineObjectController controller = (OfflineObjectController) _dataSource;
					controller.removeManualValue(FormFieldDetail.PropertyName);
					ApplyValueToDataSource(null);
				}
				else {
					if (isWorkAssetControl) {
						_dataSource.setPropertyValue("AssetCommonID1", null);
						_dataSource.setPropertyValue("AssetCommonID2", null);
					}
					ApplyValueToDataSource(null);
					UpdateDisplay();
				}
				return;
			}

			if (isWorkAssetControl) {
				String assetInventoryID = _dataSource.getPropertyValue("AssetInventoryID");
				if (assetInventoryID != null && !TextUtils.isEmpty(assetInventoryID)) {
					// For work assets, an inventory ID outside 2..999 stores the typed text
					// directly as AssetCommonID1 and skips the lookup. For example, 1000 or 1
					// store it directly, while 500 continues to the lookup. A non-numeric ID makes
					// parseInt throw.
					int inventoryID = Integer.parseInt(assetInventoryID);
					boolean storeAsCommonID = (inventoryID > 999 || inventoryID < 2);
					if (storeAsCommonID) {
						_dataSource.setPropertyValue("AssetCommonID1", newValue);
						return;
					}
				}
			}
			
			if (get_useOfflineData()) {
				// Offline, typed text cannot be resolved, so it is kept as a manual value and the
				// bound code is cleared.
				OfflineObjectController controller = (OfflineObjectController) _dataSource;
				controller.addManualValue(FormFieldDetail.PropertyName, newValue);
				ApplyValueToDataSource(null);

				return;
			}

			// The blocker stops the form from continuing until the lookup finishes. The same key
			// is released in resultReceived, on success and on error alike.
			if (BoundLookup.this._blocker != null)
				BoundLookup.this._blocker.BeginBlockingAction("ValidateManual_BoundLookup");

			setIsLoading(true);
			new RESTTask<String>(getContext()) {
				@Override
				protected RESTCallResult<String> Get() throws Exception {
					if (!(_dataSource instanceof IJSONSelfSerialize)) {
						// Without a serializable data source the lookup fails, and the failure
						// surfaces as result.Error.
						throw new RuntimeException();
					}
					return _dataProvider.GetPropertyValueFromInputValue(BoundLookup.this.FormFieldDetail.LookupUrl, newValue, (IJSONSelfSerialize) _dataSource);
				}

				@Override
				protected void resultReceived(FetchTaskResult<RESTCallResult<String>> result) {
					setIsLoading(false);

					if (BoundLookup.this._blocker != null)
						BoundLookup.this._blocker.EndBlockingAction("ValidateManual_BoundLookup");

					if (result.Error != null) {
						_feedback.InformUser("There was an error fetching " + BoundLookup.this.FormFieldDetail.DisplayName + "'s property value. See log for details.");
						_logging.Log("Module Form", "Value Lookup Property Values", result.Error);
					}
					else {
						if (!result.Value.isSuccess()) {
							_feedback.InformUser("There was an error fetching " + BoundLookup.this.FormFieldDetail.DisplayName + "'s property value. See log for details.");
						}
						else {
							String lookupvalue = result.Value.Content;
							// A null Content is not treated as invalid and falls through to be
							// applied as the bound value.
							if (result.Value.Content != null && (TextUtils.isEmpty(lookupvalue) || result.Value.Content.equals("-1") || (isWorkAssetControl && result.Value.Content.equals("0")))) {
								// an empty result, "-1" (or "0" for work assets) means the input matched no lookup value
								_feedback.InformUser("'" + newValue + "' is an invalid value for " + BoundLookup.this.FormFieldDetail.DisplayName + ".");

								isCurrentlyInvalidManualValue = true;
							}
							else {
								// A resolved code becomes the bound value, and UpdateDisplay then
								// fetches its display values.
								ApplyValueToDataSource(result.Value.Content);
								UpdateDisplay();
							}
						}
					}
				}
			}.executeInParallel();
		}
	};
}
