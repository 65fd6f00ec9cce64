package com.solrerix.tablet2.ui.modules.input;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.ui.input.InputFieldBase;
import com.solrerix.android.core.ui.input.validation.ValidationResult;
import com.solrerix.core.ConversionHelper;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.business.IBusinessObjectModifier;
import com.solrerix.rest.forms.FormFieldDetail;

import java.util.ArrayList;
import java.util.Date;

public abstract class BoundInputBase<DataType>
	extends FrameLayout
{

	protected int _moduleID;
	/**
	 * The form field detail for this field
	 */
	public FormFieldDetail FormFieldDetail;
	private Class<DataType> _reflectiveType;
	private boolean _readOnlyFromFormState;
	private boolean _readOnlyFromBusinessObject;
	private boolean _useOfflineData;


	public boolean get_useOfflineData(){
		return _useOfflineData;
	}
	public void set_useOfflineData(boolean useOfflineData) {
		_useOfflineData = useOfflineData;
	}

	public void setReadOnlyFromBusiness(boolean readOnly){
		// RefreshReadOnly runs only on an actual change, so repeated calls with the same value do
		// not touch the control.
		if(_readOnlyFromBusinessObject != readOnly){
			_readOnlyFromBusinessObject = readOnly;
			RefreshReadOnly();
		}
	}

	public void setReadOnlyFromFormState(boolean readOnly){
		if(_readOnlyFromFormState != readOnly){
			_readOnlyFromFormState = readOnly;
			RefreshReadOnly();
		}
	}

	//region Domain

	/**
	 * Construct the control
	 * @param moduleID The module id this belongs to
	 */
	public BoundInputBase(Context context, FormFieldDetail formFieldDetail, Class<DataType> type, int moduleID)
	{
		super(context);

		_moduleID = moduleID;

		this.setFocusable(true);

		FormFieldDetail = formFieldDetail;
		_reflectiveType = type;
		this.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		if (formFieldDetail.Hidden)
		{
			// A hidden field is only made transparent, so it still takes layout space and can take
			// focus.
			this.setAlpha(0);
		}
	}


	/**
	 * The lambda reads _serverRequiresLocalDateTime when it runs, not when it is created, so the
	 * value set by the five-argument constructor after this initializer still applies.
	 */
	protected InputFieldBase.IValueChanged<DataType> valueChanged_handler = (oldVa, newVa) -> ApplyValueToDataSource(newVa, this._serverRequiresLocalDateTime);

	/**
	 * This stays false unless the five-argument constructor sets it, and the value-changed handler
	 * passes it on every change.
	 */
	private boolean _serverRequiresLocalDateTime = false;

	public BoundInputBase(Context context, FormFieldDetail formFieldDetail, Class<DataType> type, int moduleID, boolean serverRequiresLocalDateTime) {
		this(context,formFieldDetail, type, moduleID);
		_serverRequiresLocalDateTime = serverRequiresLocalDateTime;
	}


	protected IBusinessObjectModifier _dataSource;
	/**
	 * Bind to data
	 * @param modifier The business object to bind to
	 */
	public void Bind(IBusinessObjectModifier modifier)
	{
		// A field with no PropertyName is never bound, and every read or write of the data source
		// returns early for it.
		if (FormFieldDetail.PropertyName == null)
			return;

		_dataSource = modifier;

		//apply existing
		ApplyValueToUI(get_boundValueAsType());

		RefreshReadOnly();

	}


	/**
	 * replaces binding without breaking value changed subscriptions
	 */
	public void Rebind()
	{
		// The current data source is kept and only the value and read-only state are reloaded, so
		// the handlers stay attached.
		if (FormFieldDetail.PropertyName == null) return;

		//apply existing
		ApplyValueToUI(get_boundValueAsType());

		RefreshReadOnly();
	}
	//endregion


	/**
	 * Refresh the read only state based on the model property
	 */
	private void RefreshReadOnly(){
		this.UpdateReadOnly(getReadOnly());
	}
	protected abstract void UpdateReadOnly(boolean isReadOnly);

	/**
	 * Is this field readonly?
	 */
	public boolean getReadOnly()
	{
		// Any one of the four sources makes the field read only; a missing data source does not on
		// its own.
		return _readOnlyFromBusinessObject || FormFieldDetail.ReadOnly ||
				(_dataSource != null && !_dataSource.getCanEdit()) || _readOnlyFromFormState;
	}

	public void DenoteInjectedChanged()
	{
		// Fades out over 300 ms, then the listener fades back in over 1000 ms with a bounce, about
		// 1.3 seconds in all.
		AlphaAnimation dimAnimation = new AlphaAnimation(1.0f, 0.0f);
		dimAnimation.setDuration(300);
		dimAnimation.setInterpolator(new AccelerateInterpolator());
		dimAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				AlphaAnimation brightenAnimation = new AlphaAnimation(0.0f, 1.0f);
				brightenAnimation.setDuration(1000);
				brightenAnimation.setInterpolator(new BounceInterpolator());
				startAnimation(brightenAnimation);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		startAnimation(dimAnimation);

	}

	/**
	 * Applies Form Defaults to the Data
	 */
	public void ApplyFormDefault(){

		if(TextUtils.isEmpty(FormFieldDetail.DefaultValue))
			return;

		DataType newVal = (DataType)ConversionHelper.CovertValueToType(FormFieldDetail.DefaultValue, _reflectiveType);
		if (FormFieldDetail.isBoolean()){
			// For a boolean field a stored true wins over the form default; only a missing or
			// false stored value takes the default.
			Boolean boolVal = (Boolean)ConversionHelper.CovertValueToType(get_boundValueAsString(), Boolean.class);
			if (boolVal != null && boolVal){
				newVal = (DataType) boolVal;
			}
		}
		ApplyValueToDataSource(newVal); //We only do this here because we aren't yet bound.
		ApplyValueToUI(newVal);


	}

	/**
	 * Applies the UI Value Back to the DataSource
	 */
	protected void ApplyValueToDataSource(final DataType newVal){
		// !!!PASSING IN A VALUE HERE INSTEAD OF GETTING THE VALUE AT HANDLING TIME MEANS WE WILL SLAM OVER ANY INPUT THAT IS SLOW!!!!

		ApplyValueToDataSource(newVal, false);

	}

	/**
	 * Applies the UI Value Back to the DataSource
	 */
	protected void ApplyValueToDataSource(final DataType newVal, boolean serverRequiresLocalDateTime){
		// !!!PASSING IN A VALUE HERE INSTEAD OF GETTING THE VALUE AT HANDLING TIME MEANS WE WILL SLAM OVER ANY INPUT THAT IS SLOW!!!!

		if (FormFieldDetail.PropertyName == null)
			return;

		// The string is computed before any comparison so the Double branch can still adjust or
		// replace it.
		String newValueAsString = ConversionHelper.CovertValueToString(newVal, _reflectiveType, serverRequiresLocalDateTime);

		if(newVal != null){

			// This matches the exact class only, so a Date subclass skips the equality check and
			// is always written.
			if(newVal.getClass().equals(Date.class)){
				// Check Date/Time
				Date newDate = (Date) newVal;
				Date oldDate = (Date) ConversionHelper.CovertValueToType(_dataSource.getPropertyValue(FormFieldDetail.PropertyName), Date.class);

				if (HelperMethods.isEqual(oldDate, newDate)) {  // properties don't change
					if(!serverRequiresLocalDateTime) // If serverRequiresLocalDateTime we still need to set the value.
						return;
				}

			} else if (newVal.getClass().equals(Double.class)) {

				String oldValueAsString = _dataSource.getPropertyValue(FormFieldDetail.PropertyName);
				Double oldDouble = (Double) ConversionHelper.CovertValueToType(oldValueAsString, Double.class);
				Double newDouble = (Double) newVal;

				// A stored value that does not parse as a double counts as changed, so the new
				// value is always written.
				if (oldDouble == null || !oldDouble.equals(newDouble)){ // double has changed, continue to set in business layer.
					// For a numeric field a whole value is written without its fraction, so 12.0
					// is stored as "12"; other doubles keep their string form.
					if (newValueAsString != null && FormFieldDetail.isNumeric() && newValueAsString.endsWith(".0")){
						// numeric field and ended in .0 we want to strip the .0
						newValueAsString = newValueAsString.replace(".0", "");
					}
				} else {
					// An equal parse keeps the stored text unchanged, so "5.00" is not rewritten
					// as "5.0" just because the control produced the same number.
					newValueAsString = oldValueAsString; // preserve the string value. Otherwise SQLite backend problematic when our input value gets standardized.
				}

			}
		}

		_dataSource.setPropertyValue(FormFieldDetail.PropertyName, newValueAsString);
	}

	/**
	 * This used for the Servers LGV which has an odd TypePropertyForCode Concept, which allows us to set a type and code and no code and set to note and ensures the code/type combination is valid
	 */
	protected void SetTypeValue(String newValueAsString){


		// Both null and empty are treated as no type property, so nothing is loaded.
		if(FormFieldDetail.TypePropertyForCode != null && !TextUtils.isEmpty(FormFieldDetail.TypePropertyForCode)){

			_dataSource.loadPropertyValue(FormFieldDetail.TypePropertyForCode, newValueAsString);

		}

	}

	/**
	 *
	 * Applies the value to the UI as well as running validation on the UI Control.
	 */
	protected abstract void ApplyValueToUI(DataType value);


	/**
	 * Validate the field
	 * @return The Validation Result Collection
	 */
	public abstract ArrayList<ValidationResult> Validate();


	/**
	 * Handles a value changed event externally for this field
	 * @param oldValue The previous value
	 * @param newValue The new value
	 */
	protected void RaiseValueChanged(DataType oldValue, DataType newValue)
	{
		if (this.valueChanged_handler != null)
		{
			valueChanged_handler.ValueChanged(oldValue, newValue);
		}
	}



	public String toString()
	{
		// Falls back to the view's default text when no field detail is set.
		if(FormFieldDetail == null)
			return super.toString();

		return FormFieldDetail.PropertyName;
	}




	//#region Binding Helpers

	/**
	 * Get the bound value
	 * @return The value
	 */
	protected String get_boundValueAsString()
	{
		//if we don't have a field linked, there is no bound value
		if (FormFieldDetail.PropertyName == null)
			return null;
		else
			return _dataSource.getPropertyValue(FormFieldDetail.PropertyName);


	}

	protected DataType get_boundValueAsType(){
		return (DataType)ConversionHelper.CovertValueToType(get_boundValueAsString(), _reflectiveType);
	}

	/**
	 * gets the current UI value and saves it to the business object. Could be expensive if your control has to query local data stores
	 */
	public void EnsureCurrentUIValueIsSavedToBusinessLayer(){
		//Apply the value to the business layer
		if (FormFieldDetail.PropertyName == null)
			return;


		// This path always passes false for local date time; the date variant below lets the
		// caller choose.
		ApplyValueToDataSource(getUIValue());
	}
	/**
	 * gets the current UI value and saves it to the business object. Could be expensive if your control has to query local data stores
	 */
	public void EnsureCurrentDateValueIsSavedToBusinessLayer(boolean serverRequiresLocalDateTime){
		//Apply the value to the business layer
		if (FormFieldDetail.PropertyName == null)
			return;


		ApplyValueToDataSource(getUIValue(), serverRequiresLocalDateTime);
	}

	/**
	 * return the value from your UI Control. Could be expensive if your control has to query local data stores
	 */
	protected abstract DataType getUIValue();
	//#endregion

	/**
	 * Helper Method for Taking the FormFieldDetail.EstimateWidth and returning a width where you need a fraction of the estimated size
	 * IE, If your providing an input that allows for the user to Type this and select from a list (Combo Input dual input, meaning pair with Input Field)
	 * @param estimatedWidthPortion The portion of the estimated width
	 * @return The width in pixels
	 */
	public int GetEstimatedWidthDivision(double estimatedWidthPortion){
		// If this gives 400 pixels, a portion of 0.25 returns 100; the cast drops any fraction.
		double roughPixelsForEstimateWidth = AndroidHelperMethods.GetPixelsFromDPI(this.getContext(), FormFieldDetail.EstimatedWidth);
		return (int)(roughPixelsForEstimateWidth * estimatedWidthPortion);
	}

}
