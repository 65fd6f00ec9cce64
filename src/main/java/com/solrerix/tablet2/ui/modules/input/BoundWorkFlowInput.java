/*
 * A bound string field that pairs an editable code box with a read-only box showing that code's
 * type, plus a search button that opens a CodeTypePopup. The code and its type live in two
 * data-source properties, PropertyName and TypePropertyForCode, and UpdateDisplay reads both back
 * to refresh the boxes. Typing a code reports the change and then either looks up the type in
 * offline coded values or clears it. Choosing an entry in the popup stores both the type and the
 * code. The injected services are filled by RoboInject in the constructor.
 */
package com.solrerix.tablet2.ui.modules.input;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.android.core.ui.input.TextInput;
import com.solrerix.android.core.ui.input.validation.IRequirable;
import com.solrerix.android.core.ui.input.validation.ValidationResult;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.forms.FormFieldDetail;
import com.solrerix.rest.lookups.CodedValue;
import com.solrerix.tablet2.providers.SessionVariablesProvider;
import com.solrerix.tablet2.repositories.OfflineCodedValueRepository;
import com.solrerix.tablet2.repositories.OfflineDataURLRepository;
import com.solrerix.tablet2.repositories.dataobjects.OfflineDataURL;
import com.solrerix.tablet2.services.LoggingService;
import com.solrerix.tablet2.ui.modules.input.popups.CodeTypePopup;

import java.util.ArrayList;

public class BoundWorkFlowInput extends BoundInputBase<String> implements IRequirable {

    @Inject
    SessionVariablesProvider _sessionVariables;
    @Inject
    LoggingService _logging;
    @Inject
    FeedbackService _feedback;
    @Inject
    OfflineCodedValueRepository _offlineCodedValueRepo;
    @Inject
    OfflineDataURLRepository _offlineURLRepo;

    private Context _context;
    /**
     * Passed to the popup; OpenPopup sets it to false for good when the field has no special
     * category-filtered lookup.
     */
    private boolean _canShowAll;

    private TextInput _codeInput;
    private TextInput _textInput;
    private TextView _label;
    private ImageButton _popupButton;

    /**
     * Read after the label's first colour is set, so leaving read-only mode restores orange for
     * required fields and the default colour otherwise.
     */
    private int _expectedLabelColor;
    public BoundWorkFlowInput(Context context, FormFieldDetail field, int moduleID, boolean canShowAll) {
        super(context, field, String.class, moduleID);
        _context = context;
        _canShowAll = canShowAll;
        // Fills the @Inject fields; the popup and the offline lookups need them.
        AndroidHelperMethods.RoboInject(this);

        LinearLayout labelAndEverythingLayout = new LinearLayout(this.getContext());
        labelAndEverythingLayout.setOrientation(LinearLayout.VERTICAL);
        _label = new TextView(getContext());
        if(FormFieldDetail.Required) {
            _label.setText("*" + field.DisplayName);
            _label.setTextColor(AndroidHelperMethods.SolrerixOrange);
        }
        else
            _label.setText(field.DisplayName);
        _expectedLabelColor = _label.getCurrentTextColor();
        labelAndEverythingLayout.addView(_label);
        LinearLayout parentLayout = new LinearLayout(getContext());
        parentLayout.setOrientation(LinearLayout.HORIZONTAL);
        labelAndEverythingLayout.addView(parentLayout);

        _codeInput = new TextInput(getContext());
        _codeInput.setDisplayName(FormFieldDetail.DisplayName);
        // The code box takes 30% of the estimated width and the type box takes 70%.
        _codeInput.setWidth(this.GetEstimatedWidthDivision(.30));
        parentLayout.addView(_codeInput);
        // Both branches report the change first. Offline, the type comes from cached coded values.
        // Online, the stored type is cleared, so the type box stays empty until a popup selection
        // sets it.
        _codeInput.setValueChangedHandler((oldValue, newValue) -> {
            if (get_useOfflineData()) {
                valueChanged_handler.ValueChanged(oldValue, newValue);
                SetTypeValueForOffline(newValue);
            }
            else {
                valueChanged_handler.ValueChanged(oldValue, newValue);
                SetTypeValue(null);
                UpdateDisplay();
            }
        });

        _textInput = new TextInput(getContext());
        _textInput.setWidth(this.GetEstimatedWidthDivision(.70));
        // Read-only because its text only ever comes from the stored type property.
        _textInput.setIsReadOnly(true);
        parentLayout.addView(_textInput);

        //popup button
        _popupButton = new ImageButton(getContext());
        _popupButton.setImageResource(android.R.drawable.ic_menu_search);
        _popupButton.setBackgroundResource(AndroidHelperMethods.GetSelectableItemBackground(getContext()));
        _popupButton.setOnClickListener(view -> OpenPopup());
        parentLayout.addView(_popupButton);

        if(field.Required)
            _codeInput.MakeRequired();
        addView(labelAndEverythingLayout);
    }

