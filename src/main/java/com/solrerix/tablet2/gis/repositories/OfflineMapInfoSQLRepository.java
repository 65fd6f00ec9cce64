/*
 * Defines the SQLite-backed store for OfflineMapInfo records: a Guice singleton that hands its
 * database name, table name, schema version and entity class to the SQLRepository base, and
 * describes the table through GetColumns. GetColumns builds the column list on its first call and
 * caches it in a static field, so every instance and every later call get the same list object.
 * Each column pairs a table column Name with an OfflineMapInfo Property name, a data type and the
 * schema version that introduced it. DeleteBy(int) narrows the base class's predicate delete to
 * one client's rows.
 */
package com.solrerix.tablet2.gis.repositories;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.android.core.data.SQLRepositoryColumn;
import com.solrerix.android.core.data.SQLRepositoryColumnDataType;
import com.solrerix.tablet2.gis.OfflineMapInfo;

import java.util.ArrayList;

@Singleton
public class OfflineMapInfoSQLRepository extends SQLRepository<OfflineMapInfo> {
    /**
     * The table name also forms the database file name below, so renaming it changes both the
     * table and the file.
     */
    private static final String TABLE_NAME = "offlinemapinfo";
    /**
     * Concatenation gives "offlinemapinfo.db", one database file holding just this table.
     */
    private static final String DATABASE_NAME = TABLE_NAME + ".db";
    /**
     * Passed to the base class as the schema version; the VersionColumnWasAdded values in
     * GetColumns run from 1 up to this number, so a new column needs this raised to at least its
     * own version.
     */
    private static final int DATABASE_VERSION = 9;

    /**
     * Static and lazily filled: null until the first GetColumns call, then the same list is
     * returned for the life of the process.
     */
    private static ArrayList<SQLRepositoryColumn> _columns;

    /**
     * Guice supplies the Android Context; the constructor only forwards the fixed names, the
     * version and OfflineMapInfo.class to SQLRepository.
     */
    @Inject
    public OfflineMapInfoSQLRepository(Context context) {
        super(context, DATABASE_NAME, TABLE_NAME, DATABASE_VERSION, OfflineMapInfo.class);
    }

