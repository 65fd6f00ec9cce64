/*
 * Turns a form's field details into a list of entries, each linked to neighbouring entries and
 * given an Android view. The constructor first drops behavior, break and signature details. For
 * each kept entry it scans every other entry and picks, among those where isAboveMe holds, the one
 * with the smallest VerticalDistanceTo, and otherwise, among those where isOnMyLeft holds, the one
 * with the smallest HorizontalDistanceTo. It then sets the reverse right and below links and
 * builds the entry's view. The view type depends on the field's kind, and a sized empty
 * FrameLayout is used when RenderAsDescribed is set or no kind matches.
 */
package com.solrerix.tablet2.ui.modules;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.core.business.IPreventContinue;
import com.solrerix.rest.communication.VersionInfo;
import com.solrerix.rest.forms.FormFieldDetail;
import com.solrerix.tablet2.ui.modules.input.BoundBooleanInput;
import com.solrerix.tablet2.ui.modules.input.BoundCategoryInput;
import com.solrerix.tablet2.ui.modules.input.BoundCodeTypeInput;
import com.solrerix.tablet2.ui.modules.input.BoundDateInput;
import com.solrerix.tablet2.ui.modules.input.BoundDoubleInput;
import com.solrerix.tablet2.ui.modules.input.BoundInputBase;
import com.solrerix.tablet2.ui.modules.input.BoundLookup;
import com.solrerix.tablet2.ui.modules.input.BoundStreetInput;
import com.solrerix.tablet2.ui.modules.input.BoundTextInput;
import com.solrerix.tablet2.ui.modules.input.BoundTimeInput;
import com.solrerix.tablet2.ui.modules.input.BoundWorkFlowInput;
import com.solrerix.tablet2.ui.modules.input.LabelComponent;
import com.solrerix.tablet2.ui.modules.input.TranslationInfo;

import java.util.ArrayList;

public class TranslationList extends ArrayList<TranslationInfo> {

    /**
     * Static, so it affects every list built while it is set: when true, no kind check runs, every
     * field becomes a placeholder, and that placeholder keeps its estimated size in raw pixels
     * instead of converting it.
     */
    public static boolean RenderAsDescribed = false;

    boolean _useOfflineData;
    @Inject
    FeedbackService _feedback;
    Context _context;
    private int _moduleID;
    private IPreventContinue _blocker;
    private VersionInfo _versionInfo;
    /**
     * Gives each built view its ID, starting at 1 and rising by one per view, so IDs in one list
     * are distinct and follow list order.
     */
    private int NextFieldID = 1;

    TranslationList(Context context, ArrayList<FormFieldDetail> formData, boolean useOfflineData, int moduleID, boolean isViewDetailForm, IPreventContinue blocker, VersionInfo versionInfo) {
        _context = context;
        _useOfflineData = useOfflineData;
        _moduleID = moduleID;
        _blocker = blocker;
        _versionInfo = versionInfo;

        // Fills the @Inject member _feedback on this instance.
        AndroidHelperMethods.RoboInject(_context, this);

        //set up all the fields
        for (FormFieldDetail d : formData) {
            // Only kept details become entries, so neighbour links and views never point at
            // behavior, break or signature details.
            if (!d.isBehavior() && !d.isBreak() && !d.isSignature()) {
                add(new TranslationInfo(d));
            }
        }

        //match up left to rights and above to belows
        for (TranslationInfo current : this) {
            // Starting at MAX_VALUE lets the first candidate always win; if no other entry
            // qualifies, the neighbour stays null.
            double LeftNegotiation = Double.MAX_VALUE;
            double AboveNegotiation = Double.MAX_VALUE;

            //thou shall not race against yourself
            for (TranslationInfo other : this) {
                if (current == other) {
                    continue;
                }

                // Because this is an if/else-if, an entry for which isAboveMe holds is never tried
                // as a left neighbour. With the strict less-than, ties keep the earlier entry:
                // candidates at 5, 3 and 3 end on the first 3.
                if (current.isAboveMe(other)) {
                    double leftDiff = current.VerticalDistanceTo(other);
                    if (leftDiff < AboveNegotiation) {
                        AboveNegotiation = leftDiff;
                        current.FieldAboveMe = other;
                    }
                } else if (current.isOnMyLeft(other)) {
                    double rightDiff = current.HorizontalDistanceTo(other);

                    if (rightDiff < LeftNegotiation) {
                        LeftNegotiation = rightDiff;
                        current.FieldToMyLeft = other;
                    }
                }
            }

            // Reverse links are written from the current entry's side, so if two entries pick the
            // same left neighbour, the later one in the list overwrites its FieldToMyRight.
            if (current.FieldToMyLeft != null) {
                current.FieldToMyLeft.FieldToMyRight = current;
            }

            if (current.FieldAboveMe != null) {
                current.FieldAboveMe.FieldBelowMe = current;
            }

            // Views are built inside the same loop, so IDs follow list order.
            current.View = GetFieldForField(current, isViewDetailForm);
        }
    }

