/*
 * Maps MapServiceDetailLayer objects onto a local database table through the shared SQLRepository
 * base class. The constructor passes the file name, table name, schema version and entity class to
 * the base class. GetColumns supplies the column list, pairing each table column with an entity
 * property, a storage type and the schema version that introduced it. DeleteByClientID removes one
 * client's rows by giving a predicate to the base class's DeleteBy.
 */
package com.solrerix.tablet2.gis.repositories;

import android.content.Context;

import com.google.inject.Inject;
import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.android.core.data.SQLRepositoryColumn;
import com.solrerix.android.core.data.SQLRepositoryColumnDataType;
import com.solrerix.tablet2.gis.MapServiceDetailLayer;

import java.util.ArrayList;

/**
 * Guice's Singleton scope makes the injector build one instance of this repository and hand that
 * same instance to every place that injects it.
 */
@com.google.inject.Singleton
public class MapServiceDetailLayerSQLRepository extends SQLRepository<MapServiceDetailLayer> {
    /**
     * These name strings go unchanged to the base class, so editing one changes which database
     * file or table is opened.
     */
    private static final String DATABASE_NAME = "mapservicedetiallayers.db";
    /**
     * Equals the highest VersionColumnWasAdded in GetColumns: 6, set only on layer_name.
     */
    private static final int DATABASE_VERSION = 6;
    private static final String TABLE_NAME = "mapservicedetiallayers";
    /**
     * Static, so all instances share it; it stays null until the first GetColumns call fills it.
     */
    private static ArrayList<SQLRepositoryColumn> _columns;
    @Inject
    public MapServiceDetailLayerSQLRepository(Context c)
    {
        // Guice supplies the Android Context, and everything else about storage comes from the
        // constants above.
        super(c, DATABASE_NAME,TABLE_NAME, DATABASE_VERSION, MapServiceDetailLayer.class);
    }
    @Override
    public ArrayList<SQLRepositoryColumn> GetColumns() {
        // The list is built once; every later call returns the same list object, so a caller that
        // changes it changes what all later callers see.
        if(_columns == null)
        {
            _columns = new ArrayList<>();
            // Each entry pairs a table column Name with an entity field Property, chooses a
            // storage Type, and records the version that added it; this first one is the integer
            // primary key _id mapped to ID.
            SQLRepositoryColumn column1 = new SQLRepositoryColumn();
            column1.IsPrimaryKey = true;
            column1.Name = "_id";
            column1.Property = "ID";
            column1.Type = SQLRepositoryColumnDataType.IntegerPrimaryKey;
            column1.VersionColumnWasAdded = 1;
            _columns.add(column1);
            SQLRepositoryColumn column2 = new SQLRepositoryColumn();
            column2.IsPrimaryKey = false;
            column2.Name = "alias_name_for_commonidfield";
            column2.Property = "AliasNameForCommonIdField";
            column2.Type = SQLRepositoryColumnDataType.String;
            column2.VersionColumnWasAdded = 1;
            _columns.add(column2);
            SQLRepositoryColumn column3 = new SQLRepositoryColumn();
            column3.IsPrimaryKey = false;
            column3.Name = "asset_inventory_description";
            column3.Property = "AssetInventoryDescription";
            column3.Type = SQLRepositoryColumnDataType.String;
            column3.VersionColumnWasAdded = 1;
            _columns.add(column3);
            SQLRepositoryColumn column4 = new SQLRepositoryColumn();
            column4.IsPrimaryKey = false;
            column4.Name = "commonidfield_name";
            column4.Property = "CommonIdFieldName";
            column4.Type = SQLRepositoryColumnDataType.String;
            column4.VersionColumnWasAdded = 1;
            _columns.add(column4);
            // The only Boolean column in this table.
            SQLRepositoryColumn column5 = new SQLRepositoryColumn();
            column5.IsPrimaryKey = false;
            column5.Name = "commonid_isstring";
            column5.Property = "CommonIdIsString";
            column5.Type = SQLRepositoryColumnDataType.Boolean;
            column5.VersionColumnWasAdded = 1;
            _columns.add(column5);
            SQLRepositoryColumn column6 = new SQLRepositoryColumn();
            column6.IsPrimaryKey = false;
            column6.Name = "layer_index";
            column6.Property = "LayerIndex";
            column6.Type = SQLRepositoryColumnDataType.Integer;
            column6.VersionColumnWasAdded = 1;
            _columns.add(column6);
            SQLRepositoryColumn column7 = new SQLRepositoryColumn();
            column7.IsPrimaryKey = false;
            column7.Name = "url";
            column7.Property = "Url";
            column7.Type = SQLRepositoryColumnDataType.String;
            column7.VersionColumnWasAdded = 1;
            _columns.add(column7);
            SQLRepositoryColumn column8 = new SQLRepositoryColumn();
            column8.IsPrimaryKey = false;
            column8.Name = "service_id";
            column8.Property = "ServiceID";
            column8.Type = SQLRepositoryColumnDataType.Integer;
            column8.VersionColumnWasAdded = 1;
            _columns.add(column8);
            // The version numbers never go down as the list goes on: columns 1 to 8 are version 1,
            // 9 to 11 are version 2, and 12 is version 3.
            SQLRepositoryColumn column9 = new SQLRepositoryColumn();
            column9.IsPrimaryKey = false;
            column9.Name = "defaultcategorycode";
            column9.Property = "DefaultCategoryCode";
            column9.Type = SQLRepositoryColumnDataType.String;
            column9.VersionColumnWasAdded = 2;
            _columns.add(column9);
            SQLRepositoryColumn column10 = new SQLRepositoryColumn();
            column10.IsPrimaryKey = false;
            column10.Name = "fieldnamefordefaultcategorycode";
            column10.Property = "FieldNameForDefaultCategoryCode";
            column10.Type = SQLRepositoryColumnDataType.String;
            column10.VersionColumnWasAdded = 2;
            _columns.add(column10);
            SQLRepositoryColumn column11 = new SQLRepositoryColumn();
            column11.IsPrimaryKey = false;
            column11.Name = "aliasnamefordefaultcategorycode";
            column11.Property = "AliasNameForDefaultCategoryCode";
            column11.Type = SQLRepositoryColumnDataType.String;
            column11.VersionColumnWasAdded = 2;
            _columns.add(column11);
            SQLRepositoryColumn column12 = new SQLRepositoryColumn();
            column12.IsPrimaryKey = false;
            column12.Name = "moduleid";
            column12.Property = "ModuleId";
            column12.Type = SQLRepositoryColumnDataType.Integer;
            column12.VersionColumnWasAdded = 3;
            _columns.add(column12);
            // From here through ClientID, each column name matches its property name exactly,
            // unlike the lower-case names above, and these entries leave IsPrimaryKey unset.
            SQLRepositoryColumn column13 = new SQLRepositoryColumn();
            column13.Name = "AssetInventoryId";
            column13.Property = "AssetInventoryId";
            column13.Type = SQLRepositoryColumnDataType.Integer;
            column13.VersionColumnWasAdded = 4;
            _columns.add(column13);
            SQLRepositoryColumn column14 = new SQLRepositoryColumn();
            column14.Name = "AliasNameForIdField";
            column14.Property = "AliasNameForIdField";
            column14.Type = SQLRepositoryColumnDataType.String;
            column14.VersionColumnWasAdded = 4;
            _columns.add(column14);
            SQLRepositoryColumn column15 = new SQLRepositoryColumn();
            column15.Name = "IdFieldNameField";
            column15.Property = "IdFieldNameField";
            column15.Type = SQLRepositoryColumnDataType.String;
            column15.VersionColumnWasAdded = 4;
            _columns.add(column15);
            SQLRepositoryColumn column16 = new SQLRepositoryColumn();
            column16.Name = "ClientID";
            column16.Property = "ClientID";
            column16.Type = SQLRepositoryColumnDataType.Integer;
            column16.VersionColumnWasAdded = 5;
            _columns.add(column16);
            // The sixth-version column, which is why DATABASE_VERSION is 6.
            SQLRepositoryColumn column17 = new SQLRepositoryColumn();
            column17.IsPrimaryKey = false;
            column17.Name = "layer_name";
            column17.Property = "LayerName";
            column17.Type = SQLRepositoryColumnDataType.String;
            column17.VersionColumnWasAdded = 6;
            _columns.add(column17);
        }
        return _columns;
    }
    /**
     * Deletes every stored layer for which the predicate holds, that is, each one whose ClientID
     * equals the argument, and leaves other clients' rows in place.
     */
    public void DeleteByClientID(final int clientID){
        DeleteBy((MapServiceDetailLayer p) -> p.ClientID == clientID );
    }
}
