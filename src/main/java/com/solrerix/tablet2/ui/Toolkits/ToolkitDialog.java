/*
 * Builds a toolkit input dialog from a list of InputItemView definitions, collects the entered
 * values and turns them into ToolkitSaveResponse objects. onCreate must run first because it binds
 * the views the other methods use. PopulateTable then lays out typed input fields two per row, or
 * picklist inputs whose definitions load asynchronously through AddRestTask. When the only input
 * is a picklist, that picklist fills the whole dialog instead. Picklist inputs that depend on
 * other inputs get query-parameter suppliers that read those inputs' values when called. Validate
 * and GetSaveResponses read back the registered fields, the picklist inputs and the default
 * picklist.
 */
package com.solrerix.tablet2.ui.Toolkits;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.android.core.ui.input.BooleanInput;
import com.solrerix.android.core.ui.input.DateInput;
import com.solrerix.android.core.ui.input.DoubleInput;
import com.solrerix.android.core.ui.input.IInputFieldDataProvider;
import com.solrerix.android.core.ui.input.InputFieldBase;
import com.solrerix.android.core.ui.input.TextInput;
import com.solrerix.android.core.ui.input.TimeInput;
import com.solrerix.android.core.ui.input.validation.ValidationResult;
import com.solrerix.core.ConversionHelper;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.IAction;
import com.solrerix.core.IActionTG;
import com.solrerix.core.IFunc;
import com.solrerix.core.IFuncT;
import com.solrerix.core.ILoggingService;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.communication.translation.CustomErrorMessage;
import com.solrerix.rest.toolkits.InputItemView;
import com.solrerix.rest.toolkits.InputItemViewProvider;
import com.solrerix.rest.toolkits.PickListToolUIView;
import com.solrerix.rest.toolkits.ToolkitSaveResponse;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.gis.ui.DialogTaskLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ToolkitDialog extends DialogTaskLoader {
    @Inject
    Activity _activity;
    @Inject
    FeedbackService _feedback;
    private Button _okButton;
    private Button _cancelbutton;
    private TextView _titleView;
    @Inject
    ILoggingService _logging;
    @Inject
    private transient InputItemViewProvider _inputItemViewProvider;
    /**
     * An optional rewriter applied to each picklist definition URL before it is fetched; when it
     * is null, the URL is used as given.
     */
    public IFuncT<String,String> GetConvertedDataURL;
    /**
     * Holds every field created by CreateViewForInput, in creation order; Validate and
     * GetResponsesFromTable both walk this list.
     */
    private ArrayList<InputFieldBase> _inputFields = new ArrayList<>();
    /**
     * Holds the picklist inputs created as clickable headers; they are read for validation and for
     * save responses.
     */
    private ArrayList<ToolkitPicklistInput> _picklistFields = new ArrayList<>();
    /**
     * This is set only when the sole input is a picklist and its definition has loaded; until then
     * it stays null and is skipped.
     */
    private ToolkitPicklist _picklist = null; //Track if there is a default picklist


    /**
     * Depends on the layout set in onCreate; the message view is hidden until this call makes it
     * visible.
     */
    public void setMessage(String message) {
        TextView textView = (TextView) this.findViewById(R.id.ui_message);
        textView.setText(message);
        textView.setVisibility(View.VISIBLE);
    }

    public ToolkitDialog(Context context) {
        super(context);
        // Injection runs in the constructor so the injected services are ready before onCreate.
        AndroidHelperMethods.RoboInject(context, this);
    }

    /**
     * This is attached to the cancel view in onCreate, so it must be assigned before the dialog is
     * created; later reassignment has no effect on that view.
     */
    public View.OnClickListener onCancelClick;
    private View.OnClickListener _onOkClick;
    /**
     * Must be called after onCreate, since _okButton is null before then. The listener is also
     * stored so that closing an expanded picklist can restore it.
     */
    public void SetOnOkClick(View.OnClickListener value) {
        this._onOkClick = value;
        this._okButton.setOnClickListener(value);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.toolkit_ui_listfragment);

        this.findViewById(R.id.ui_cancel).setOnClickListener(this.onCancelClick);
        this._okButton  = (Button)this.findViewById(R.id.ui_ok);
        this._cancelbutton  = (Button)this.findViewById(R.id.ui_cancel);
        this._openedPicklistContainer = (ScrollView)this.findViewById(R.id.expanded_picklist_container);
        this._contentScrollView = (ScrollView)this.findViewById(R.id.container_scrollview);
        this._contentContainer = (TableLayout)this.findViewById(R.id.ui_main_container);
        this._titleView = (TextView) this.findViewById(R.id.toolkit_title);
        this._buttonContainer = (LinearLayout)this.findViewById(R.id.button_container);

        // Keeps the soft keyboard hidden when the dialog opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * spanForInput counts the cells used in the current header/content row pair, and a new pair is
     * added whenever it is 1, so plain fields fill two per row. For example, Text, Numeric and
     * Date inputs give the rows [Text, Numeric] and then [Date]. A lone picklist input takes over
     * the dialog and ends the loop.
     */
    public void PopulateTable(ArrayList<InputItemView> listofInputs){
        int spanForInput = 1;
        int maxSpan = 2;
        int listSize = listofInputs.size();
        int weightSum = 1;
        TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, weightSum);
        TableRow headerRow = null;
        TableRow contentRow = null;
        HashMap<InputItemView, IInputFieldDataProvider> viewMap = new HashMap<>();
        HashMap<ToolkitPicklistInput, java.util.List<java.lang.String>> inputMap = new HashMap<>();
        InputItemView inputView;
        for(int i=0;i<listSize;i++){
            // Wraps back to 1 once a row already holds maxSpan cells (3 > 2 becomes 1).
            spanForInput = spanForInput > maxSpan ? 1 : spanForInput;
            inputView = listofInputs.get(i);

            if (!TextUtils.isEmpty(inputView.UrlForPicklistDefinition)) {
                if (listSize == 1) {
                    CreatePicklistComponent(inputView);
                    break;
                } else {
                    ToolkitPicklistInput input = this.CreatePicklistClickableHeader(maxSpan, inputView);
                    // Only picklists with dependencies get query suppliers in the second pass.
                    if (inputView.DependsOnPropertiesForPicklist != null && inputView.DependsOnPropertiesForPicklist.size() > 0) {
                        inputMap.put(input, inputView.DependsOnPropertiesForPicklist);
                    }
                    viewMap.put(inputView, input);
                    // A picklist fills a full row. Setting the span to the maximum makes the
                    // increment push it to 3, so the next plain field starts a new row.
                    spanForInput = maxSpan;
                }
            } else {
                InputFieldBase field = CreateViewForInput(inputView);
                // Unsupported types such as DateTime yield no field. The continue also skips the
                // increment, so the cell slot is reused by the next input.
                if (field == null) {
                    continue;
                }
                if (spanForInput == 1) {
                    headerRow = new TableRow(this.getContext());
                    _contentContainer.addView(headerRow, layoutParams);

                    contentRow = new TableRow(this.getContext());
                    _contentContainer.addView(contentRow, layoutParams);
                }
                // When spanForInput is 2 the rows from the previous plain field are reused; that
                // value only occurs right after a plain field was placed, so both rows are set
                // here.
                headerRow.addView(CreateHeaderForInput(inputView));

                contentRow.addView(field);
                viewMap.put(inputView, field);
            }
            spanForInput++;
        }

        // This pass runs after every input exists, so a dependency may name an input placed later
        // in the list. Each dependent picklist gets a fresh supplier list with one entry per input
        // whose Name appears in its dependency list.
        for (Map.Entry<ToolkitPicklistInput, java.util.List<java.lang.String>> entry : inputMap.entrySet()) {
            final ToolkitPicklistInput key = entry.getKey();
            key.DynamicQueryParamaters = new ArrayList<>();
            ArrayList<java.lang.String> ids = (ArrayList<String>)entry.getValue();
            for (Map.Entry<InputItemView, IInputFieldDataProvider> currentValField : viewMap.entrySet()) {
                final InputItemView inputItem = currentValField.getKey();
                final IInputFieldDataProvider value = currentValField.getValue();
                if (Linq.Contains(ids, str -> HelperMethods.isEqual(str, inputItem.Name))) {
                    // The supplier reads the value at call time, so it reflects what the user has
                    // entered by then. A null or empty value yields an empty string. A picklist
                    // dependency sends its selected values joined by commas, so values 3 and 9
                    // give (Name, "3,9"); other fields use their string conversion.
                    key.DynamicQueryParamaters.add((IFunc<Pair<String, String>>) () -> {
                        String keyValue = "";
                        if (value.getCurrentValue() != null && !TextUtils.isEmpty(value.getCurrentValue().toString())) {
                            if (value instanceof ToolkitPicklistInput) {
                                keyValue = Linq.Join(((ToolkitPicklistInput) value).GetSaveResponse().ValueList, ",");
                            } else {
                                keyValue = ConversionHelper.CovertValueToString(value.getCurrentValue(), value.getCurrentValue().getClass(), false);
                            }
                        }
                        return new Pair<>(inputItem.Name, keyValue);
                    });
                }
            }
        }
    }

    /**
     * Cuts the title at the first pipe unless "ALL" occurs, in any case, at or after that pipe.
     * "Tools|Extra" becomes "Tools", "Tools|ALL" stays whole, and "All Tools|x" becomes "All
     * Tools". Requires onCreate to have run.
     */
    public void setTitle(String title) {

        int firstPipeIndex = title.indexOf('|');
        if(firstPipeIndex != -1 && title.toUpperCase().lastIndexOf("ALL") < firstPipeIndex) {
            title = title.substring(0, firstPipeIndex);
        }

        this._titleView.setText(title);
    }

    /**
     * Checks every field, picklist input and default picklist without stopping early, so the user
     * sees each message; it returns false if any result was produced.
     */
    public boolean Validate() {

        boolean valid = true;
        for(InputFieldBase<?> input: this._inputFields){
            for(ValidationResult result : input.Validate()){
                this._feedback.InformUser(result.getMessage());
                valid = false;
            }
        }

        for(ToolkitPicklistInput input: this._picklistFields){
            for(ValidationResult result : input.GetInvalidValidationResult()){
                this._feedback.InformUser(result.getMessage());
                valid = false;
            }
        }

        if(this._picklist != null){
            for(ValidationResult result : this._picklist.Validate()){
                this._feedback.InformUser(result.getMessage());
                valid = false;
            }
        }
        return valid;
    }


    /**
     * Falls back to the default picklist only when the table yields nothing. That is the
     * lone-picklist case, where the loop stopped before adding any field.
     */
    public ArrayList<ToolkitSaveResponse> GetSaveResponses() {
        ArrayList<ToolkitSaveResponse> retVal = this.GetResponsesFromTable();
        if(retVal.size() == 0 && this._picklist != null){
            retVal.add(this._picklist.GetSaveResponse());
        }
        return retVal;
    }

    private LinearLayout _buttonContainer;
    @Override
    public void onBackPressed() {
        this.dismiss();
    }

    private TableLayout   _contentContainer;
    private ScrollView _contentScrollView, _openedPicklistContainer;

    /**
     * Zero width with weight 1 makes header cells share the row evenly; labels of required inputs
     * are orange.
     */
    private TextView CreateHeaderForInput(InputItemView input) {
        TextView header = new TextView(this.getContext());
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        header.setText(input.Label);
        if (input.Required)
            header.setTextColor(AndroidHelperMethods.SolrerixOrange);
        header.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return header;
    }

    /**
     * Maps FieldType to an input widget and returns null for DateTime or any unknown type. Each
     * created field is registered in _inputFields and tagged with input.Name, which
     * GetInformationFromField later uses as the response name.
     */
    private InputFieldBase CreateViewForInput(InputItemView input) {
        InputFieldBase returnField = null;
        final String fieldType = input.FieldType;

        if(HelperMethods.isEqual(fieldType,"Date")) {
            DateInput dateInput = new DateInput(this._activity);
            if (!TextUtils.isEmpty(input.DateMask)) {
                dateInput.AssignSolrerixMask(input.DateMask);
            } else {
                dateInput.AssignSolrerixMask("mm/dd/yyyy");
            }

            final Date defValue = (Date) ConversionHelper.CovertValueToType(input.DefaultValue, Date.class);
            dateInput.setCurrentValue(defValue);
            returnField = dateInput;
        } else if(HelperMethods.isEqual(fieldType,"Time")) {
            TimeInput timeInput = new TimeInput(this._activity);
            if (input.DefaultValue != null && !input.DefaultValue.isEmpty()) {
                // The UTC default is converted to local time before parsing, and the converted
                // string replaces DefaultValue on the definition itself.
                input.DefaultValue = HelperMethods.ConvertUTCTimeToLocalTime(input.DefaultValue);
            }
            timeInput.AssignSolrerixMask("hh:mm am");
            final Date defValue = (Date) ConversionHelper.CovertValueToType(input.DefaultValue, Date.class);
            timeInput.setCurrentValue(defValue);
            returnField = timeInput;
        } else if(HelperMethods.isEqual(fieldType,"DateTime")) {
            // DateTime inputs have no field
        } else if(HelperMethods.isEqual(fieldType,"Numeric")) {
            DoubleInput doubleInput = new DoubleInput(this._activity);
            doubleInput.setDisplayName(input.Label);
            doubleInput.SetMaximumDecimalPlaces(input.Scale);
            doubleInput.SetMinMax(input.MinimumValue, input.MaximumValue);

            final Double defValue = (Double) ConversionHelper.CovertValueToType(input.DefaultValue, Double.class);
            doubleInput.setCurrentValue(defValue);
            returnField = doubleInput;
        } else if(HelperMethods.isEqual(fieldType,"Boolean")) {
            BooleanInput check = new BooleanInput(this._activity);
            final Boolean defValue = (Boolean) ConversionHelper.CovertValueToType(input.DefaultValue, Boolean.class);
            check.setCurrentValue(defValue);
            returnField = check;
        } else if(HelperMethods.isEqual(fieldType,"String")) {
            TextInput textInput = new TextInput(this._activity);
            if(input.MaximumStringLength > 0){
                // A length of 50 gives the mask "50x"; when the length is zero or negative, no
                // mask is assigned.
                textInput.AssignSolrerixMask(input.MaximumStringLength + "x");
            }
            textInput.setCurrentValue(input.DefaultValue);
            returnField = textInput;
        }

        if(returnField != null){
            // Disabled inputs are shown as read-only rather than hidden.
            returnField.setIsReadOnly(!input.Enabled);
            returnField.setDisplayName(input.Label);
            if(input.Required){
                returnField.MakeRequired();
            }

            returnField.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            returnField.setTag(input.Name);
            this._inputFields.add(returnField);
        }
        return returnField;
    }

    /**
     * Adds a full-width label row and a content row holding a ToolkitPicklistInput, registers the
     * input, then starts loading its definition. The callback wiring happens only when that load
     * succeeds; until then the input has no picklist.
     */
    private ToolkitPicklistInput CreatePicklistClickableHeader(int maxSpan, InputItemView input) {
        ToolkitDialog dialog = this;

        final int labelWeightSum = 1;
        TableLayout.LayoutParams labelLayoutParams = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, labelWeightSum);
        TableRow labelHeaderRow = new TableRow(this.getContext());
        _contentContainer.addView(labelHeaderRow, labelLayoutParams);

        TableRow contentRow = new TableRow(this.getContext());
        _contentContainer.addView(contentRow, labelLayoutParams);

        final TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, labelWeightSum);
        layoutParams.span = maxSpan;

        labelHeaderRow.addView(CreateHeaderForInput(input), layoutParams);

        ToolkitPicklistInput picklistInput = new ToolkitPicklistInput(this.getContext());
        contentRow.addView(picklistInput, layoutParams);
        this._picklistFields.add(picklistInput);

        View contentView = findViewById(R.id.toolkit_popup_dialog);
        // This is the height left for the expanded picklist: the dialog content minus the title
        // and the button bar.
        int height = contentView.getHeight() - _titleView.getHeight() - _buttonContainer.getHeight();

        CreatToolkitPicklist(input, height, (ToolkitPicklist picklist, String url) -> {
            // Shared teardown for finish and cancel. It empties the overlay, shows the form again,
            // re-enables OK and Cancel, and reattaches the OK listener stored by SetOnOkClick.
            IAction cleanup = () -> {
                _openedPicklistContainer.removeAllViews();
                _contentScrollView.setVisibility(View.VISIBLE);
                _openedPicklistContainer.setVisibility(View.GONE);
                _okButton.setOnClickListener(dialog._onOkClick);
                _okButton.setEnabled(true);
                _cancelbutton.setEnabled(true);
            };

            picklist.SetFinishSelectionClick(() -> {
                // Only finish copies the picklist's selected rows into the input; cancel keeps the
                // earlier selection.
                picklistInput.SetSelectedRows(picklist.GetSelectedRowsFromTable());
                cleanup.Do();
            });

            picklist.SetCancelSelectionClick(() -> {
                cleanup.Do();
            });

            picklistInput.SetPicklist(picklist);
            picklistInput.SetBaseURL(url);

            // Tapping the input opens the picklist as an overlay preloaded with the current
            // selection. The form is hidden and OK and Cancel stay disabled until finish or
            // cancel.
            picklistInput.addOnClick(() -> {
                picklist.ClearSelected();
                picklist.AddToTable(picklistInput.GetSelectedRows(), true);
                _openedPicklistContainer.removeAllViews();
                _openedPicklistContainer.addView(picklist.GetLayoutItem());
                _openedPicklistContainer.setVisibility(View.VISIBLE);
                _contentScrollView.setVisibility(View.GONE);
                _okButton.setEnabled(false);
                _cancelbutton.setEnabled(false);
            });

            picklistInput.LoadComplete();
        });

        return picklistInput;
    }

    /**
     * Used when the sole input is a picklist. It shows a loading label in the overlay container,
     * then replaces it with the loaded picklist, hides the form and stores the picklist as
     * _picklist. The picklist's own finish and cancel buttons are hidden, leaving the dialog's OK
     * and Cancel in charge.
     */
    private void CreatePicklistComponent(InputItemView input) {
        ToolkitDialog dialog = this;

        final TextView loadingList = new TextView(this.getContext());
        loadingList.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        loadingList.setGravity(Gravity.CENTER);

        loadingList.setText("Loading records");

        if (input.Required)
            loadingList.setTextColor(AndroidHelperMethods.SolrerixOrange);

        loadingList.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
        this._openedPicklistContainer.addView(loadingList);

        View contentView = findViewById(R.id.toolkit_popup_dialog);
        int height = contentView.getHeight() - _titleView.getHeight() - _buttonContainer.getHeight();

        CreatToolkitPicklist(input, height, (ToolkitPicklist picklist, String url) -> {
            dialog._openedPicklistContainer.removeAllViews();
            dialog._openedPicklistContainer.addView(picklist.GetLayoutItem());
            dialog._picklist = picklist;
            dialog._picklist.HideCancelAndFinish();

            dialog._contentScrollView.setVisibility(View.GONE);
        });
    }

    /**
     * Fetches the definition from the URL, after rewriting it if a rewriter is set; the callback
     * receives the picklist and that URL. A transport error is logged and reported but leaves the
     * dialog open. An unsuccessful response reports the server's description when present and
     * dismisses the dialog. onPicklistCreated is called only on success.
     */
    private void CreatToolkitPicklist(InputItemView inputToolkit, int height, IActionTG<ToolkitPicklist, String> onPicklistCreated)
    {
        ToolkitDialog dialog = this;

        String urlForPicklist = inputToolkit.UrlForPicklistDefinition;
        if(this.GetConvertedDataURL != null){
            urlForPicklist = this.GetConvertedDataURL.Do(inputToolkit.UrlForPicklistDefinition);
        }

        final String finalUrlForPicklist = urlForPicklist;

        this.AddRestTask(() -> {
            return  this._inputItemViewProvider.GetPickListDefinitions(finalUrlForPicklist);
        }, picklistResult -> {
            if(picklistResult.Error != null) {
                dialog._feedback.InformUser("There was a problem getting the picklist for the tool. See log for details.");
                dialog._logging.Log("Toolkit", "picklist error", picklistResult.Error);
            } else {
                if(!picklistResult.Value.isSuccess()) {
                    final CustomErrorMessage customError = picklistResult.Value.CustomError;
                    if(customError != null && !TextUtils.isEmpty(customError.Description)){
                        dialog._feedback.InformUser(customError.Description);
                    } else {
                        dialog._feedback.InformUser("There was a problem getting the picklist for the tool.");
                    }

                    this.dismiss();
                    return;
                }

                PickListToolUIView definition = picklistResult.Value.Content;

                ToolkitPicklist picklist = new ToolkitPicklist(dialog.getContext(), inputToolkit, height);

                picklist.PopulatePicklist(definition);

                if(onPicklistCreated != null) {
                    onPicklistCreated.Do(picklist, finalUrlForPicklist);
                }
            }
        });
    }

    /**
     * Picklist responses come first, followed by plain field responses in creation order.
     */
    private ArrayList<ToolkitSaveResponse> GetResponsesFromTable(){
        ArrayList<ToolkitSaveResponse> response = new ArrayList<>();
        for (ToolkitPicklistInput input : this._picklistFields){
            response.add(input.GetSaveResponse());
        }

        for (InputFieldBase input : this._inputFields){
            if(input.hasFocus()){
                input.clearFocus();
            }
            ToolkitSaveResponse information = this.GetInformationFromField(input);
            response.add(information);
        }

        return response;
    }

    /**
     * The response name comes from the tag set in CreateViewForInput, and a null value gives a
     * null Value. Whole doubles drop the fraction, so 5.0 becomes "5" while 5.25 stays "5.25";
     * other types go through ConversionHelper.
     */
    private ToolkitSaveResponse GetInformationFromField(InputFieldBase inputField) {
        ToolkitSaveResponse retVal = new ToolkitSaveResponse();
        retVal.Name = inputField.getTag().toString();
        final Object fieldValue = inputField.getCurrentValue();
        if(fieldValue == null) {
            retVal.Value = null;
            return retVal;
        }

        final Class<?> objectClass = fieldValue.getClass();

        if(objectClass.equals(Double.class))
        {
            final Double dFieldValue = (Double)fieldValue;
            final int iRounded = dFieldValue.intValue();
            // intValue truncates toward zero and clamps to the int range. So 3e10 does not match
            // its clamped int and stays "3.0E10".
            if(iRounded == dFieldValue) {
                retVal.Value = Integer.toString(iRounded);
            } else {
                retVal.Value = dFieldValue.toString();
            }
        } else {
            retVal.Value = ConversionHelper.CovertValueToString(fieldValue, objectClass, false);
        }
        return retVal;
    }

    /**
     * Greys out and disables OK until AllowOkButtonClick reverses it; both require onCreate to
     * have run.
     */
    public void PreventOKButtonClick(){
        this._okButton.setAlpha(0.5f);
        this._okButton.setEnabled(false);
        this._okButton.setClickable(false);
    }

    public void AllowOkButtonClick(){
        this._okButton.setAlpha(1f);
        this._okButton.setEnabled(true);
        this._okButton.setClickable(true);
    }
}