    /**
     * Finds the offline URL record for the lookup URL and loads its coded values. It then takes
     * the first value whose code matches without regard to case ("abc" matches "ABC") and stores
     * that value's type. If nothing matches, the type is cleared.
     */
    private void SetTypeValueForOffline(String codeValue) {
        OfflineDataURL url = _offlineURLRepo.GetFor(FormFieldDetail.LookupUrl);
        ArrayList<CodedValue> things = new ArrayList<>(_offlineCodedValueRepo.GetFor(url.ID));
        CodedValue theType = Linq.FirstOrNull(things, s -> s.CodeValue.toLowerCase().equals(codeValue.toLowerCase()));
        if (theType != null) {
            SetTypeValue(theType.TypeValue);
            UpdateDisplay();
        }
        else {
            SetTypeValue(null);
            UpdateDisplay();
        }

    }

    private void OpenPopup() {
        // The popup needs a category from the session; if none is set, the user gets a message and
        // nothing opens.
        String category = _sessionVariables.getCategoryCode();
        if(category == null || category.isEmpty()) {
            _feedback.InformUser("Category must be selected first");
            return;
        }

        String codeTypeUrl = get_useOfflineData() ? FormFieldDetail.LookupUrl // offline url will never be filtered.
                : FormFieldDetail.LookupUrl;

        // Offline there is no filtered URL. Without a special lookup, the plain lookup URL is used
        // and show-all is switched off. Otherwise "{categoryCode}" is replaced by the category,
        // encoded first for unsafe and then for reserved URL characters.
        String filteredCodeTypeUrl;
        if (get_useOfflineData())
            filteredCodeTypeUrl = null; // offline data will never have a filtered url.
        else if (FormFieldDetail.SpecialCategoryFilteredLookup == null) {
            // the service doesn't support special filters, fall back to the lookup url.
            filteredCodeTypeUrl = FormFieldDetail.LookupUrl;
            _canShowAll = false;
        }
        else
            filteredCodeTypeUrl = FormFieldDetail.SpecialCategoryFilteredLookup.replace("{categoryCode}",
                    HelperMethods.EncodeURLReservedCharacters(
                            HelperMethods.EncodeURLUnsafeCharacters(category)));

        String boundValue = get_boundValueAsString();


        // The context must be an Activity, or this cast throws ClassCastException; any focused
        // view loses focus before the popup opens.
        View focus = ((Activity)_context).getCurrentFocus();
        if (focus != null)
            focus.clearFocus();

        // The Integer flag is true only when FieldType is exactly "Integer".
        CodeTypePopup.Show(getContext(), codeTypeUrl, FormFieldDetail.DisplayName,
                            boundValue, FormFieldDetail.FieldType.equals("Integer"),
                            get_useOfflineData(), FormFieldDetail.PropertyName,
                            _moduleID, _canShowAll, filteredCodeTypeUrl).
                setOnSelectionHandler(codedValue -> {
                    // A null selection clears the type and writes null as the code.
                    if(codedValue == null) {
                        SetTypeValue(null);
                        ApplyValueToDataSource(null);
                        UpdateDisplay();
                    }
                    else {
                        SetTypeValue(codedValue.TypeValue);
                        ApplyValueToDataSource(codedValue.CodeValue);
                        UpdateDisplay();
                    }

                });
    }

    /**
     * The value argument is not used; the boxes are always refreshed from the data source.
     */
    @Override
    protected void ApplyValueToUI(String value) {
        UpdateDisplay();
    }

    private void UpdateDisplay() {
        String code = _dataSource.getPropertyValue(FormFieldDetail.PropertyName);
        _codeInput.setCurrentValue(code);
        // The type is shown only when a non-empty code is stored; otherwise the type box is
        // cleared.
        String type = code == null || code.isEmpty() ? null : _dataSource.getPropertyValue(FormFieldDetail.TypePropertyForCode);
        _textInput.setCurrentValue(type);
    }
    @Override
    public ArrayList<ValidationResult> Validate() {
        // Only the code box is validated, since the type box is derived and read-only.
        return _codeInput.Validate();
    }

    @Override
    protected void UpdateReadOnly(boolean readOnly) {
        _codeInput.setIsReadOnly(readOnly);
        if(readOnly) {
            _label.setTextColor(AndroidHelperMethods.SolrerixGreenDarkened);
            // INVISIBLE rather than GONE keeps the button's space, so the row does not shift when
            // the mode changes.
            _popupButton.setVisibility(View.INVISIBLE);
        }
        else {
            _label.setTextColor(_expectedLabelColor);
            _popupButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean hasValue() {
        // Checks the stored code, not the text typed in the box.
        String code = _dataSource.getPropertyValue(FormFieldDetail.PropertyName);
        return code != null && !code.isEmpty();
    }

    @Override
    protected String getUIValue() {
        return get_boundValueAsString();
    }
}
