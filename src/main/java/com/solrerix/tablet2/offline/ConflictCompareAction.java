/*
 * Implements IAction by holding two checkboxes, a raw HashMap of resolutions, a property name, a
 * label and the offline and live values, and passing them unchanged to
 * ConflictCompareView.ApplyResolution each time Do runs.
 */
package com.solrerix.tablet2.offline;

import android.widget.CheckBox;
import android.widget.TextView;

import com.solrerix.core.IAction;

import java.util.HashMap;

/**
 * Keeps the checkboxes, resolutions, text view and strings so that the ConflictCompareView handler can run
 * later, when Do is invoked.
 */
public final class ConflictCompareAction implements IAction {
    private final CheckBox offlineCopy;
    private final CheckBox liveCheck;
    private final HashMap resolutions;
    private final String propertyName;
    private final TextView displayName;
    private final String valueFromOffline;
    private final String valueFromLive;

    public ConflictCompareAction(CheckBox offlineCopy, CheckBox liveCheck, HashMap resolutions, String propertyName, TextView displayName, String valueFromOffline, String valueFromLive) {
        this.offlineCopy = offlineCopy;
        this.liveCheck = liveCheck;
        this.resolutions = resolutions;
        this.propertyName = propertyName;
        this.displayName = displayName;
        this.valueFromOffline = valueFromOffline;
        this.valueFromLive = valueFromLive;
    }

    @Override
    public final void Do() {
        // The constructor stores references, so ApplyResolution acts on the caller's own map and
        // views; the arguments keep the order in which the constructor received them.
        ConflictCompareView.ApplyResolution(this.offlineCopy, this.liveCheck, this.resolutions, this.propertyName, this.displayName, this.valueFromOffline, this.valueFromLive);
    }
}
