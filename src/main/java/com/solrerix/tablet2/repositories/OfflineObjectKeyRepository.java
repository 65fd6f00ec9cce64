/*
 * Keeps offline object keys in a SQLite table whose columns and indexes are each tagged with the
 * schema version that introduced them. Lookups are built as SQL text by concatenation and passed
 * to the SQLRepository helpers (GetBySQL, GetFirstBySQL, GetCount). Most of them accept only rows
 * owned by one of the two owner ids that DataOwnerRepository gives for the current client and for
 * the current user-and-client. Paging takes a filter (a parent key, a data set URL resolved
 * through an attached OfflineDataSetEntryRepository database, or a list of existing ids) and adds
 * an AutoNumber bound from the page already shown, an optional case-insensitive search, an order
 * and a limit. The write methods close the writable database only when no transaction is open.
 */
package com.solrerix.tablet2.repositories;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.android.core.OfflineObjectKey;
import com.solrerix.android.core.data.SQLIndex;
import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.android.core.data.SQLRepositoryColumn;
import com.solrerix.android.core.data.SQLRepositoryColumnDataType;
import com.solrerix.tablet2.offline.PagingRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Guice builds one shared instance, so the injected repositories and the cached column list serve
 * every caller.
 */
@Singleton
public class OfflineObjectKeyRepository extends SQLRepository<OfflineObjectKey>{

    /**
     * Schema version handed to the base class; the column tags below reach 14 and the index tags
     * reach 12, all at or below it.
     */
    private final static int DATABASE_VERSION = 15;
    private final static String TABLE_NAME = "OfflineObjectKey";
    private final static String DATABASE_NAME = "OfflineObjectKeyRepository.db";

    @Inject
    public OfflineObjectKeyRepository(Context ctx) {
        super(ctx, DATABASE_NAME, TABLE_NAME, DATABASE_VERSION, OfflineObjectKey.class);
    }

    /**
     * Static, so the column list is built on the first GetColumns call and then shared by every
     * instance.
     */
    private static ArrayList<SQLRepositoryColumn> _columns;
    @Override
    public ArrayList<SQLRepositoryColumn> GetColumns() {
        if (_columns != null) return _columns;
        _columns = new ArrayList();
        SQLRepositoryColumn c;

        // The primary key column is named AutoNumber in SQL but maps to the entity's ID property,
        // which is why queries filter on AutoNumber while GetChildKeys reads
        // objOfflineObjectKey.ID.
        c = new SQLRepositoryColumn(); _columns.add(c);
        c.IsPrimaryKey = true;
        c.Name = "AutoNumber";
        c.Property = "ID";
        c.Type = SQLRepositoryColumnDataType.IntegerPrimaryKey;
        c.VersionColumnWasAdded = 1;

        c = new SQLRepositoryColumn(); _columns.add(c);
        c.Name = "ModuleID";
        c.Property = "ModuleID";
        c.Type = SQLRepositoryColumnDataType.Integer;
        c.VersionColumnWasAdded = 1;

        c = new SQLRepositoryColumn(); _columns.add(c);
        c.Name = "ExistingAutoNumber";
        c.Property = "ExistingAutoNumber";
        c.Type = SQLRepositoryColumnDataType.Integer;
        c.VersionColumnWasAdded = 1;

        c = new SQLRepositoryColumn(); _columns.add(c);
        c.Name = "ParentObjectKeyID";
        c.Property = "ParentObjectKeyID";
        c.Type = SQLRepositoryColumnDataType.Integer;
        c.VersionColumnWasAdded = 1;

        // Stored as a Boolean; the session queries below test it with "= 1".
        c = new SQLRepositoryColumn(); _columns.add(c);
        c.Name = "WasRecordCreatedThisSession";
        c.Property = "WasRecordCreatedThisSession";
        c.Type = SQLRepositoryColumnDataType.Boolean;
        c.VersionColumnWasAdded = 2;

        c = new SQLRepositoryColumn(); _columns.add(c);
        c.Name = "FormURLUsedForLastEdit";
        c.Property = "FormURLUsedForLastEdit";
        c.Type = SQLRepositoryColumnDataType.String;
        c.VersionColumnWasAdded = 3;

        c = new SQLRepositoryColumn(); _columns.add(c);
        c.Name = "MergeConflictResolutionDate";
        c.Property = "MergeConflictResolutionDate";
        c.Type = SQLRepositoryColumnDataType.Date;
        c.VersionColumnWasAdded = 6;

        c = new SQLRepositoryColumn(); _columns.add(c);
        c.Name = "ExistingObjectBlob";
        c.Property = "ExistingObjectBlob";
        c.Type = SQLRepositoryColumnDataType.Blob;
        c.VersionColumnWasAdded = 8;

        c = new SQLRepositoryColumn(); _columns.add(c);
        c.Name = "ActionLinks";
        c.Property = "ActionLinks";
        c.Type = SQLRepositoryColumnDataType.Blob;
        c.VersionColumnWasAdded = 9;

        c = new SQLRepositoryColumn(); _columns.add(c);
        c.Name = "DataOwnerID";
        c.Property = "DataOwnerID";
        c.Type = SQLRepositoryColumnDataType.Integer;
        c.VersionColumnWasAdded = 10;


        c = new SQLRepositoryColumn(); _columns.add(c);
        c.Name = "DataLifeID";
        c.Property = "DataLifeID";
        c.Type = SQLRepositoryColumnDataType.Integer;
        c.VersionColumnWasAdded = 11;

        c = new SQLRepositoryColumn(); _columns.add(c);
        c.Name = "SearchString";
        c.Property = "SearchString";
        c.Type = SQLRepositoryColumnDataType.String;
        c.VersionColumnWasAdded = 13;

        // Text column, matched by GetKeyByAssetCommonID through a quoted and escaped literal.
        c = new SQLRepositoryColumn();
        _columns.add(c);
        c.Name = "AssetCommonId";
        c.Property = "AssetCommonId";
        c.Type = SQLRepositoryColumnDataType.String;
        c.VersionColumnWasAdded = 14;

        return _columns;
    }

