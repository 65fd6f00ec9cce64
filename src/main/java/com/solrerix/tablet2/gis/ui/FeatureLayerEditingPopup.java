/*
 * Builds a non-cancelable dialog that shows one row per editable field of a feature layer, fills
 * each row from a graphic's attributes, and reports the user's choice through the public OnCancel,
 * OnEdit, OnSave and OnDelete callbacks. The constructor fixes the editable field list once. Each
 * Inform call stores the graphic, clears the row list and rebuilds the rows through AddContent.
 * Rows are tagged with the field name, so setAttributes and getValueFromField can later find each
 * field's input and read it back into a new Graphic. Inform must run before any button handler or
 * setAttributes call, because those read the rows and the graphic it stores.
 */
package com.solrerix.tablet2.gis.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.core.map.CodedValueDomain;
import com.esri.core.map.Domain;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.solrerix.android.core.ui.input.DateInput;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.IAction;
import com.solrerix.core.IActionT;
import com.solrerix.core.ISelect;
import com.solrerix.core.enumeration.KeyValuePair;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.core.exceptions.NotImplementedException;
import com.solrerix.tablet2.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One instance can be reused: each Inform call replaces the graphic and the rows, while the
 * editable field list and the button permissions stay as the constructor set them.
 */
public class FeatureLayerEditingPopup {
    /**
     * The callbacks are optional; each handler checks for null before calling, and the dialog is
     * dismissed either way.
     */
    public IAction OnCancel;
	public IActionT<Graphic> OnDelete;
    public IActionT<Graphic> OnEdit;
    public IActionT<Graphic> OnSave;

    /**
     * Editable fields of the layer, in the order getFields returned them; this order sets both the
     * row order and the order in which setAttributes reads values.
     */
    private ArrayList<Field> _validFields = new ArrayList<Field>();
    /**
     * One horizontal row per field in _validFields, tagged with the field name; child 0 is the
     * label and child 1 the input view.
     */
    private ArrayList<LinearLayout> _fieldValues = new ArrayList<LinearLayout>();
    /**
     * Graphic shown by the last Inform call; the Edit button replaces it with the rebuilt copy
     * before handing it on.
     */
    private Graphic _currentGraphic;
    private final Context _context;
    /**
     * Minimum row height in pixels, derived from the screen density.
     */
    private final int _textHeight;
    private boolean _canEdit;
    private boolean _canDelete;

