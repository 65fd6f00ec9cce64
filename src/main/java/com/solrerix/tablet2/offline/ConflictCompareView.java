/*
 * Builds a table that compares, field by field, the locally edited offline copy of a record with
 * its live server version, each judged against the base value the offline copy started from. A
 * header row shows the current user and the live record's last modifier. Fields changed on either
 * side to differing values get a pair of mutually exclusive checkboxes, and each choice writes the
 * chosen value into the view model's resolutions map. areAllConflictsResolved then reports whether
 * any checkbox pair is left with neither box ticked.
 */
package com.solrerix.tablet2.offline;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.core.ConversionHelper;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.IAction;
import com.solrerix.core.business.IBusinessObjectModifier;
import com.solrerix.rest.core.ModuleBusinessObject;
import com.solrerix.rest.forms.FormFieldDetail;
import com.solrerix.tablet2.providers.SessionVariablesProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class ConflictCompareView extends TableLayout
{
	/**
	 * 12-hour format used for time fields with an am/pm mask; 14:05 renders as "2:05 PM".
	 */
	private static final SimpleDateFormat standardDateFormater = new SimpleDateFormat("h:mm a");
	/**
	 * 24-hour format used for every other time field; 14:05 renders as "14:05".
	 */
	private static final SimpleDateFormat militaryTimeFormater = new SimpleDateFormat("H:mm");

	@Inject
	SessionVariablesProvider _sessionVars;

	public ConflictCompareView(Context context)
	{
		super(context);
		init();
	}

	public ConflictCompareView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	private void init()
	{
		this.setStretchAllColumns(true);
		this.setShrinkAllColumns(true);

		// Fills the injected _sessionVars; both constructors go through init, so the field is set
		// before Bind uses it.
		AndroidHelperMethods.RoboInject(this);
	}

	public void Bind(final ConflictResolutionViewModel model)
	{
		// Rebinding starts from an empty table rather than appending to old rows.
		this.removeAllViews();
		final ConflictCompareView self = this;

		// Rows are built inside the Then callback, once the controller, live version and fields
		// values have been awaited.
		model.awaitValuesFor(ConflictResolutionViewModel.ControllerProperty, ConflictResolutionViewModel.LiveVersionProperty, ConflictResolutionViewModel.FieldsProperty).Then(() -> {
			TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1);

			PersistableOfflineObjectController controller = model.getController();
			final ModuleBusinessObject live = model.getLiveVersion();
			final HashMap<String, String> resolutions = model.getResolutions();

			//header - user names
			TableRow rowHeader = new TableRow(getContext());

			// Empty first cell so the user-name headers line up over the value columns.
			TextView spacer = new TextView(getContext());
			spacer.setText("");
			spacer.setWidth(0);
			rowHeader.addView(spacer);

			TextView local = new TextView(getContext());
			local.setText(_sessionVars.getCurrentUser());
			local.setWidth(0);
			local.setTypeface(null, Typeface.BOLD);
			rowHeader.addView(local);

			TextView remote = new TextView(getContext());
			remote.setText(live.getPropertyValue("LastModifiedBy"));
			remote.setWidth(0);
			remote.setTypeface(null, Typeface.BOLD);
			rowHeader.addView(remote);

			self.addView(rowHeader);

			//fields
			for (FormFieldDetail field : model.getFields())
			{
				final String propertyName = field.PropertyName;
				// Fields with no property name have nothing to compare and get no row.
				if (propertyName == null || TextUtils.isEmpty(propertyName))
					continue;
				// Audit fields are skipped because they differ on every save and are not choices
				// for the user.
				if (propertyName.equals("LastModifiedBy") || propertyName.equals("LastModifiedDate") || propertyName.equals("LastModifiedTime"))
					continue;

				String offlineValue = controller.getPropertyValue(propertyName);
				String liveValue = live.getPropertyValue(propertyName);
				String oldBaseValue = controller.getBusinessObject().getPropertyValue(propertyName);

				String offlineDisplayValue = getDisplayValueFrom(field, controller);
				String liveDisplayValue = getDisplayValueFrom(field, live);

				boolean offlineChanged = valuesAreDifferent(offlineValue, oldBaseValue);
				boolean liveChanged = valuesAreDifferent(liveValue, oldBaseValue);
				// With base "A", offline "B" and live "A", only the offline side changed, so there
				// is a conflict row with a green label. If both sides changed to the same "B",
				// there is no conflict and the row shows grey text.
				boolean conflict = (offlineChanged || liveChanged) && valuesAreDifferent(offlineValue, liveValue); //at least one version has changed, and local and remote are different

				TableRow rowItem = new TableRow(getContext());

				TextView displayName = new TextView(getContext());
				displayName.setText(field.DisplayName + ": ");
				displayName.setTypeface(null, Typeface.BOLD);
				displayName.setGravity(Gravity.RIGHT);
				displayName.setWidth(0);

				if (conflict)
				{
					// One-sided changes get green because the pre-checked box below already
					// resolves them. Changes on both sides get red and start with neither box
					// ticked.
					if (((offlineChanged && !liveChanged) || (!offlineChanged && liveChanged)))
						displayName.setTextColor(AndroidHelperMethods.SolrerixGreenDarkened);
					else
						displayName.setTextColor(Color.RED);
				}
				rowItem.addView(displayName);

				if (conflict)
				{
					final CheckBox offlineCheck = new CheckBox(getContext());
					offlineCheck.setText(offlineDisplayValue);
					offlineCheck.setWidth(0);
					offlineCheck.setChecked(offlineChanged && !liveChanged);
					rowItem.addView(offlineCheck);

					final CheckBox liveCheck = new CheckBox(getContext());
					liveCheck.setText(liveDisplayValue);
					liveCheck.setWidth(0);
					liveCheck.setChecked(!offlineChanged && liveChanged);
					rowItem.addView(liveCheck);

					final CheckBox offlineCopy = offlineCheck;

					final String valueFromOffline = offlineValue;
					final String valueFromLive = liveValue;

					final IAction ApplyResolutions = new ConflictCompareAction(offlineCopy, liveCheck, resolutions, propertyName, displayName, valueFromOffline, valueFromLive);

					// Ticking one box unticks the other, keeping at most one choice per row.
					offlineCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        if (isChecked)
                            liveCheck.setChecked(false);
                        ApplyResolutions.Do();
                    });

					liveCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        if (isChecked)
                            offlineCheck.setChecked(false);
                        ApplyResolutions.Do();
                    });

					// Records the pre-checked choice straight away, so one-sided changes are in
					// resolutions without any tap.
					ApplyResolutions.Do();
				} else
				{
					TextView localValue = new TextView(getContext());
					localValue.setText(offlineDisplayValue);
					localValue.setWidth(0);
					localValue.setTextColor(AndroidHelperMethods.Grey);
					rowItem.addView(localValue);

					TextView remoteValue = new TextView(getContext());
					remoteValue.setText(liveDisplayValue);
					remoteValue.setWidth(0);
					remoteValue.setTextColor(AndroidHelperMethods.Grey);
					rowItem.addView(remoteValue);
				}

				self.addView(rowItem, params);
			}
		});
	}

	/**
	 * Records the resolution a conflict row's two checkboxes stand for (ConflictCompareAction runs
	 * it whenever either box changes) and colours the row's label to match.
	 */
	static void ApplyResolution(CheckBox offlineCopy, CheckBox liveCheck, HashMap<String, String> resolutions, String propertyName, TextView displayName, String valueFromOffline, String valueFromLive)
	{
		boolean offlineChecked = offlineCopy.isChecked();
		boolean liveChecked = liveCheck.isChecked();

		// No choice or both ticked means unresolved, so any earlier entry for this property is
		// dropped.
		if ((!offlineChecked && !liveChecked) || (offlineChecked && liveChecked)) {
			if (resolutions.containsKey(propertyName))
				resolutions.remove(propertyName);

			displayName.setTextColor(AndroidHelperMethods.LinkRed);
		} else {
			displayName.setTextColor(AndroidHelperMethods.SolrerixGreenDarkened);

			if (offlineChecked)
				resolutions.put(propertyName, valueFromOffline);
			if (liveChecked)
				resolutions.put(propertyName, valueFromLive);
		}
	}

	private String getDisplayValueFrom(FormFieldDetail field, IBusinessObjectModifier bo)
	{
		String value = bo.getPropertyValue(field.PropertyName);

		// Null and empty values are returned unchanged, which skips the formatting below.
		if (value == null || value.equals(""))
			return value;

		//type code - show display name of code
		if (field.TypePropertyForCode != null && !field.TypePropertyForCode.equals("")) {
			String displayValue = bo.getPropertyValue(field.TypePropertyForCode);
			String codeValue = value;
			// Code fields show the code with its display text, for example "(12) Open".
			return "(" + codeValue + ") " + displayValue;
		}

		//what to do with a date value?
		if (field.isDate())
		{
			Date date = (Date) ConversionHelper.CovertValueToType(value, Date.class);

			// Date.getMonth is zero-based, so month index 2 becomes "3" and is then padded to
			// "03".
			String m = "" + (date.getMonth() + 1);
			String d = "" + date.getDate();

			if (m.length() == 1)
				m = "0" + m;
			if (d.length() == 1)
				d = "0" + d;

			// Any mask other than exactly "dd/mm/yyyy" gives month-first order; getYear counts
			// from 1900.
			if (field.Mask == null || !field.Mask.equals("dd/mm/yyyy"))
				return m + "/" + d + "/" + (date.getYear() + 1900);
			else
				return d + "/" + m + "/" + (date.getYear() + 1900);
		}

		if (field.isTime())
		{
			Date date = (Date) ConversionHelper.CovertValueToType(value, Date.class);

			if (field.Mask != null && (field.Mask.equals("hh:mm am") || field.Mask.equals("hh:mm pm")))
				return standardDateFormater.format(date);
			else // "hh:mm"
				return militaryTimeFormater.format(date);
		}

		return value;
	}

	public <T> boolean valuesAreDifferent(T o1, T o2)
	{
		// A null and an empty string count as equal in either order, so clearing a field does not
		// look like a change against a missing value.
		if (o1 == null && o2 != null)
		{
			if (TextUtils.isEmpty(o2.toString()))
				return false;
		}
		if (o2 == null && o1 != null)
		{
			if (TextUtils.isEmpty(o1.toString()))
				return false;
		}

		// Every other pair is compared by HelperMethods.isEqual.
		return !HelperMethods.isEqual(o1, o2);
	}

	public boolean areAllConflictsResolved()
	{
		int rows = getChildCount();

		for (int i = 0; i < rows; i++)
		{
			// Every child, header included, is cast to TableRow, which holds because Bind adds
			// only TableRows.
			TableRow row = (TableRow) this.getChildAt(i);
			int cells = row.getChildCount();

			CheckBox firstCheck = null;

			for (int j = 0; j < cells; j++)
			{
				View view = row.getChildAt(j);

				if (view instanceof CheckBox)
				{
					if (firstCheck == null)
						firstCheck = (CheckBox) view;
					else
					{
						CheckBox secondCheck = (CheckBox) view;

						// A row fails only when its first checkbox and a later one are both
						// unticked; rows without checkboxes always pass.
						if (!firstCheck.isChecked() && !secondCheck.isChecked())
							return false;
					}
				}
			}
		}

		return true;
	}
}
