package com.solrerix.tablet2.caches;

import com.solrerix.rest.core.Module;
import com.solrerix.rest.core.ModuleBusinessObject;
import com.solrerix.rest.views.ViewColumnDetail;
import com.solrerix.tablet2.repositories.dataobjects.OfflineViewColumnDetail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Instances are written to the recents file by Java serialization; changing fields can make older
 * files unreadable, which the cache then treats as empty.
 */
public class BusinessObjectReference implements Serializable {

    public int AutoNumber;
    public int OfflineID;
    public int ModuleID;
    public String ReferenceName;

    public BusinessObjectReference(ModuleBusinessObject modBO, Module activeModule){
        ModuleID = activeModule.ModuleID;
        AutoNumber = modBO.getAutoNumber();
        // -1 marks OfflineID as unused; the offline constructor uses -1 for AutoNumber the same
        // way.
        OfflineID = -1;
        // Create an ID to represent the BO.
        // Use UserFriendlyUniqueValue for this.
        String uniqueValueForBo = modBO.getPropertyValue("UserFriendlyUniqueValue");
        // Names starting "New Record with" are treated specially by the cache, which keeps an
        // existing entry rather than this placeholder.
        ReferenceName = "New Record with Record ID: "+uniqueValueForBo+" & Module Name: "+activeModule.Name;
    }

    public BusinessObjectReference(int offlineId, Module activeModule){
        ModuleID = activeModule.ModuleID;
        AutoNumber = -1;
        OfflineID = offlineId;
        // Also starts with "New Record with"; AutoNumber -1 marks it offline for
        // ClearOfflineRecords.
        ReferenceName = "New Record with Module Name: "+activeModule.Name+", accessed Offline at: "+(new Date().toString());

    }

    /**
     * Iterates through the moduleview, constructing a string from up to 4 columns that help the user find
     * what they're looking for. Excludes Boolean columns.
     * @param moduleView - The view details for the module currently being used.
     * @param boData - The business object being used in the view.
     * @param activeModule - The module currently being used.
     */
    public void PopulateDisplayInformationForRecentsList(
            ArrayList<ViewColumnDetail> moduleView, ModuleBusinessObject boData, Module activeModule){
        String propValue;
        ArrayList<String> columnNames = new ArrayList<>();
        ArrayList<String> propValues = new ArrayList<>();

        // The cap of 4 counts only columns actually used, after skipping booleans and empty
        // values.
        for(ViewColumnDetail vcd : moduleView){
            // We limit to 4 columns to avoid making our string too long.
            if(columnNames.size() >= 4)
                break;

            // Don't include boolean values in our String
            if(vcd.FieldType.equals("Boolean"))
                continue;

            propValue = boData.getPropertyValue(vcd.PropertyName);
            if(propValue == null || propValue.equals(""))
                continue;

            columnNames.add(vcd.ColumnName);
            propValues.add(vcd.GetFormattedValue(propValue, vcd.PropertyName));
        }
        ConstructReferenceNameWithModule(activeModule, columnNames, propValues);
    }

    public void PopulateDisplayInformationForRecentsListOffline(
            ArrayList<OfflineViewColumnDetail> moduleView, ModuleBusinessObject boData,
            Module activeModule){
        String propValue;
        ArrayList<String> columnNames = new ArrayList<>();
        ArrayList<String> propValues = new ArrayList<>();

        for(OfflineViewColumnDetail vcd : moduleView){
            // We limit to 4 columns to avoid making our string too long.
            if(columnNames.size() >= 4)
                break;

            // Don't include boolean values in our String
            if(vcd.FieldType.equals("Boolean"))
                continue;

            propValue = boData.getPropertyValue(vcd.PropertyName);
            if(propValue == null || propValue.equals(""))
                continue;

            columnNames.add(vcd.ColumnName);
            propValues.add(vcd.GetFormattedValue(propValue, vcd.PropertyName));
        }
        ConstructReferenceNameWithModule(activeModule, columnNames, propValues);
    }

    private void ConstructReferenceNameWithModule(Module activeModule,
                                                  ArrayList<String> columnNames,
                                                  ArrayList<String> propValues){
        // e.g. module "Water", columns [Size, Type], values [8, PVC] gives "Water | Size: 8 |
        // Type: PVC"; with no columns the result is "Water | ".
        ReferenceName = "";
        // Both lists are filled in step by the callers, so len is normally their shared size.
        int len = Math.min(columnNames.size(), propValues.size());

        ReferenceName = activeModule.Name+" | ";

        for(int i=0; i < len; i++)
            ReferenceName +=
                    columnNames.get(i)+": "+propValues.get(i)+(i==len-1?"":" | ");
    }

    @Override
    public String toString() {
        return ReferenceName;
    }

}
