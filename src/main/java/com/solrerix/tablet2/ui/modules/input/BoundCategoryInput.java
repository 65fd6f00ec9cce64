/*
 * Binds a coded category field shown as a code entry box, a read-only description box and a search
 * button. A code can be keyed in, picked from CategoryPopup or set by the form default. Each path
 * writes the code through ApplyValueToDataSource and then fills in the description. The
 * description comes from the type property already on the data source, or from the offline
 * category repositories through an async FetchTask, or is left out when online and typed by hand.
 * UpdateDisplay is the shared redraw and always reads from the data source, not from its callers'
 * arguments.
 */
package com.solrerix.tablet2.ui.modules.input;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.android.core.ui.input.InputFieldBase;
import com.solrerix.android.core.ui.input.TextInput;
import com.solrerix.android.core.ui.input.validation.IRequirable;
import com.solrerix.android.core.ui.input.validation.ValidationResult;
import com.solrerix.rest.forms.FormFieldDetail;
import com.solrerix.tablet2.repositories.OfflineCategoryCodedValueRepository;
import com.solrerix.tablet2.repositories.OfflineDataURLRepository;
import com.solrerix.tablet2.repositories.dataobjects.OfflineCategoryCodedValue;
import com.solrerix.tablet2.repositories.dataobjects.OfflineDataURL;
import com.solrerix.tablet2.services.LoggingService;
import com.solrerix.tablet2.ui.modules.input.popups.CategoryPopup;

import java.util.ArrayList;

public class BoundCategoryInput extends BoundInputBase<String> implements IRequirable {
    private TextInput _codeInput;
    private TextInput _textInput;
    private ImageButton _popupButton;
    private TextView _label;
    /**
     * Captured after the required styling, so restoring it in UpdateReadOnly gives orange for
     * required fields and the default colour otherwise.
     */
    private int _expectedLabelColor;

    @Inject
    OfflineCategoryCodedValueRepository _categoryRepo;

    @Inject
    OfflineDataURLRepository _dataURLRepo;

    @Inject
    FeedbackService _feedback;

    @Inject
    LoggingService _logging;

    private Context _context;

    public BoundCategoryInput(Context context, FormFieldDetail formField, int labelTextColor) {
        super(context, formField, String.class, labelTextColor);

        _context = context;

        // Fills the @Inject repository, feedback and logging fields, which the lookup and popup
        // paths use later.
        AndroidHelperMethods.RoboInject(this);

        //assemble the structure for this
        LinearLayout container = new LinearLayout(this.getContext());
        container.setOrientation(LinearLayout.VERTICAL);

        _label = new TextView(this.getContext());

        if (formField.Required) {
            _label.setText(String.format("*%s", formField.DisplayName));
            _label.setTextColor(AndroidHelperMethods.SolrerixOrange);
        } else
            _label.setText(formField.DisplayName);
        _expectedLabelColor = _label.getCurrentTextColor();
        container.addView(_label);


        LinearLayout fieldContainer = new LinearLayout(this.getContext());
        fieldContainer.setOrientation(LinearLayout.HORIZONTAL);
        container.addView(fieldContainer);

        _codeInput = new TextInput(this.getContext());
        _codeInput.setDisplayName(formField.DisplayName);
        // The code box takes 35% and the description box 65% of the base class's estimated width.
        _codeInput.setWidth(super.GetEstimatedWidthDivision(0.35d));
        fieldContainer.addView(_codeInput);
        _codeInput.setValueChangedHandler(manualValueEntered);

        _textInput = new TextInput(this.getContext());
        _textInput.setWidth(super.GetEstimatedWidthDivision(0.65d));
        fieldContainer.addView(_textInput);
        // The description is display only and is set from lookups, so only the code box raises
        // manualValueEntered.
        _textInput.setIsReadOnly(true);

        _popupButton = new ImageButton(this.getContext());
        _popupButton.setImageResource(android.R.drawable.ic_menu_search);
        _popupButton.setBackgroundResource(AndroidHelperMethods.GetSelectableItemBackground(this.getContext()));
        _popupButton.setOnClickListener(v -> OpenPopup());
        fieldContainer.addView(_popupButton);

        // Required is enforced on the code box alone, and that box is also all that Validate
        // checks.
        if (formField.Required)
            _codeInput.MakeRequired();


        this.addView(container);
    }

    //listen for the user to manually key in the code
    InputFieldBase.IValueChanged<String> manualValueEntered = new InputFieldBase.IValueChanged<String>() {
        @Override
        public void ValueChanged(String oldValue, String newValue) {
            // Offline, the typed code is saved and its description is looked up asynchronously.
            // Online there is no lookup, so the description box and type value are cleared rather
            // than left showing the previous code's text.
            if (get_useOfflineData()) {
                //the user has manually defined this.  Attempt to fetch its description value if it's good
                ApplyValueToDataSource(newValue);
                SetTypeValueForOffline(newValue);
            } else {
                //the user has manually defined a code; just store the value they gave, and leave the description blank
                ApplyValueToDataSource(newValue);
                _textInput.setCurrentValue(null);
                SetTypeValue(null);
            }
        }
    };