    @Override
    protected ArrayList<SQLIndex> GetIndexes() {
        // Unlike the columns, the index list is rebuilt on every call.
        ArrayList<SQLIndex> ret = new ArrayList();
        SQLIndex i;

        i = new SQLIndex(); ret.add(i);
        i.VersionIndexWasAdded = 5;
        i.IndexName = "indexChildren";
        i.ColumnList = "ParentObjectKeyID, ModuleID";

        // indexExisting exists from version 5 to version 10; in version 10 indexExistingWithOwner,
        // on DataOwnerID then ModuleID, takes its place.
        i = new SQLIndex(); ret.add(i);
        i.VersionIndexWasAdded = 5;
        i.VersionIndexWasRemoved = 10;
        i.IndexName = "indexExisting";
        i.ColumnList = "ModuleID";

        i = new SQLIndex(); ret.add(i);
        i.VersionIndexWasAdded = 10;
        i.IndexName = "indexExistingWithOwner";
        i.ColumnList = "DataOwnerID, ModuleID";

        i = new SQLIndex(); ret.add(i);
        i.VersionIndexWasAdded = 12;
        i.IndexName = "IndexDataLife";
        i.ColumnList = "DataLifeID";

        return ret;
    }

    /**
     * Field-injected, so it is set only after the constructor returns; it supplies the two owner
     * ids used in the filters.
     */
    @Inject
    DataOwnerRepository _ownerRepo;

    @Inject
    DataLifeRepository _lifeRepo;

    // Doubles single quotes so a value can be placed inside a quoted SQL literal.
    private static String escapeSql(String value) {
        // A null value stays null, and concatenation then writes it as the text null; for example
        // O'Brien becomes O''Brien.
        return value == null ? null : value.replace("'", "''");
    }

