/*
 * Stores InspectionType objects in their own local database file and table through the
 * SQLRepository base class. The constructor passes the names, schema version and entity class to
 * the base class. The lazily built column list maps each table column to an InspectionType
 * property along with its storage type and the version that added it. DeleteByClientID clears one
 * client's entries through a predicate.
 */
package com.solrerix.tablet2.gis.repositories;

import android.content.Context;

import com.google.inject.Inject;
import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.android.core.data.SQLRepositoryColumn;
import com.solrerix.android.core.data.SQLRepositoryColumnDataType;
import com.solrerix.tablet2.gis.InspectionType;

import java.util.ArrayList;

@com.google.inject.Singleton
public class OfflineInspectionTypeSQLRepository extends SQLRepository<InspectionType>{
    private static final String DATABASE_NAME = "offlineinspectiontype.db";
    /**
     * Matches the newest column version in GetColumns, the ClientID column at version 3.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String TABLE_NAME = "offlineinspectiontype";
    /**
     * Shared by every instance, and filled only on the first GetColumns call.
     */
    private static ArrayList<SQLRepositoryColumn> _columns;

    @Inject
    public OfflineInspectionTypeSQLRepository(Context c)
    {
        super(c, DATABASE_NAME,TABLE_NAME, DATABASE_VERSION, InspectionType.class);
    }
    @Override
    public ArrayList<SQLRepositoryColumn> GetColumns() {
        // Built once; later calls return the same list object.
        if(_columns == null)
        {
            _columns = new ArrayList<>();
            SQLRepositoryColumn column1 = new SQLRepositoryColumn();
            column1.IsPrimaryKey = true;
            column1.Name = "_id";
            column1.Property = "ID";
            column1.Type = SQLRepositoryColumnDataType.IntegerPrimaryKey;
            column1.VersionColumnWasAdded = 1;
            _columns.add(column1);
            SQLRepositoryColumn column2 = new SQLRepositoryColumn();
            column2.IsPrimaryKey = false;
            column2.Name = "detail_layer_url";
            column2.Property = "DetailLayerUrl";
            column2.Type = SQLRepositoryColumnDataType.String;
            column2.VersionColumnWasAdded = 1;
            _columns.add(column2);
            SQLRepositoryColumn column3 = new SQLRepositoryColumn();
            column3.IsPrimaryKey = false;
            column3.Name = "type";
            column3.Property = "Type";
            column3.Type = SQLRepositoryColumnDataType.String;
            column3.VersionColumnWasAdded = 1;
            _columns.add(column3);
            SQLRepositoryColumn column4 = new SQLRepositoryColumn();
            column4.IsPrimaryKey = false;
            column4.Name = "module_id";
            column4.Property = "ModuleId";
            column4.Type = SQLRepositoryColumnDataType.Integer;
            column4.VersionColumnWasAdded = 1;
            _columns.add(column4);
            SQLRepositoryColumn column5 = new SQLRepositoryColumn();
            column5.IsPrimaryKey = false;
            // The column name and the property name differ here: property_name backs
            // PropertyNameForParentValueLookup.
            column5.Name = "property_name";
            column5.Property = "PropertyNameForParentValueLookup";
            column5.Type = SQLRepositoryColumnDataType.String;
            column5.VersionColumnWasAdded = 1;
            _columns.add(column5);
            // column7 is added before column6, so the list follows the order of the add calls
            // rather than the numbers in the variable names: ViewUrl (version 2) comes before
            // ClientID (version 3).
            SQLRepositoryColumn column7 = new SQLRepositoryColumn();
            column7.IsPrimaryKey = false;
            column7.Name = "ViewUrl";
            column7.Property = "ViewUrl";
            column7.Type = SQLRepositoryColumnDataType.String;
            column7.VersionColumnWasAdded = 2;
            _columns.add(column7);
            SQLRepositoryColumn column6 = new SQLRepositoryColumn();
            column6.Name = "ClientID";
            column6.Property = "ClientID";
            column6.Type = SQLRepositoryColumnDataType.Integer;
            column6.VersionColumnWasAdded = 3;
            _columns.add(column6);
        }
        return _columns;
    }
    /**
     * Removes each stored inspection type whose ClientID equals the given value.
     */
    public void DeleteByClientID(final int clientID){
        DeleteBy((InspectionType p) -> p.ClientID == clientID );
    }
}