    public FeatureLayerEditingPopup(Context context, ArcGISFeatureLayer featureLayer, boolean canEdit, boolean canDelete) {
        _context = context;

        // Non-editable fields are dropped here, so they never get a row and never appear in a
        // rebuilt graphic.
        for (Field f : featureLayer.getFields()) {
            if (f.isEditable()) {
                _validFields.add(f);
            }
        }
        _canEdit = canEdit;
        _canDelete = canDelete;
        // Converts 50 dp to pixels, rounded to nearest: density 2.0 gives 100.5, which the cast
        // turns into 100; density 1.5 gives 75.5, cast to 75.
        _textHeight = (int)(50 * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public void Inform(Graphic graphic) {
        // The graphic must be stored before AddContent runs, because AddContent reads its
        // attributes to fill each row.
        _currentGraphic = graphic;
        // Clearing drops the rows of an earlier dialog, so getValueFromField only finds the inputs
        // of the dialog being built now.
        _fieldValues.clear();
        final Dialog dialog = new Dialog(_context);
        View view = ((LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.feature_layer_editing_popup, null);

        // Hidden buttons still get listeners from SetupPopupButtons, but they cannot be tapped.
        if (!_canEdit) {
            view.findViewById(R.id.feature_edit).setVisibility(View.GONE);
            view.findViewById(R.id.feature_save).setVisibility(View.GONE);
        }

        if (!_canDelete) {
            view.findViewById(R.id.feature_delete).setVisibility(View.GONE);
        }

        view = SetupPopupButtons(dialog, view);
        AddContent(view);

        dialog.setContentView(view);
        dialog.setTitle("Selected Feature");
        // Because the dialog is not cancelable, back presses and outside taps do nothing; only the
        // buttons close it.
        dialog.setCancelable(false);
        // Keeps the soft keyboard closed when the dialog opens, even though EditText rows are
        // present.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        dialog.show();
    }

    /**
     * Wires the four buttons to close the dialog passed in, so each Inform call's handlers dismiss
     * their own dialog; returns the same view it was given.
     */
    private View SetupPopupButtons(final Dialog dialog, View view) {
        View btnCancel = view.findViewById(R.id.feature_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (OnCancel != null) {
                    OnCancel.Do();
                }
                dialog.dismiss();
            }
        });

        View btnEdit = view.findViewById(R.id.feature_edit);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads every row back into a new Graphic before the callback, so OnEdit receives
                // the user's input rather than the original that was shown.
                _currentGraphic = setAttributes(_currentGraphic);
                if (OnEdit !=null) {
                    OnEdit.Do(_currentGraphic);
                }
                dialog.dismiss();
            }
        });

        View btnDelete = view.findViewById(R.id.feature_delete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion needs a second confirmation: only Yes calls OnDelete and closes the
                // editing dialog, while No closes just the confirmation and leaves the editor
                // open.
                AlertDialog.Builder builder = new AlertDialog.Builder(_context);
                builder.setTitle("Confirmation");
                builder.setMessage("Are you sure you want to delete the selected item?");

                builder.setPositiveButton("Yes",  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (OnDelete != null) {
                            OnDelete.Do(_currentGraphic);
                        }
                       dialog.dismiss();
                    }
                });

                builder.setNegativeButton("No",  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

                builder.show();

            }
        });

        View btnSave = view.findViewById(R.id.feature_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save passes _currentGraphic as it stands, without reading the rows.
                if (OnSave !=null) {
                    OnSave.Do(_currentGraphic);
                }
                dialog.dismiss();
            }
        });

        return view;
    }

	/**
	 * Builds one labeled row per editable field: a Spinner for coded-value domains, a DateInput
	 * for field type 50, or an EditText otherwise, then fills it from the matching attribute of
	 * _currentGraphic. Any other kind of domain throws NotImplementedException, which propagates
	 * out of Inform before the dialog is shown.
	 */
	private void AddContent(View view) {
        //add in fields to the editable details list
        LinearLayout editFeaturesParentLayout = (LinearLayout) view.findViewById(R.id.editable_features_container);

        View fieldView;
        for (Field f : _validFields) {
            String alias = f.getAlias();

            LinearLayout currentLayout = new LinearLayout(_context);
            currentLayout.setMinimumHeight(_textHeight);
            currentLayout.setOrientation(LinearLayout.HORIZONTAL);
            // The tag is what getValueFromField matches on to find this field's row later.
            currentLayout.setTag(f.getName());

            //add the label
            TextView label = new TextView(_context);
            // A zero width with weight 0.5 gives the label and the input equal halves of the row.
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f);
            label.setLayoutParams(labelParams);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            label.setText(alias);
            currentLayout.addView(label);
            codeArrayAdapter spinnerAdapter = null;

            //if there is a domain on the field, create a spinner to choose from
            Domain domain = f.getDomain();
            if (domain != null) {
                if (domain instanceof CodedValueDomain) {
                    CodedValueDomain d = (CodedValueDomain) domain;
                    ArrayList<KeyValuePair> codes = new ArrayList<KeyValuePair>();
                    // Copies the domain's code-to-name map into pairs so they can be sorted and
                    // handed to the adapter.
                    for(Map.Entry<?, ?> entry : d.getCodedValues().entrySet()) {
                        codes.add(new KeyValuePair(entry.getKey(), entry.getValue()));
                    }

                    //codes are sorted as numbers only when all of them are numeric
                    boolean allCodesAreIntegers = true;
                    for (KeyValuePair k : codes) {
                        if (!HelperMethods.IsNumeric((String)k.Key)) {
                            allCodesAreIntegers = false;
                            break;
                        }
                    }
                    // Example: the codes "10", "9" and "2" sort numerically as 2, 9, 10; if any
                    // code were "A", all of them would sort as text, putting "10" before "2".
                    final boolean sortAsText = !allCodesAreIntegers;

                    Linq.<KeyValuePair, Comparable>Sort(codes, new ISelect<KeyValuePair, Comparable>() {
                        @Override
                        public Comparable Select(KeyValuePair input) {
                            if (sortAsText) {
                                return (Comparable) input.Key;
                            }
                            else {
                                return Integer.parseInt((String)input.Key);
                            }
                        }
                    });

                    //Add a null option for the spinner if the field is nullable
                    if (f.isNullable()) {
                        // Inserted after sorting, so the blank entry stays at position 0.
                        codes.add(0, new KeyValuePair("",""));
                    }

                    Spinner spinner = new Spinner(_context);
                    // Always true here, since _validFields holds only editable fields; the same
                    // holds for the DateInput and EditText below.
                    spinner.setEnabled(f.isEditable());
                    spinnerAdapter = new codeArrayAdapter(_context, android.R.layout.simple_spinner_dropdown_item, (ArrayList) codes);
                    spinner.setAdapter(spinnerAdapter);

                    LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f);
                    spinner.setLayoutParams(spinnerParams);
                    fieldView = spinner;
                    currentLayout.addView(fieldView);
                }
                else {
                    throw new NotImplementedException();
                }
            }
            else {
                //If there is no domain, create a date input for date fields, otherwise a text field with its input type based on the field data type, and length
                if (f.getFieldType() == 50) {
                    DateInput dateField = new DateInput(_context);
                    dateField.setEnabled(f.isEditable());
                    LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f);
                    dateField.setLayoutParams(dateParams);

                    fieldView = dateField;
                    currentLayout.addView(fieldView);
                } else {
                    EditText field = new EditText(_context);
                    field.setEnabled(f.isEditable());

                    //field types 10 and 20 take whole numbers, 30 takes decimals
                    switch (f.getFieldType()) {
	                    // Field types not listed keep the EditText's default text input.
	                    case 10:
	                    case 20:
	                        field.setInputType(InputType.TYPE_CLASS_NUMBER);
	                        break;

	                    case 30:
	                        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
	                        break;

	                }

                    LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f);

                    field.setLayoutParams(fieldParams);
                    // A length of zero or less applies no limit; otherwise typing past the field's
                    // length is blocked.
                    if (f.getLength() > 0) {
                        InputFilter[] filters = new InputFilter[1];
                        filters[0] = new InputFilter.LengthFilter(f.getLength());
                        field.setFilters(filters);
                    }

                    fieldView = field;
                    currentLayout.addView(fieldView);
                }
            }
            // The row is registered before its value is set, so it can be found even if no
            // attribute matches and the input stays blank.
            _fieldValues.add(currentLayout);
            editFeaturesParentLayout.addView(currentLayout);
            //set the initial value
            for (Map.Entry<String, Object> entry : _currentGraphic.getAttributes().entrySet()) {
                // Scans all attributes for the one named like the field; if none matches, the
                // input keeps its default state and the spinner its first entry.
                if (entry.getKey().equals(f.getName())) {
                    Object value = entry.getValue();
                    String valueAsString = "";
                    // A null attribute becomes an empty string, which leaves a date input unset
                    // and an EditText empty.
                    if (value != null) {
                        valueAsString = value.toString();
                    }
                    if (fieldView instanceof Spinner) {
                        Spinner vAsSpinner = (Spinner) fieldView;
                        vAsSpinner.setSelection(spinnerAdapter.getPosition(valueAsString));
                    }
                    else if(fieldView instanceof com.solrerix.android.core.ui.input.DateInput) {
                        // A date attribute is read as a millisecond count in string form;
                        // Long.parseLong throws if the text is not a whole number.
                        if (!TextUtils.isEmpty(valueAsString)) {
                            ((com.solrerix.android.core.ui.input.DateInput)fieldView).setCurrentValue(new Date(Long.parseLong(valueAsString)));
                        }
                    } else {
                        EditText vAsEditText = (EditText) fieldView;
                        vAsEditText.setText(valueAsString);
                    }
                    // Attribute names are unique keys in the map, so the scan stops at the first
                    // match.
                    break;
                }
            }

        }

	}

    /**
     * Builds a new Graphic with the original geometry and symbol and an attribute map that holds
     * only the editable fields plus the extra pairs. An empty input becomes a null attribute for
     * field types 10, 20, 30 and 60 and is left out of the map for other types; a non-empty input
     * is stored as its string. Extra pairs are written last, so a pair with a field's name
     * replaces the value read from that row.
     */
    public Graphic setAttributes(Graphic graphic, KeyValuePair<String, Object>... additionalAttributes) {
        Map<String, Object> attributes = new HashMap<String, Object>();
        for (Field f : _validFields) {
            String fieldValue = getValueFromField(f);
            // Example: an empty row for a type 10 field puts its name with null, while an empty
            // row for a type 50 field leaves the key out altogether.
            if (TextUtils.isEmpty(fieldValue)) {
                if (FieldAllowsEmptyString(f.getFieldType())) {
                    attributes.put(f.getName(), null);
                }
            }
            else {
                attributes.put(f.getName(), fieldValue);
            }
        }

        if (additionalAttributes !=null) {
            for (KeyValuePair<String, Object> kv : additionalAttributes) {
                attributes.put(kv.Key, kv.Value);
            }
        }
        return new Graphic(graphic.getGeometry(), graphic.getSymbol(), attributes);

    }


    /**
     * Gives the same result as the varargs overload called with no extra pairs; the Edit button
     * uses this one.
     */
    public Graphic setAttributes(Graphic graphic) {
        Map<String, Object> attributes = new HashMap<String, Object>();
        for (Field f : _validFields) {
            String fieldValue = getValueFromField(f);
            if (TextUtils.isEmpty(fieldValue)) {
                if (FieldAllowsEmptyString(f.getFieldType())) {
                    attributes.put(f.getName(), null);
                }
            }
            else {
                attributes.put(f.getName(), fieldValue);
            }
        }
        return new Graphic(graphic.getGeometry(), graphic.getSymbol(), attributes);
    }

    /**
     * Returns the row's input as a string. For a Spinner, it maps the selected item's text back
     * through the adapter's GetKeyFromValue; for an EditText, it returns the text. It returns null
     * when no row has the field's name or when the input is of another kind.
     */
    private String getValueFromField(Field field) {
        for (LinearLayout ll : _fieldValues) {
            if (HelperMethods.isEqual(ll.getTag(), field.getName())) {
                View fieldView = ll.getChildAt(1); //the field will be the second view added in to the linearlayout
                if (fieldView instanceof Spinner) {
                    Spinner s = (Spinner) fieldView;
                    codeArrayAdapter adapter = (codeArrayAdapter) s.getAdapter();
                    return adapter.GetKeyFromValue(s.getSelectedItem().toString());
                }
                else if (fieldView instanceof EditText){
                    return ((EditText)fieldView).getText().toString();

                }
                // Only the first row with a matching tag is read.
                break;

            }
        }
        return null;
    }


    /**
     * Lists the field types for which an empty input is sent as an explicit null rather than left
     * out.
     */
    private boolean FieldAllowsEmptyString(int fieldType) {
        switch (fieldType) {
            case 10:
            case 20:
            case 30:
            case 60:
                return true;
            default:
                return false;
        }
    }
}
