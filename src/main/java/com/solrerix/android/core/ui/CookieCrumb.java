package com.solrerix.android.core.ui;

import com.solrerix.core.binding.PropertyDef;
import com.solrerix.core.binding.ViewModel;

import java.io.Serializable;
import java.util.Objects;

/**
 * Contains information that represents a single item within user's "trail" through the application.
 * The displayText is used as the button caption.
 * ModuleID and AutoNumber will ultimately be used to redraw the screen during a "back" operation. 
 *
 */
@SuppressWarnings("serial")
public class CookieCrumb extends ViewModel implements Serializable {
	public static final PropertyDef<String> DisplayTextProperty = new PropertyDef<>("DisplayText");
	public static final PropertyDef<Integer> ModuleIDProperty = new PropertyDef<>("ModuleID");
	public static final PropertyDef<Integer> AutoNumberProperty = new PropertyDef<>("AutoNumber");

	/**
	 * Gets the caption for the button that represents this trail item
	 * @return
	 */
	public String getDisplayText() { return retrievePropertyValue(DisplayTextProperty); }
	/**
	 * Sets the caption for the button that represents this trail item
	 * @param translatedObjectName
	 */
	public void setDisplayText(String translatedObjectName) { storePropertyValue(DisplayTextProperty, translatedObjectName); }
	
	/**
	 * Gets the moduleID (screen collection) that this trail item represents
	 * @return
	 */
	public Integer getModuleID() { return retrievePropertyValue(ModuleIDProperty); }
	/**
	 * Sets the moduleID (screen collection) that this trail item represents
	 * @param moduleID
	 */
	public void setModuleID(Integer moduleID) { storePropertyValue(ModuleIDProperty, moduleID); }
	
	/**
	 * Gets the record key for the record that this trail item represents
	 * @return
	 */
	public Integer getAutoNumber() { return retrievePropertyValue(AutoNumberProperty); }
	/**
	 * Sets the record key for the record that this trail item represents
	 * @param autoNumber
	 */
	public void setAutoNumber(Integer autoNumber) { storePropertyValue(AutoNumberProperty, autoNumber); }
	
	/**
	 * Equality rests on ModuleID and DisplayText only, so two crumbs that differ just in
	 * AutoNumber compare equal. A null argument fails the instanceof test and returns false. No
	 * hashCode is defined alongside this.
	 */
	@Override
	public boolean equals(Object p) {
		if (!(p instanceof CookieCrumb))
			return false;
		
		CookieCrumb cc = (CookieCrumb)p;
		// A crumb whose DisplayText is null matches only another crumb whose DisplayText is also
		// null.
		if (this.getDisplayText() == null && cc.getDisplayText() != null) { return false; }
		// The same null rule applies to ModuleID.
		if (this.getModuleID() == null && cc.getModuleID() != null) { return false; }
		return Objects.equals(this.getModuleID(), cc.getModuleID()) && Objects.equals(this.getDisplayText(), cc.getDisplayText());
	}
}