    private View GetFieldForField(TranslationInfo field, boolean isViewDetailForm) {
        View toRet = null;

        FormFieldDetail f = field.FormFieldDetail;

        if (!RenderAsDescribed) {
            if (f.isText() || f.isBuilding()) {
                    toRet = new BoundTextInput(_context, field.FormFieldDetail, _moduleID);
            } else if (f.isDate()) {
                // Date and time inputs also receive the server's local date-time requirement.
                toRet = new BoundDateInput(_context, field.FormFieldDetail, _moduleID, _versionInfo.ServerRequiresLocalDateTimes());
            } else if (f.isTime()) {
                toRet = new BoundTimeInput(_context, field.FormFieldDetail, _moduleID, _versionInfo.ServerRequiresLocalDateTimes());
            } else if (f.isBoolean()) {
                toRet = new BoundBooleanInput(_context, field.FormFieldDetail, _moduleID);
            } else if (f.isNumeric()) {
                toRet = new BoundDoubleInput(_context, field.FormFieldDetail, _moduleID);
            } else if (f.isMemo()) {
                // A memo is a text input switched to memo mode after construction.
                toRet = new BoundTextInput(_context, field.FormFieldDetail, _moduleID);
                ((BoundTextInput) toRet).MakeMemo();
            } else if (f.isCodeType() || f.isTimeCode()) {
                toRet = new BoundCodeTypeInput(_context, field.FormFieldDetail, _moduleID, false);
            } else if (f.isStreet()) {
                toRet = new BoundStreetInput(_context, field.FormFieldDetail, _moduleID);
            } else if (f.isValueLookup() || f.isProjectNumber() || f.isAccountNumber() || f.isWorkAsset()) {
                // An offline work asset always becomes a text input, even when it has a LookupUrl.
                // The other lookup kinds use BoundLookup only when LookupUrl is non-null and
                // non-empty.
                boolean gotToBuildWorkAssetLookupFromDatabase = false; //This is if we opened the detail form offline

                if (f.isWorkAsset() && _useOfflineData) {
                    gotToBuildWorkAssetLookupFromDatabase = true;
                }

                if (field.FormFieldDetail.LookupUrl != null && !field.FormFieldDetail.LookupUrl.isEmpty() && !gotToBuildWorkAssetLookupFromDatabase) {
                        toRet = new BoundLookup(_context, field.FormFieldDetail, _moduleID, _blocker, _useOfflineData);
                } else {
                    if (f.isWorkAsset() && _useOfflineData) {
                        // These values are written onto the shared FormFieldDetail before the text
                        // input is built from it, so the input sees them and the change stays on
                        // the detail.
                        f.PropertyName = "AssetCommonID1";
                        f.Mask = "50x";
                    }

                    toRet = new BoundTextInput(_context, field.FormFieldDetail, _moduleID);
                }

            } else  if (f.isWorkFlow()) {
                toRet = new BoundWorkFlowInput(_context, field.FormFieldDetail, _moduleID, isViewDetailForm);
            } else if(f.isCategory()){
                toRet = new BoundCategoryInput(_context, field.FormFieldDetail, _moduleID);
            } else if (f.isLabel()) {
                toRet = new LabelComponent(_context, field.FormFieldDetail, _moduleID);
            }
        }

        // Reached when RenderAsDescribed is true or the field matched no kind.
        if (toRet == null) {
            toRet = GetShapePlaceHolderForField(field);
        }

        // Views that are not BoundInputBase, such as the placeholder FrameLayout, never get the
        // offline flag.
        if (_useOfflineData && toRet instanceof BoundInputBase) {
            ((BoundInputBase) toRet).set_useOfflineData(true);
        }

        toRet.setId(NextFieldID);
        NextFieldID++;

        return toRet;
    }


    private View GetShapePlaceHolderForField(TranslationInfo field) {
        FrameLayout toReturn = new FrameLayout(_context);
        RelativeLayout.LayoutParams l;

        // With the flag set, an EstimatedWidth of 100 becomes a width of 100 pixels; otherwise
        // both sizes go through GetPixelsFromDPI first.
        if (RenderAsDescribed) {
            l = new RelativeLayout.LayoutParams(field.FormFieldDetail.EstimatedWidth, field.FormFieldDetail.EstimatedHeight);
        } else {
            int px = AndroidHelperMethods.GetPixelsFromDPI(_context, field.FormFieldDetail.EstimatedWidth);
            int py = AndroidHelperMethods.GetPixelsFromDPI(_context, field.FormFieldDetail.EstimatedHeight);

            l = new RelativeLayout.LayoutParams(px, py);
        }

        toReturn.setLayoutParams(l);

        return toReturn;
    }
}
