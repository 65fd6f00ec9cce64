/*
 * Adds to the map callout base a field list and flags for showing details and opening a form.
 */
package com.solrerix.tablet2.gis.ui;

import com.esri.core.map.Field;

import java.util.List;

public abstract class OpenOfflineMapCalloutBase extends OpenMapCalloutBase
{
    public abstract List<Field> GetFields();

    public abstract boolean CanShowDetails();

    public abstract boolean CanOpenForm();
}
