/*
 * Binds a coded field shown as a single non-focusable text box that displays the code and its
 * description. The selected code is kept in _currentValue, set by ApplyValueToUI, by
 * ApplyFormDefault and by the CodeTypePopup opened from field_click. UpdateReadOnly attaches
 * field_click only while the field is editable. ApplyFormDefault stores the default code at once
 * and resolves its description afterwards, from the data source, the offline repositories or a
 * REST call; each async result ends in UpdateDisplayForMatchingCode. Validation runs the
 * Validators list rather than a widget.
 */
package com.solrerix.tablet2.ui.modules.input;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.android.core.ui.input.TextInput;
import com.solrerix.android.core.ui.input.validation.IRequirable;
import com.solrerix.android.core.ui.input.validation.IValidate;
import com.solrerix.android.core.ui.input.validation.RequiredValidator;
import com.solrerix.android.core.ui.input.validation.ValidationResult;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.forms.FormFieldDetail;
import com.solrerix.rest.lookups.CodedValue;
import com.solrerix.rest.lookups.CodedValueProvider;
import com.solrerix.tablet2.repositories.OfflineCodedValueRepository;
import com.solrerix.tablet2.repositories.OfflineDataURLRepository;
import com.solrerix.tablet2.repositories.dataobjects.OfflineDataURL;
import com.solrerix.tablet2.services.LoggingService;
import com.solrerix.tablet2.ui.modules.input.popups.CodeTypePopup;

import java.util.ArrayList;

public class BoundCodeTypeInput extends BoundInputBase<String> implements IRequirable {
    /**
     * Public, so more validators can be added; the constructor adds a RequiredValidator for
     * required fields. Validate reports only the failing ones.
     */
    public ArrayList<IValidate> Validators = new ArrayList<IValidate>();
    private TextInput _inputField;
    /**
     * The selected code, kept apart from the text box because the box holds the combined code and
     * description text.
     */
    String _currentValue;
    int _expectedLabelColor;
    TextView _label;

    @Inject
    CodedValueProvider _codedValueProvider;

    @Inject
    FeedbackService _feedback;

    @Inject
    LoggingService _logging;

    @Inject
    OfflineDataURLRepository _dataURLRepo;

    @Inject
    OfflineCodedValueRepository _offlineCodedValueRepo;

    Context _context;
    boolean _canShowAll;

    public BoundCodeTypeInput(Context context, FormFieldDetail formField, int labelTextColor, boolean canShowAllTab) {
        // construct this object
        super(context, formField, String.class, labelTextColor);
        _context = context;
        _canShowAll = canShowAllTab;

        AndroidHelperMethods.RoboInject(this);

        _inputField = new TextInput(this.getContext());
        // The box cannot take focus, so no keyboard opens; values come only through the popup that
        // field_click shows.
        _inputField.setFocusable(false);
        _inputField.setWidth(AndroidHelperMethods.GetPixelsFromDPI(_context, formField.EstimatedWidth));

        if (formField.Required) {
            // The validator is given this control, and its fault message reads, for example,
            // "Priority is required".
            RequiredValidator reqval = new RequiredValidator(this);
            reqval.setFaultMessage(formField.DisplayName + " is required");
            this.Validators.add(reqval);
        }

        LinearLayout container = new LinearLayout(this.getContext());
        container.setOrientation(LinearLayout.VERTICAL);

        _label = new TextView(this.getContext());

        if (formField.Required) {
            _label.setText(String.format("*%s", formField.DisplayName));
            _label.setTextColor(AndroidHelperMethods.SolrerixOrange);
        } else
            _label.setText(formField.DisplayName);
        // Captured after the required styling, so UpdateReadOnly restores orange for required
        // fields and the default colour otherwise.
        _expectedLabelColor = _label.getCurrentTextColor();
        container.addView(_label);

        container.addView(_inputField);
        this.addView(container);
    }

    /**
     * Builds the box text: a null code gives an empty box; code "A1" with type "Alpha" gives "A1 -
     * Alpha"; a code with a null or empty type shows just "A1".
     */
    final void UpdateDisplay(String codeValue, String typeValue) {
        if (codeValue == null)
            codeValue = "";
        else {//codeValue != null
            if (typeValue != null && !typeValue.isEmpty())
                codeValue += " - " + typeValue;
        }
        _inputField.setCurrentValue(codeValue);
    }