    private void SetTypeValueForOffline(String newValue) {
        //a value has been manually entered.  Attempt to find its text value.
        new FetchTask<String>(_context) {
            @Override
            protected String Get() throws Exception {
                // Two-step lookup: the OfflineDataURL record for the field's lookup URL gives the
                // ID that scopes the category search by code. A missing category returns null
                // rather than an error.
                OfflineDataURL u = _dataURLRepo.GetFor(FormFieldDetail.LookupUrl);
                OfflineCategoryCodedValue category = _categoryRepo.GetFor(u.ID, newValue);
                if (category == null)
                    return null;
                else
                    return category.TypeValue;
            }

            @Override
            protected void resultReceived(FetchTaskResult<String> result) {
                // Runs when the background fetch completes. An error leaves the current
                // description as it is and only informs the user and logs.
                if (result.Error != null) {
                    _feedback.InformUser("There was a problem fetching the offline categories. See log for details.");
                    _logging.Log("Module Form", "Get Offline Categories", result.Error);
                } else {
                    SetTypeValue(result.Value);
                    // A found description triggers a redraw from the data source. No match clears
                    // the description box, so an unknown code stays shown with blank text.
                    if (result.Value != null)
                        UpdateDisplay();
                    else
                        _textInput.setCurrentValue(null);
                }
            }
        }.executeInParallel();
    }

    /**
     * Requires _context to be an Activity, since it is cast to read the focused view.
     */
    private void OpenPopup() {
        View currentFocus = ((Activity) _context).getCurrentFocus();
        if (currentFocus != null)
            currentFocus.clearFocus();

        //hide the soft keyboard before showing the popup
        InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is cleared and the soft keyboard hidden first, so neither stays over the popup.
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);

        final BoundCategoryInput THIS = this;
        //launch a popup to get its value
        CategoryPopup.Show(this.getContext(), FormFieldDetail.LookupUrl, this.getUIValue(), this.get_useOfflineData()).setOnSelectionHandler(selection -> {
            // The popup receives the code now in the code box and the offline flag. A null
            // selection clears the code and type on the data source. A real selection stores
            // CodeValue as the code and TypeValue in TypePropertyForCode. UpdateDisplay then
            // redraws both boxes from those stored values.
            if (selection == null) {
                //no selection: clear the value
                THIS.SetTypeValue(null);
                ApplyValueToDataSource(null);
                THIS._dataSource.setPropertyValue(FormFieldDetail.TypePropertyForCode, null);
                UpdateDisplay();

            } else {
                //save value to the client & ui
                THIS.SetTypeValue(selection.TypeValue);
                ApplyValueToDataSource(selection.CodeValue);
                THIS._dataSource.setPropertyValue(FormFieldDetail.TypePropertyForCode, selection.TypeValue);
                UpdateDisplay();
            }
        });
    }

    private void UpdateDisplay() {
        // Both values come from the data source, so callers must write there before calling.
        String codeValue = _dataSource.getPropertyValue(this.FormFieldDetail.PropertyName);
        String typeValue = _dataSource.getPropertyValue(this.FormFieldDetail.TypePropertyForCode);

        _codeInput.setCurrentValue(codeValue);

        // Three cases: no code clears the description; a code with a stored type shows that type;
        // a code without one triggers the offline lookup, or leaves the description box unchanged
        // when online.
        if (TextUtils.isEmpty(codeValue)) {

            _textInput.setCurrentValue(null);

        } else {
            if (!TextUtils.isEmpty(typeValue)) {

                //a type value has already been saved onto this object
                _textInput.setCurrentValue(typeValue);

            } else {
                //the type value doesn't exist; look it up if this is an offline form
                if (get_useOfflineData())//offline call
                    SetTypeValueForOffline(codeValue);
            }
        }
    }

    @Override
    protected void ApplyValueToUI(String value) {
        // The argument is ignored; the display is rebuilt from the data source.
        UpdateDisplay();
    }

    @Override
    public void ApplyFormDefault() {
        // An empty default does nothing. Otherwise the default code is stored and shown first, and
        // when offline a lookup then fills in its description.
        if (TextUtils.isEmpty(this.FormFieldDetail.DefaultValue))
            return;

        ApplyValueToDataSource(this.FormFieldDetail.DefaultValue);
        UpdateDisplay();

        if (get_useOfflineData()) {//offline call

            SetTypeValueForOffline(this.FormFieldDetail.DefaultValue);
        }
    }

    @Override
    public ArrayList<ValidationResult> Validate() {
        return _codeInput.Validate();
    }

    @Override
    protected String getUIValue() {
        return _codeInput.getCurrentValue();
    }

    @Override
    protected void UpdateReadOnly(boolean readOnly) {
        _codeInput.setIsReadOnly(readOnly);
        if (readOnly) {
            _label.setTextColor(AndroidHelperMethods.SolrerixGreenDarkened);
            // INVISIBLE rather than GONE keeps the button's space, so the row layout does not
            // shift when the state is toggled.
            _popupButton.setVisibility(View.INVISIBLE);
        } else {
            _label.setTextColor(_expectedLabelColor);
            _popupButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean hasValue() {
        // Reads the stored code, not the UI, so a code counts as soon as it is written to the data
        // source; null and empty both mean no value.
        String value = _dataSource.getPropertyValue(FormFieldDetail.PropertyName);
        return value != null && !value.isEmpty();
    }

}