    public OfflineObjectKey GetKeyForExisting(int modId, int existingId){
        // Returns the first key with this existing record number in this module that belongs to
        // either current owner.
        return GetFirstBySQL("where ExistingAutoNumber = " + existingId + " and ModuleID = " + modId + " and (DataOwnerID = " + _ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")");
    }
    public ArrayList<OfflineObjectKey> GetKeysForExisting(int modId, String[] existingIds){
        // The ids are joined as given, without quotes, so each must already be a numeric literal;
        // {"4","9"} gives "in (4,9)".
        String result = "where ExistingAutoNumber in (" + TextUtils.join(",", existingIds) + ") and ModuleID = " + modId + " " +
                        "and (DataOwnerID = " + _ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")";
        return GetBySQL(result);
    }
    public OfflineObjectKey GetKeyByAssetCommonID(int moduleId, String assetId){
        String sql = "where AssetCommonId = \'" + escapeSql(assetId) + "\' and ModuleID = " + moduleId + " " +
                "and (DataOwnerID = " + _ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")";
        return GetFirstBySQL(sql);
    }
    public ArrayList<OfflineObjectKey> GetChildRecordsByModuleOrdered(int parentId, int childModuleId)
    {
        // Rows come back in ascending AutoNumber order.
        return GetBySQL("where ParentObjectKeyID = " + parentId + " and ModuleID = " + childModuleId + " " +
                        "and (DataOwnerID = " + _ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ") " +
            "Order By AutoNumber");
    }
    public List<OfflineObjectKey> GetRecordsCreatedThisSession(int moduleId, Integer parentObjectKeyId){
        // A null parent is treated as 0, the top level.
        if (parentObjectKeyId == null)
            parentObjectKeyId = 0;
        if (parentObjectKeyId==0){
            // The top-level branch does not test ExistingAutoNumber, while the child branch also
            // requires ExistingAutoNumber = 0.
            return GetBySQL("where ParentObjectKeyID = 0 and WasRecordCreatedThisSession = 1 and ModuleID = " + moduleId + " " +
                    "and (DataOwnerID = " + _ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")");
        }else {
            return GetBySQL("where ParentObjectKeyID = " + parentObjectKeyId + " and ExistingAutoNumber = 0 and WasRecordCreatedThisSession = 1 and ModuleID = " + moduleId + " " +
                    "and (DataOwnerID = " + _ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")");
        }
    }
    /**
     * Uses the same filters as GetRecordsCreatedThisSession, but counts rows instead of loading
     * them; the two must change together.
     */
    public int GetCountOfRecordsCreatedThisSession(int moduleId, Integer parentObjectKeyId){
        if (parentObjectKeyId==null)
            parentObjectKeyId = 0;

        if (parentObjectKeyId==0){
            return GetCount("select count(*) from " + _tableName + " where ParentObjectKeyID = 0 and WasRecordCreatedThisSession = 1 and ModuleID = " + moduleId + " " +
                    "and (DataOwnerID = " + _ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")");
        }else {
            return GetCount("select count(*) from " + _tableName + " where ParentObjectKeyID = " + parentObjectKeyId + " and ExistingAutoNumber = 0 and WasRecordCreatedThisSession = 1 and ModuleID = " + moduleId + " " +
                    "and (DataOwnerID = " + _ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")");
        }
    }
    public List<OfflineObjectKey> GetChildKeys(OfflineObjectKey objOfflineObjectKey) {
        // Throws when the key reports isAdd(), so an ID is used as the parent filter only for keys
        // past that state.
        if (objOfflineObjectKey.isAdd()) throw new RuntimeException();
        // No module or owner filter here: every row whose parent is this key is returned.
        return this.GetBySQL("where ParentObjectKeyID = " + objOfflineObjectKey.ID);
    }
    public int GetCountOfChildren(int parentObjectKeyId, int moduleId){
        return this.GetCount("select count(*) from " + _tableName + " where ParentObjectKeyID = " + parentObjectKeyId + " AND ModuleID = " + moduleId + " " +
                "and (DataOwnerID = " + _ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")");
    }
    public synchronized void UpdateParentID(int rowID, int parentId){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues(1);
        cv.put("ParentObjectKeyID", parentId);
        // Only ParentObjectKeyID changes, on the row chosen by a bound AutoNumber parameter.
        db.update(_tableName, cv, "AutoNumber = ?", new String[] { String.valueOf(rowID) });
        // While a transaction is open the connection is left open, so the surrounding work can go
        // on using it.
        if (_openTransaction == null) db.close();
    }
    public synchronized ArrayList<OfflineObjectKey> GetPageInDataSet(Iterable<Integer> pagingSet, int pageSize, String dataURL, String searchFor, PagingRequest pagingRequest, Integer parentObjectKeyId, int moduleId){
        String sql;

        //parentID takes precedence here.
        if (parentObjectKeyId!=null){
            sql = " WHERE ParentObjectKeyID = " + parentObjectKeyId + " and (DataOwnerID = " + _ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")";
        }else{
            sql = GetBaseSQLFromDataURL(dataURL);
        }
        // With pagingSet {12, 15, 9}, Next adds "AutoNumber > 15" and Previous adds "AutoNumber <
        // 9"; an empty or null set gives "> 0" or "< 2147483647".
        if (pagingRequest == PagingRequest.Next) sql += " AND AutoNumber > " + getHighestAutoNumberInSet(pagingSet);
        if (pagingRequest == PagingRequest.Previous) sql += " AND AutoNumber < " + getLowestAutoNumberInSet(pagingSet);
        sql += " AND ModuleID = " + moduleId;

        if (!TextUtils.isEmpty(searchFor))
            sql += " AND upper(SearchString) like \'%" + escapeSql(searchFor.toUpperCase()) + "%\'";
        // Previous sorts descending so the Limit keeps the rows just below the bound; those rows
        // come back newest first.
        if (pagingRequest == PagingRequest.Next || pagingRequest == PagingRequest.First)
            sql += " Order By AutoNumber";
        else
            sql += " Order By AutoNumber DESC";

        // The query may refer to DataSetDB, the alias GetBaseSQLFromDataURL attached on the
        // readable database, and that database is passed to GetBySQL.
        SQLiteDatabase db = this.getReadableDatabase();

        return GetBySQL(sql + " Limit " + pageSize, false, db);
    }
    public synchronized ArrayList<OfflineObjectKey> GetPageInDataSet(Iterable<Integer> pagingSet, int pageSize, String[] existingIds, String searchFor, PagingRequest pagingRequest, Integer parentObjectKeyId, int moduleId){
        String sql;
        // The owner filter is always applied here, even though a parent key is not used.
        sql = " WHERE ExistingAutoNumber IN (" + TextUtils.join(",", existingIds) + ")";
        sql += " AND (DataOwnerID = " + _ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")";
        if (pagingRequest == PagingRequest.Next) sql += " AND AutoNumber > " + getHighestAutoNumberInSet(pagingSet);
        if (pagingRequest == PagingRequest.Previous) sql += " AND AutoNumber < " + getLowestAutoNumberInSet(pagingSet);
        sql += " AND ModuleID = " + moduleId;

        if (!TextUtils.isEmpty(searchFor))
            sql += " AND upper(SearchString) like \'%" + escapeSql(searchFor.toUpperCase()) + "%\'";
        if (pagingRequest == PagingRequest.Next || pagingRequest == PagingRequest.First)
            sql += " Order By AutoNumber";
        else
            sql += " Order By AutoNumber DESC";

        SQLiteDatabase db = this.getReadableDatabase();

        return GetBySQL(sql + " Limit " + pageSize, false, db);
    }
    private synchronized boolean IsParentRecordNew(int parentID) {
        // Checks only AutoNumber and the session flag, with no owner filter.
        int countOfResults = GetCount("Select count(*) FROM " + _tableName + " WHERE AutoNumber = " + parentID + " AND WasRecordCreatedThisSession = 1");
        return countOfResults > 0;
    }
    /**
     * Supplies entry counts and the inner query for a data set URL.
     */
    @Inject
    OfflineDataSetEntryRepository _dataSetRepo;
    public synchronized int GetCountOfDataSet(String dataURL, String searchFor, Integer parentObjectKeyId){
        // With no search text the count comes straight from the data set entries, and
        // parentObjectKeyId has no effect.
        if(TextUtils.isEmpty(searchFor)){
            return _dataSetRepo.GetCountOfEntriesFor(dataURL);
        }
        String sql = GetBaseSQLFromDataURL(dataURL);
        if (!TextUtils.isEmpty(searchFor))
            sql += " AND upper(SearchString) like \'%" + escapeSql(searchFor.toUpperCase()) + "%\'";

        if (parentObjectKeyId != null)
            sql += " AND ParentObjectKeyID = " + parentObjectKeyId;

        // sql begins with " WHERE ", so it follows the table name directly.
        String countSQL = "select count(*) from " + _tableName + sql;

        return GetCount(countSQL);
    }
    public synchronized int GetCountOfIDs(String[] existingIds, String searchFor, Integer parentObjectKeyId, Integer moduleId){
        String sql;
        sql = " WHERE ExistingAutoNumber IN (" + TextUtils.join(",", existingIds) + ")";
        sql += " and ModuleID = " + moduleId;
        if (!TextUtils.isEmpty(searchFor))
            sql += " AND upper(SearchString) like \'%" + escapeSql(searchFor.toUpperCase()) + "%\'";
        // With a null parent the text becomes "(ParentObjectKeyID = null OR ParentObjectKeyID =
        // 0)"; in SQL a comparison with NULL is never true, so only top-level rows with parent 0
        // are counted.
        sql += " AND (ParentObjectKeyID = " + parentObjectKeyId;
        if (parentObjectKeyId == null){
            sql += " OR ParentObjectKeyID = 0)";
        }else{
            sql += ")";
        }
        String countSQL = "select count(*) from " + _tableName + sql;

        return GetCount(countSQL);
    }
    /**
     * Attaches the data set repository's database to the readable connection under the alias
     * DataSetDB. It then returns a clause starting with " WHERE " that keeps keys whose AutoNumber
     * is among the OfflineObjectKeyID values selected by that repository's query for dataURL.
     * Callers add "AND ..." clauses to it.
     */
    public synchronized String GetBaseSQLFromDataURL(String dataURL){
        SQLiteDatabase db = this.getReadableDatabase();
        String fakeDataSetDBName = "DataSetDB";
        AttachTo(db, _dataSetRepo, fakeDataSetDBName);

        String innerSQL = _dataSetRepo.GetQueryForEntriesFor(dataURL);

        return " WHERE AutoNumber IN (Select OfflineObjectKeyID from " + fakeDataSetDBName + "." + _dataSetRepo.get_tableName() + " " + innerSQL +")";
    }
    private int getLowestAutoNumberInSet(Iterable<Integer> pagingSet) {
        // Starts at Integer.MAX_VALUE, so an empty or null set puts no limit on Previous.
        int ret = Integer.MAX_VALUE;
        if (pagingSet != null) for (Integer val : pagingSet) if (val<ret) ret = val;
        return ret;
    }
    private int getHighestAutoNumberInSet(Iterable<Integer> pagingSet) {
        // Starts at 0, so an empty or null set lets Next match every positive AutoNumber.
        int ret = 0;
        if (pagingSet != null) for (Integer val : pagingSet) if (val>ret) ret = val;
        return ret;
    }

    /**
     * Backfills rows whose life or owner id is null or 0. The life id is set to the
     * offline-session life and the owner id to the current user-and-client owner, so the
     * owner-filtered queries above can find those rows.
     */
    public void EnsureAllRecordsHaveDataLifeAndDataOwner(){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues(1);
        cv.put("DataLifeID", _lifeRepo.GetLifeForOfflineSession().ID);
        db.update(_tableName, cv, "DataLifeID is null or DataLifeID = 0", null);

        // Cleared so the second update writes only DataOwnerID.
        cv.clear();
        cv.put("DataOwnerID", _ownerRepo.GetCurrentUserAndClientAsOwner().ID);
        db.update(_tableName, cv, "DataOwnerID is null or DataOwnerID = 0", null);

        if (_openTransaction == null) db.close();
    }
}
