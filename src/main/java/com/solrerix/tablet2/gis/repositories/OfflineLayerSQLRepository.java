/*
 * Stores OfflineLayer objects in a local database through the SQLRepository base class and adds a
 * lookup by auto number. The constructor hands the file name, table name, schema version and
 * entity class to the base class, and GetColumns maps table columns to OfflineLayer properties.
 * DeleteByClientID filters with an in-memory predicate. GetByAutoNumber instead sends a raw SQL
 * where clause that names the autonumber column directly, so that clause and the column list must
 * stay in step.
 */
package com.solrerix.tablet2.gis.repositories;

import android.content.Context;

import com.google.inject.Inject;
import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.android.core.data.SQLRepositoryColumn;
import com.solrerix.android.core.data.SQLRepositoryColumnDataType;
import com.solrerix.tablet2.gis.OfflineLayer;

import java.util.ArrayList;

@com.google.inject.Singleton
public class OfflineLayerSQLRepository extends SQLRepository<OfflineLayer> {
    private static final String DATABASE_NAME = "offlinelayer.db";
    /**
     * Equal to the highest column version below, 7, set on ordernumber.
     */
    private static final int DATABASE_VERSION = 7;
    private static final String TABLE_NAME = "offlinelayer";
    /**
     * Static list shared across instances; GetColumns fills it on first use.
     */
    private static ArrayList<SQLRepositoryColumn> _columns;
    @Inject
    public OfflineLayerSQLRepository(Context c)
    {
        super(c, DATABASE_NAME,TABLE_NAME, DATABASE_VERSION, OfflineLayer.class);
    }
    @Override
    public ArrayList<SQLRepositoryColumn> GetColumns() {
        // Later calls return this same list object unchanged.
        if(_columns == null)
        {
            _columns = new ArrayList<SQLRepositoryColumn>();
            SQLRepositoryColumn column1 = new SQLRepositoryColumn();
            column1.IsPrimaryKey = true;
            column1.Name = "_id";
            column1.Property = "ID";
            column1.Type = SQLRepositoryColumnDataType.IntegerPrimaryKey;
            column1.VersionColumnWasAdded = 1;
            _columns.add(column1);
            SQLRepositoryColumn column2 = new SQLRepositoryColumn();
            column2.IsPrimaryKey = false;
            // Stored as client_id here, while the other two repositories name the same property's
            // column ClientID; DeleteByClientID relies on the ClientID property this column fills.
            column2.Name = "client_id";
            column2.Property = "ClientID";
            column2.Type = SQLRepositoryColumnDataType.Integer;
            column2.VersionColumnWasAdded = 1;
            _columns.add(column2);
            SQLRepositoryColumn column3 = new SQLRepositoryColumn();
            column3.IsPrimaryKey = false;
            column3.Name = "user_name";
            column3.Property = "UserName";
            column3.Type = SQLRepositoryColumnDataType.String;
            column3.VersionColumnWasAdded = 1;
            _columns.add(column3);
            SQLRepositoryColumn column4 = new SQLRepositoryColumn();
            column4.IsPrimaryKey = false;
            column4.Name = "offline_url";
            column4.Property = "OfflineURL";
            column4.Type = SQLRepositoryColumnDataType.String;
            column4.VersionColumnWasAdded = 1;
            _columns.add(column4);
            SQLRepositoryColumn column7 = new SQLRepositoryColumn();
            column7.IsPrimaryKey = false;
            // The layer_name column fills the property Name, not a property called LayerName.
            column7.Name = "layer_name";
            column7.Property = "Name";
            column7.Type = SQLRepositoryColumnDataType.String;
            column7.VersionColumnWasAdded = 1;
            _columns.add(column7);
            SQLRepositoryColumn column8 = new SQLRepositoryColumn();
            column8.IsPrimaryKey = false;
            // Boolean column holding the layer's CheckedState.
            column8.Name = "checked_state";
            column8.Property = "CheckedState";
            column8.Type = SQLRepositoryColumnDataType.Boolean;
            column8.VersionColumnWasAdded = 1;
            _columns.add(column8);
            SQLRepositoryColumn column9 = new SQLRepositoryColumn();
            column9.IsPrimaryKey = false;
            column9.Name = "service_id";
            column9.Property = "ServiceID";
            column9.Type = SQLRepositoryColumnDataType.Integer;
            column9.VersionColumnWasAdded = 2;
            _columns.add(column9);
            SQLRepositoryColumn column13 = new SQLRepositoryColumn();
            column13.IsPrimaryKey = false;
            column13.Name = "offline_path";
            column13.Property = "OfflinePath";
            column13.Type = SQLRepositoryColumnDataType.String;
            column13.VersionColumnWasAdded = 3;
            _columns.add(column13);
            SQLRepositoryColumn column14 = new SQLRepositoryColumn();
            column14.IsPrimaryKey = false;
            column14.Name = "tokenserviceurl";
            column14.Property = "TokenServiceURL";
            column14.Type = SQLRepositoryColumnDataType.String;
            column14.VersionColumnWasAdded = 4;
            _columns.add(column14);
            SQLRepositoryColumn column15 = new SQLRepositoryColumn();
            column15.IsPrimaryKey = false;
            column15.Name = "credentialsuser";
            column15.Property = "CredentialsUser";
            column15.Type = SQLRepositoryColumnDataType.String;
            column15.VersionColumnWasAdded = 5;
            _columns.add(column15);
            SQLRepositoryColumn column16 = new SQLRepositoryColumn();
            column16.IsPrimaryKey = false;
            column16.Name = "password";
            column16.Property = "Password";
            column16.Type = SQLRepositoryColumnDataType.String;
            column16.VersionColumnWasAdded = 5;
            _columns.add(column16);
            SQLRepositoryColumn column17 = new SQLRepositoryColumn();
            column17.IsPrimaryKey = false;
            // GetByAutoNumber writes this column name literally into its SQL, so renaming it here
            // also means editing that query string.
            column17.Name = "autonumber";
            column17.Property = "AutoNumber";
            column17.Type = SQLRepositoryColumnDataType.Integer;
            column17.VersionColumnWasAdded = 6;
            _columns.add(column17);
            SQLRepositoryColumn column18 = new SQLRepositoryColumn();
            column18.IsPrimaryKey = false;
            column18.Name = "ordernumber";
            column18.Property = "OrderNumber";
            column18.Type = SQLRepositoryColumnDataType.Integer;
            column18.VersionColumnWasAdded = 7;
            _columns.add(column18);
        }
        return _columns;
    }
    /**
     * Deletes every stored layer whose ClientID equals the argument; rows for other clients stay.
     */
    public void DeleteByClientID(final int clientID){
        DeleteBy((OfflineLayer p) -> p.ClientID == clientID );
    }
    /**
     * Builds the where clause by string concatenation. For example, 42 gives "where autonumber =
     * 42". Because the parameter is an int, the appended text is only digits with an optional
     * minus sign. The result is whatever GetFirstBySQL returns for the first matching row.
     */
    public OfflineLayer GetByAutoNumber(int autoNumber)
    {
        return GetFirstBySQL("where autonumber = " + autoNumber);
    }
}
