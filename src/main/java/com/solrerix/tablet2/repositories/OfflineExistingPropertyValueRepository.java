/*
 * Stores the properties of a ModuleBusinessObject as one row per name and value, tied to an
 * offline object key, in its own SQLite table. Save flattens the object's property map into rows,
 * and GetBusinessObjectBy rebuilds a fresh object from the rows for a key through GetValuesFor.
 * LocateKeyIDByDataURL finds the row whose DataURL property matches a URL regardless of case, so
 * the caller can read its OfflineObjectKeyID. As in the sibling repositories, the column list is
 * cached in a static field shared by all instances.
 */
package com.solrerix.tablet2.repositories;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.android.core.data.SQLIndex;
import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.android.core.data.SQLRepositoryColumn;
import com.solrerix.android.core.data.SQLRepositoryColumnDataType;
import com.solrerix.rest.core.ModuleBusinessObject;
import com.solrerix.tablet2.repositories.dataobjects.OfflineExistingPropertyValue;

import java.util.ArrayList;
import java.util.Map;

@Deprecated
@Singleton
public class OfflineExistingPropertyValueRepository extends SQLRepository<OfflineExistingPropertyValue> {

    private static final String DATABASE_NAME = "OfflineExisting.db";
    private static final int DATABASE_VERSION = 2;
    private static final String TABLE_NAME = "OfflineExisting";

    @Inject
    public OfflineExistingPropertyValueRepository(Context context) {
        super(context, DATABASE_NAME, TABLE_NAME, DATABASE_VERSION, OfflineExistingPropertyValue.class);
    }

    private static ArrayList<SQLRepositoryColumn> _columns;

    @Override
    public ArrayList<SQLRepositoryColumn> GetColumns() {

        if (_columns == null) {
            _columns = new ArrayList<>();

            SQLRepositoryColumn column = new SQLRepositoryColumn();
            column.IsPrimaryKey = true;
            column.Name = "ID";
            column.Property = "ID";
            column.Type = SQLRepositoryColumnDataType.IntegerPrimaryKey;
            column.VersionColumnWasAdded = 1;
            _columns.add(column);

            column = new SQLRepositoryColumn();
            column.Name = "OfflineObjectKeyID";
            column.Property = "OfflineObjectKeyID";
            column.Type = SQLRepositoryColumnDataType.Integer;
            column.VersionColumnWasAdded = 1;
            _columns.add(column);


            column = new SQLRepositoryColumn();
            column.Name = "PropertyName";
            column.Property = "PropertyName";
            column.Type = SQLRepositoryColumnDataType.String;
            column.VersionColumnWasAdded = 1;
            _columns.add(column);


            column = new SQLRepositoryColumn();
            column.Name = "PropertyValue";
            column.Property = "PropertyValue";
            column.Type = SQLRepositoryColumnDataType.String;
            column.VersionColumnWasAdded = 1;
            _columns.add(column);


        }

        return _columns;
    }

    @Override
    protected ArrayList<SQLIndex> GetIndexes() {
        ArrayList<SQLIndex> ret = new ArrayList<>();

        SQLIndex index = new SQLIndex();
        // Version 2 adds only this index on the parent key, which GetValuesFor and the delete in
        // Save both filter on.
        index.VersionIndexWasAdded = 2;
        index.IndexName = "indexParent";
        index.ColumnList = "OfflineObjectKeyID";
        ret.add(index);

        return ret;
    }

    /**
     * A key with no rows gives an empty object rather than null; values are loaded in the order
     * GetBySQL returns them.
     */
    public ModuleBusinessObject GetBusinessObjectBy(int offlineObjectKeyID) {
        ArrayList<OfflineExistingPropertyValue> values = GetValuesFor(offlineObjectKeyID);
        ModuleBusinessObject obj = new ModuleBusinessObject();


        for (OfflineExistingPropertyValue value : values) {
            obj.loadPropertyValue(value.PropertyName, value.PropertyValue);
        }

        return obj;
    }


    /**
     * Both sides are upper-cased, so the property name DataURL and the URL match in any case. A
     * null dataURL throws NullPointerException at toUpperCase.
     */
    public OfflineExistingPropertyValue LocateKeyIDByDataURL(String dataURL) {

        // Quotes are doubled so the URL is taken literally inside the SQL string literal
        OfflineExistingPropertyValue value = GetFirstBySQL("where upper(PropertyName) = 'DATAURL' and upper(PropertyValue) = '" + dataURL.toUpperCase().replace("'", "''") + "'");


        return value;
    }

    public ArrayList<OfflineExistingPropertyValue> GetValuesFor(int offlineObjectKeyID) {
        return GetBySQL("where OfflineObjectKeyID = " + offlineObjectKeyID);
    }


    public void Save(int offlineObjectKeyID, ModuleBusinessObject obj, boolean independentTransaction) {

        // When independentTransaction is false the delete is skipped and any earlier rows for the
        // key stay in the table, so the new rows are added beside them.
        if (independentTransaction) {
            // Delete all the existing values:
            DeleteBySQL("OfflineObjectKeyID = " + offlineObjectKeyID);
        }

        // Create a list of values to send the repository:
        ArrayList<OfflineExistingPropertyValue> insert = new ArrayList<>();
        // Each map entry becomes one row carrying the same OfflineObjectKeyID; the ID column is
        // not set here.
        for (Map.Entry<String, String> propertyValue : obj.getPropertyValues().entrySet()) {
            OfflineExistingPropertyValue saveObject = new OfflineExistingPropertyValue();
            saveObject.PropertyName = propertyValue.getKey();
            saveObject.PropertyValue = propertyValue.getValue();
            saveObject.OfflineObjectKeyID = offlineObjectKeyID;
            insert.add(saveObject);
        }

        // All rows go to Add as one list; an object with no properties passes an empty list.
        Add(insert);
    }

}
