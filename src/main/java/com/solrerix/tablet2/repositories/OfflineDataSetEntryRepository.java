/*
 * Records which data URLs are linked to which offline object keys, per owner and data life, in an
 * SQLite table. Add inserts only when DoesOneExist finds no row with the same four values,
 * checking the URL both with and without a ?FORMAT=JSON suffix. GetEntriesFor and
 * GetCountOfEntriesFor share the WHERE clause built by GetQueryForEntriesFor. That clause matches
 * the URL case-insensitively and limits rows to the current client or user-and-client owner.
 */
package com.solrerix.tablet2.repositories;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.android.core.data.SQLIndex;
import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.android.core.data.SQLRepositoryColumn;
import com.solrerix.android.core.data.SQLRepositoryColumnDataType;
import com.solrerix.core.HelperMethods;
import com.solrerix.tablet2.repositories.dataobjects.OfflineDataSetEntry;

import java.util.ArrayList;

@Singleton
public class OfflineDataSetEntryRepository extends SQLRepository<OfflineDataSetEntry> {

    private static final String DATABASE_NAME = "OfflineDataSetEntry.db";
    /**
     * Version 7 equals the highest version used below, the one at which IndexDataLife is added.
     */
    private static final int DATABASE_VERSION = 7;
    private static final String TABLE_NAME = "OfflineDataSetEntry";

    private static ArrayList<SQLRepositoryColumn> _columns;
    @Override
    public ArrayList<SQLRepositoryColumn> GetColumns(){
        // Built once and cached statically, so every call returns the same list object.
        if (_columns == null) {
            _columns = new ArrayList<>();

            SQLRepositoryColumn col = new SQLRepositoryColumn();
            col.IsPrimaryKey = true;
            col.Name = "ID";
            col.Property = "ID";
            col.Type = SQLRepositoryColumnDataType.IntegerPrimaryKey;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.Name = "DataURL";
            col.Property = "DataURL";
            col.Type = SQLRepositoryColumnDataType.String;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.Name = "OfflineObjectKeyID";
            col.Property = "OfflineObjectKeyID";
            col.Type = SQLRepositoryColumnDataType.Integer;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.Name = "DataOwnerID";
            col.Property = "DataOwnerID";
            col.Type = SQLRepositoryColumnDataType.Integer;
            col.VersionColumnWasAdded = 5;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.Name = "DataLifeID";
            col.Property = "DataLifeID";
            col.Type = SQLRepositoryColumnDataType.Integer;
            col.VersionColumnWasAdded = 6;
            _columns.add(col);
        }
        return _columns;
    }

    @Override
    protected ArrayList<SQLIndex> GetIndexes() {
        ArrayList<SQLIndex> ret = new ArrayList<>();

        SQLIndex idx = new SQLIndex();
        // indexURL carries added version 2 and removed version 5. Version 5 is also where
        // indexURLByOwner, which leads with DataOwnerID, is added.
        idx.VersionIndexWasAdded = 2;
        idx.VersionIndexWasRemoved = 5;
        idx.IndexName = "indexURL";
        idx.ColumnList = "DataURL";
        ret.add(idx);

        idx = new SQLIndex();
        idx.VersionIndexWasAdded = 5;
        idx.IndexName = "indexURLByOwner";
        idx.ColumnList = "DataOwnerID, DataURL";
        ret.add(idx);

        idx = new SQLIndex();
        idx.VersionIndexWasAdded = 7;
        idx.IndexName= "IndexDataLife";
        idx.ColumnList = "DataLifeID";
        ret.add(idx);

        return ret;
    }

    @Inject
    @SuppressWarnings("CanBeFinal")
    DataOwnerRepository _ownerRepo;

    @Inject
    public OfflineDataSetEntryRepository(Context context) {
        super(context, DATABASE_NAME, TABLE_NAME, DATABASE_VERSION, OfflineDataSetEntry.class);
    }

    /**
     * Inserting the same four values twice leaves one row. The second call returns without
     * writing.
     */
    public void Add(String dataUrl, int offlineObjectKeyID, int dataOwnerID, int dataLifeID) {
        if(DoesOneExist(dataUrl, offlineObjectKeyID, dataOwnerID, dataLifeID)) return;
        OfflineDataSetEntry item = new OfflineDataSetEntry();
        item.DataURL = dataUrl;
        item.OfflineObjectKeyID = offlineObjectKeyID;
        item.DataOwnerID = dataOwnerID;
        item.DataLifeID = dataLifeID;
        Add(item);
    }

    /**
     * All four values must match. The URL is compared upper-cased and quote-doubled: "x/d" matches
     * a stored "X/D" or "x/d?format=json".
     */
    public Boolean DoesOneExist(String dataUrl, int offlineObjectKeyID, int dataOwnerID, int dataLifeID) {
        String escapedUrl = dataUrl.toUpperCase().replace("'", "''");
        OfflineDataSetEntry ret = GetFirstBySQL("where upper(DataURL) = '" + escapedUrl + "?FORMAT=JSON' and DataOwnerID = " + dataOwnerID + " and DataLifeID = " + dataLifeID + " and OfflineObjectKeyID = " + offlineObjectKeyID);
        if (ret != null) return true;
        ret = GetFirstBySQL("where upper(DataURL) = '" + escapedUrl + "' and DataOwnerID = " + dataOwnerID + " and DataLifeID = " + dataLifeID + " and OfflineObjectKeyID = " + offlineObjectKeyID);
        return ret != null;
    }

    public ArrayList<OfflineDataSetEntry> GetEntriesFor(String url){
        String query = GetQueryForEntriesFor(url);
        ArrayList<OfflineDataSetEntry> ret = GetBySQL(query);
        return ret;
    }

    /**
     * The clause starts with a space, so it can be appended directly after a table name. It
     * matches only the exact URL, with no ?FORMAT=JSON fallback.
     */
    public String GetQueryForEntriesFor(String url){
        String query = " where upper(DataURL) = '"+url.toUpperCase().replace("'", "''")+"' " +
                        "and (DataOwnerID = "+ _ownerRepo.GetCurrentClientAsOwner().ID +
                        " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")";
        return query;
    }

    public int GetCountOfEntriesFor(String url) {
        // The URL passes through RemoveJsonFormatParam before it goes into the shared clause.
        url = HelperMethods.RemoveJsonFormatParam(url);
        // The table name is written out here and equals TABLE_NAME. Appending the clause gives
        // "... from OfflineDataSetEntry where upper(DataURL) = ...".
        String query = "select Count(*) from OfflineDataSetEntry" + this.GetQueryForEntriesFor(url);
        return this.GetCount(query);
    }

}