    /**
     * Builds the column list only when the cache is null; otherwise returns the cached list
     * untouched, so edits to the column definitions below take effect only in a fresh process.
     */
    @Override
	public ArrayList<SQLRepositoryColumn> GetColumns() {
        // the column list is built once and cached
        if (_columns == null) {
            // Columns are appended in a fixed order, and that order is the order of the returned
            // list.
            _columns = new ArrayList<>();

            // The only column flagged IsPrimaryKey, and the only one using the IntegerPrimaryKey
            // type; it maps "_id" to the ID property.
            SQLRepositoryColumn column1 = new SQLRepositoryColumn();
            column1.IsPrimaryKey = true;
            column1.Name = "_id";
            column1.Property = "ID";
            column1.Type = SQLRepositoryColumnDataType.IntegerPrimaryKey;
            column1.VersionColumnWasAdded = 1;

            _columns.add(column1);

            // client_id holds the ClientID that DeleteBy(int) matches on.
            SQLRepositoryColumn column2 = new SQLRepositoryColumn();
            column2.IsPrimaryKey = false;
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
            column4.Name = "map_id";
            column4.Property = "MapID";
            column4.Type = SQLRepositoryColumnDataType.Integer;
            column4.VersionColumnWasAdded = 1;

            _columns.add(column4);

            // The four x_min, y_min, x_max, y_max Double columns hold the XMin, YMin, XMax and
            // YMax properties, all present since version 1.
            SQLRepositoryColumn column5 = new SQLRepositoryColumn();
            column5.IsPrimaryKey = false;
            column5.Name = "x_min";
            column5.Property = "XMin";
            column5.Type = SQLRepositoryColumnDataType.Double;
            column5.VersionColumnWasAdded = 1;

            _columns.add(column5);

            SQLRepositoryColumn column6 = new SQLRepositoryColumn();
            column6.IsPrimaryKey = false;
            column6.Name = "y_min";
            column6.Property = "YMin";
            column6.Type = SQLRepositoryColumnDataType.Double;
            column6.VersionColumnWasAdded = 1;

            _columns.add(column6);

            SQLRepositoryColumn column7 = new SQLRepositoryColumn();
            column7.IsPrimaryKey = false;
            column7.Name = "x_max";
            column7.Property = "XMax";
            column7.Type = SQLRepositoryColumnDataType.Double;
            column7.VersionColumnWasAdded = 1;

            _columns.add(column7);

            SQLRepositoryColumn column8 = new SQLRepositoryColumn();
            column8.IsPrimaryKey = false;
            column8.Name = "y_max";
            column8.Property = "YMax";
            column8.Type = SQLRepositoryColumnDataType.Double;
            column8.VersionColumnWasAdded = 1;

            _columns.add(column8);


            // wkid is listed here but tagged version 2, so list order does not follow version
            // order; tpk_path after it is back at version 1.
            SQLRepositoryColumn column9 = new SQLRepositoryColumn();
            column9.IsPrimaryKey = false;
            column9.Name = "wkid";
            column9.Property = "WKID";
            column9.Type = SQLRepositoryColumnDataType.Integer;
            column9.VersionColumnWasAdded = 2;

            _columns.add(column9);

            SQLRepositoryColumn column10 = new SQLRepositoryColumn();
            column10.IsPrimaryKey = false;
            column10.Name = "tpk_path";
            column10.Property = "TPKPath";
            column10.Type = SQLRepositoryColumnDataType.String;
            column10.VersionColumnWasAdded = 1;

            _columns.add(column10);

            // Tagged version 3 and typed String, so Date is stored as text rather than a numeric
            // type.
            SQLRepositoryColumn column11 = new SQLRepositoryColumn();
            column11.IsPrimaryKey = false;
            column11.Name = "date";
            column11.Property = "Date";
            column11.Type = SQLRepositoryColumnDataType.String;
            column11.VersionColumnWasAdded = 3;

            _columns.add(column11);

            // v4
            SQLRepositoryColumn column12 = new SQLRepositoryColumn();
            // map_name arrives at version 4; the "// v4" style markers group columns by the
            // version they were added in.
            column12.IsPrimaryKey = false;
            column12.Name = "map_name";
            column12.Property = "MapName";
            column12.Type = SQLRepositoryColumnDataType.String;
            column12.VersionColumnWasAdded = 4;
            _columns.add(column12);

            // v5
            SQLRepositoryColumn column13 = new SQLRepositoryColumn();
            // Version 5 adds four Double columns, lastmap_x_min through lastmap_y_max, a second
            // set of bounds beside the version 1 x/y min/max columns.
            column13.IsPrimaryKey = false;
            column13.Name = "lastmap_x_min";
            column13.Property = "LastMapXMin";
            column13.Type = SQLRepositoryColumnDataType.Double;
            column13.VersionColumnWasAdded = 5;
            _columns.add(column13);

            SQLRepositoryColumn column14 = new SQLRepositoryColumn();
            column14.IsPrimaryKey = false;
            column14.Name = "lastmap_y_min";
            column14.Property = "LastMapYMin";
            column14.Type = SQLRepositoryColumnDataType.Double;
            column14.VersionColumnWasAdded = 5;
            _columns.add(column14);

            SQLRepositoryColumn column15 = new SQLRepositoryColumn();
            column15.IsPrimaryKey = false;
            column15.Name = "lastmap_x_max";
            column15.Property = "LastMapXMax";
            column15.Type = SQLRepositoryColumnDataType.Double;
            column15.VersionColumnWasAdded = 5;
            _columns.add(column15);

            SQLRepositoryColumn column16 = new SQLRepositoryColumn();
            column16.IsPrimaryKey = false;
            column16.Name = "lastmap_y_max";
            column16.Property = "LastMapYMax";
            column16.Type = SQLRepositoryColumnDataType.Double;
            column16.VersionColumnWasAdded = 5;
            _columns.add(column16);

            // v6
            SQLRepositoryColumn column17 = new SQLRepositoryColumn();
            column17.IsPrimaryKey = false;
            column17.Name = "bookmark_name";
            column17.Property = "BookmarkName";
            column17.Type = SQLRepositoryColumnDataType.String;
            column17.VersionColumnWasAdded = 6;
            _columns.add(column17);

            // v7
            SQLRepositoryColumn column18 = new SQLRepositoryColumn();
            // operational_wkid is an Integer like wkid, added at version 7 as a separate
            // OperationalWKID property.
            column18.IsPrimaryKey = false;
            column18.Name = "operational_wkid";
            column18.Property = "OperationalWKID";
            column18.Type = SQLRepositoryColumnDataType.Integer;
            column18.VersionColumnWasAdded = 7;
            _columns.add(column18);

            // The only Boolean column; it and the max_extent_* Double columns that follow carry
            // the MaxExtent properties.
            SQLRepositoryColumn columnHME = new SQLRepositoryColumn();
            columnHME.IsPrimaryKey = false;
            columnHME.Name = "has_max_extent";
            columnHME.Property = "HasMaxExtent";
            columnHME.Type = SQLRepositoryColumnDataType.Boolean;
            columnHME.VersionColumnWasAdded = 9;
            _columns.add(columnHME);

            SQLRepositoryColumn columnMXxmin = new SQLRepositoryColumn();
            columnMXxmin.IsPrimaryKey = false;
            columnMXxmin.Name = "max_extent_x_min";
            columnMXxmin.Property = "MaxExtentXMin";
            columnMXxmin.Type = SQLRepositoryColumnDataType.Double;
            columnMXxmin.VersionColumnWasAdded = 9;
            _columns.add(columnMXxmin);

            SQLRepositoryColumn columnMXymin = new SQLRepositoryColumn();
            columnMXymin.IsPrimaryKey = false;
            columnMXymin.Name = "max_extent_y_min";
            columnMXymin.Property = "MaxExtentYMin";
            columnMXymin.Type = SQLRepositoryColumnDataType.Double;
            columnMXymin.VersionColumnWasAdded = 9;
            _columns.add(columnMXymin);

            SQLRepositoryColumn columnMXxmax = new SQLRepositoryColumn();
            columnMXxmax.IsPrimaryKey = false;
            columnMXxmax.Name = "max_extent_x_max";
            columnMXxmax.Property = "MaxExtentXMax";
            columnMXxmax.Type = SQLRepositoryColumnDataType.Double;
            columnMXxmax.VersionColumnWasAdded = 9;
            _columns.add(columnMXxmax);

            SQLRepositoryColumn columnMXymax = new SQLRepositoryColumn();
            columnMXymax.IsPrimaryKey = false;
            columnMXymax.Name = "max_extent_y_max";
            columnMXymax.Property = "MaxExtentYMax";
            columnMXymax.Type = SQLRepositoryColumnDataType.Double;
            columnMXymax.VersionColumnWasAdded = 8;
            _columns.add(columnMXymax);
        }

        // Returns the shared cached list itself, not a copy, so a caller that modifies it changes
        // what every later caller sees.
        return _columns;
    }

    /**
     * Passes the base class a predicate comparing each item's ClientID with clientId, so deletion
     * is selected per item by that equality test.
     */
    public void DeleteBy(int clientId) {
		DeleteBy(item -> item.ClientID == clientId);
	}
}
