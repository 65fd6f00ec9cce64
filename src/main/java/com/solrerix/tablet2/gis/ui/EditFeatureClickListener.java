/*
 * Dialog click handler that captures a redlining fragment and its edit context (two lists, a
 * feature template, a map, a feature layer, a label and an index) when it is created. On a dialog
 * click it passes all of them, plus the dialog and the clicked position, to the static
 * RedliningToolbarFragment.editFeatureClick. The fields are final, but the lists and map are held
 * by reference, so the handler sees their contents at click time.
 */
package com.solrerix.tablet2.gis.ui;

public final class EditFeatureClickListener implements android.content.DialogInterface.OnClickListener {
    private final com.solrerix.tablet2.gis.ui.RedliningToolbarFragment fragment;

    private final java.util.ArrayList list;

    private final com.esri.core.map.FeatureTemplate template;

    private final java.util.ArrayList list1;

    private final java.util.Map map;

    private final com.esri.android.map.ags.ArcGISFeatureLayer layer;

    private final com.solrerix.tablet2.gis.ui.CustomToString label;

    private final int index;

    public EditFeatureClickListener(
            com.solrerix.tablet2.gis.ui.RedliningToolbarFragment fragment,
            java.util.ArrayList list,
            com.esri.core.map.FeatureTemplate template,
            java.util.ArrayList list1,
            java.util.Map map,
            com.esri.android.map.ags.ArcGISFeatureLayer layer,
            com.solrerix.tablet2.gis.ui.CustomToString label,
            int index) {
        this.fragment = fragment;
        this.list = list;
        this.template = template;
        this.list1 = list1;
        this.map = map;
        this.layer = layer;
        this.label = label;
        this.index = index;
    }

    @Override
    public final void onClick(android.content.DialogInterface di, int i) {
        // The clicked position i is passed through unchanged, and this class does no dispatch of
        // its own.
        com.solrerix.tablet2.gis.ui.RedliningToolbarFragment.editFeatureClick(
                this.fragment,
                this.list,
                this.template,
                this.list1,
                this.map,
                this.layer,
                this.label,
                this.index,
                di, i);
    }
}