    @Override
    protected void ApplyValueToUI(String value) {
        // The argument becomes the current code. The description is read from the data source's
        // type property when the field defines one; otherwise none is shown.
        _currentValue = value;

        //extract the type value stored on the data source, if there is a type property
        String typeValue = FormFieldDetail.TypePropertyForCode == null || FormFieldDetail.TypePropertyForCode.isEmpty() ?
                null : _dataSource.getPropertyValue(FormFieldDetail.TypePropertyForCode);

        UpdateDisplay(value, typeValue);
    }

    @Override
    public void ApplyFormDefault() {
        if (TextUtils.isEmpty(this.FormFieldDetail.DefaultValue))
            return;

        // Fetch the code type values from server or local db?
        String defaultValue = this.FormFieldDetail.DefaultValue;
        if (defaultValue == null || defaultValue.isEmpty()) {
            UpdateDisplay(null, null);
        } else {
            //was there an existing value? use that first
            if (defaultValue.equals(_dataSource.getPropertyValue(FormFieldDetail.PropertyName)))
                UpdateDisplay(defaultValue, _dataSource.getPropertyValue(FormFieldDetail.TypePropertyForCode));

                //there was no existing value.  we need to fetch the value for it
            else if (get_useOfflineData())//offline call
                FetchTextForCodeFromOfflineData(defaultValue);
            else {
                //make a server call
                UpdateDisplay(defaultValue, "Loading");
                // Online path: the box shows the code followed by " - Loading" until the whole
                // coded-value list for the lookup URL arrives and is searched for the code.
                new RESTTask<ArrayList<CodedValue>>(getContext()) {
                    @Override
                    protected RESTCallResult<ArrayList<CodedValue>> Get() throws Exception {
                        return _codedValueProvider.GetFor(FormFieldDetail.LookupUrl);
                    }

                    @Override
                    protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<CodedValue>>> result) {
                        // On an exception or an unsuccessful REST result the code is shown without
                        // a description; only the exception case is logged.
                        if (result.Error != null) {
                            UpdateDisplay(defaultValue, null);
                            _feedback.InformUser("There was an error fetching code type values. See log for details.");
                            _logging.Log("Module Form", "Fetching Code Type", result.Error);
                        } else if (!result.Value.isSuccess()) {
                            UpdateDisplay(defaultValue, null);
                            _feedback.InformUser("There was an error fetching code type values. See log for details.");
                        } else
                            UpdateDisplayForMatchingCode(result.Value.Content, defaultValue);
                    }
                }.executeInParallel();
            }
        }
        // These run synchronously, before either async lookup returns, so the code is stored even
        // while its description is still loading or if the lookup fails.
        _currentValue = defaultValue;
        ApplyValueToDataSource(defaultValue);
    }

    private void FetchTextForCodeFromOfflineData(final String defaultValue) {
        new FetchTask<CodedValue>(_context) {
            @Override
            protected CodedValue Get() throws Exception {
                // The OfflineDataURL record for the lookup URL supplies the ID under which the
                // code's offline value is stored.
                OfflineDataURL url = _dataURLRepo.GetFor(FormFieldDetail.LookupUrl);
                return _offlineCodedValueRepo.GetFor(url.ID, defaultValue);
            }

            @Override
            protected void resultReceived(FetchTaskResult<CodedValue> tResult) {
                // A failed offline lookup leaves the box unchanged and only informs the user and
                // logs.
                if (tResult.Error != null) {
                    _feedback.InformUser("There was a problem fetching the Code Type. See log for details.");
                    _logging.Log("Module Form", "Get Offline Code Type for Code", tResult.Error);
                } else
                    UpdateDisplayForMatchingCode(tResult.Value, defaultValue);
            }
        }.executeInParallel();
    }


    private void UpdateDisplayForMatchingCode(ArrayList<CodedValue> choices, String expectedDefaultValue) {
        // Takes the first choice whose CodeValue matches ignoring case, so a default "ab" matches
        // a stored "AB"; choices with a null CodeValue are skipped.
        CodedValue existingValue = Linq.FirstOrNull(choices, i -> i.CodeValue != null && i.CodeValue.equalsIgnoreCase(expectedDefaultValue));
        UpdateDisplayForMatchingCode(existingValue, expectedDefaultValue);
    }

    private void UpdateDisplayForMatchingCode(CodedValue matchingCode, String expectedDefaultValue) {
        // No match shows the bare code. A match also writes its TypeValue into TypePropertyForCode
        // on the data source, so ApplyValueToUI can read it back later.
        if (matchingCode == null)
            UpdateDisplay(expectedDefaultValue, null);
        else {//we fetched an existing value
            _dataSource.setPropertyValue(FormFieldDetail.TypePropertyForCode, matchingCode.TypeValue);
            UpdateDisplay(expectedDefaultValue, matchingCode.TypeValue);
        }
    }


    @Override
    public ArrayList<ValidationResult> Validate() {
        // An empty list means every validator passed. With no validators it is always empty.
        ArrayList<ValidationResult> faults = new ArrayList<ValidationResult>();
        for (IValidate v : this.Validators) {
            ValidationResult fault = v.validate();
            if (!fault.isValid())
                faults.add(fault);
        }
        return faults;
    }

    @Override
    protected String getUIValue() {
        // Returns the stored code, not the box text, which may carry the description.
        return _currentValue;
    }


    View.OnClickListener field_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final BoundCodeTypeInput THIS = BoundCodeTypeInput.this;

            // Requires _context to be an Activity. Clearing focus first leaves no other field
            // focused while the popup is open.
            View currentFocus = ((Activity) _context).getCurrentFocus();
            if (currentFocus != null)
                currentFocus.clearFocus();

            // The popup is told whether the field type is "Integer", whether to use offline data,
            // the property name, the module ID and the _canShowAll flag.
            CodeTypePopup.Show(BoundCodeTypeInput.this.getContext(),
                    BoundCodeTypeInput.this.FormFieldDetail.LookupUrl,
                    BoundCodeTypeInput.this.FormFieldDetail.DisplayName,
                    BoundCodeTypeInput.this._currentValue,
                    BoundCodeTypeInput.this.FormFieldDetail.FieldType.equals("Integer"),
                    BoundCodeTypeInput.this.get_useOfflineData(),
                    BoundCodeTypeInput.this.FormFieldDetail.PropertyName,
                    BoundCodeTypeInput.this._moduleID,
                    BoundCodeTypeInput.this._canShowAll,
                    null)
                    .setOnSelectionHandler(selection -> {
                        if (selection == null) {
                            //no selection: clear the value
                            THIS.SetTypeValue(null);
                            ApplyValueToDataSource(null);
                            THIS.UpdateDisplay(null, null);
                            THIS._currentValue = null;

                        } else {
                            //save value to the client & ui
                            THIS.SetTypeValue(selection.TypeValue);
                            THIS.UpdateDisplay(selection.CodeValue, selection.TypeValue);
                            // The change is raised before _currentValue is replaced, so the
                            // handler receives the previous code as oldValue, for example "A1"
                            // going to "B2".
                            THIS.RaiseValueChanged(THIS._currentValue, selection.CodeValue);
                            THIS._currentValue = selection.CodeValue;
                        }
                    });
        }
    };

    @Override
    protected void UpdateReadOnly(boolean readOnly) {
        // Read-only detaches field_click so the popup cannot open, and editable reattaches it. The
        // listener is set only here, so the box is not clickable until UpdateReadOnly(false) has
        // run.
        this._inputField.setIsReadOnly(readOnly);
        if (readOnly) {
            _label.setTextColor(AndroidHelperMethods.SolrerixGreenDarkened);
            _inputField.setOnClickListener(null);
        } else {
            _label.setTextColor(_expectedLabelColor);
            _inputField.setOnClickListener(field_click);
        }
    }

    @Override
    public boolean hasValue() {
        // Checks the displayed text, so a code shown with or without a description counts as a
        // value.
        return !_inputField.getCurrentValue().isEmpty();
    }
}
