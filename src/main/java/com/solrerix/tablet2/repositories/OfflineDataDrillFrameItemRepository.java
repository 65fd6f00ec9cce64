/*
 * Stores drill-frame items in their own SQLite table, each row tagged with a DrillURL, the offline
 * session's data life and an owner ID. Add and AddChild copy fields from a DashboardPluginItem or
 * a PluginChildItem into a new row. The lookup methods read rows back, restricted to the current
 * client owner or the current user-and-client owner from DataOwnerRepository.
 * GetPluginIDsOfDataDrillsForModules attaches the plugin repository's database to the same
 * connection. It joins DrillURL to the plugin Url and groups plugin AutoNumbers by ModuleID. URL
 * lookups compare upper-cased text and try a ?FORMAT=JSON suffix before the bare URL.
 */
package com.solrerix.tablet2.repositories;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.android.core.data.SQLIndex;
import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.android.core.data.SQLRepositoryColumn;
import com.solrerix.android.core.data.SQLRepositoryColumnDataType;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.dashboard.DashboardPluginItem;
import com.solrerix.rest.dashboard.PluginChildItem;
import com.solrerix.tablet2.repositories.dataobjects.OfflineDataDrillFrameItem;

import java.util.ArrayList;
import java.util.HashMap;

@Singleton
public class OfflineDataDrillFrameItemRepository extends SQLRepository<OfflineDataDrillFrameItem> {

    private static final String DATABASE_NAME = "OfflineDataDrillFrameItem.db";
    /**
     * Version 4 equals the highest VersionColumnWasAdded in GetColumns, which is the one on
     * CommaDelimListofIds.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String TABLE_NAME = "OfflineDataDrillFrameItem";

    /**
     * Static, so every instance of this repository shares the one column list once it is built.
     */
    private static ArrayList<SQLRepositoryColumn> _columns;
    @Override
    public ArrayList<SQLRepositoryColumn> GetColumns(){
        // The list is built only on the first call. Later calls return the same list object, so
        // any change a caller makes to it shows up in every later result.
        if (_columns == null) {
            _columns = new ArrayList<SQLRepositoryColumn>();
            // ID is the only column marked IsPrimaryKey, and it uses the IntegerPrimaryKey type
            // rather than plain Integer.
            SQLRepositoryColumn idCol = new SQLRepositoryColumn();
            idCol.IsPrimaryKey = true;
            idCol.Name = "ID";
            idCol.Property = "ID";
            idCol.Type = SQLRepositoryColumnDataType.IntegerPrimaryKey;
            idCol.VersionColumnWasAdded = 1;
            _columns.add(idCol);

            SQLRepositoryColumn col = new SQLRepositoryColumn();
            col.Name = "AutoNumber";
            col.Property = "AutoNumber";
            col.Type = SQLRepositoryColumnDataType.Integer;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.Name = "DrillURL";
            col.Property = "DrillURL";
            col.Type = SQLRepositoryColumnDataType.String;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.Name = "Count";
            col.Property = "Count";
            col.Type = SQLRepositoryColumnDataType.Integer;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.Name = "DataUrl";
            col.Property = "DataUrl";
            col.Type = SQLRepositoryColumnDataType.String;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.Name = "ItemsUrl";
            col.Property = "ItemsUrl";
            col.Type = SQLRepositoryColumnDataType.String;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.Name = "ModuleID";
            col.Property = "ModuleID";
            col.Type = SQLRepositoryColumnDataType.Integer;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.Name = "Name";
            col.Property = "Name";
            col.Type = SQLRepositoryColumnDataType.String;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.Name = "ViewDefinitionUrl";
            col.Property = "ViewDefinitionUrl";
            col.Type = SQLRepositoryColumnDataType.String;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.Name = "DataOwnerID";
            col.Property = "DataOwnerID";
            col.Type = SQLRepositoryColumnDataType.Integer;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.Name = "DataLifeID";
            col.Property = "DataLifeID";
            col.Type = SQLRepositoryColumnDataType.Integer;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            // HasChildren is defined but not added to the stored columns
            col = new SQLRepositoryColumn();
            col.Name = "HasChildren";
            col.Property = "HasChildren";
            col.Type = SQLRepositoryColumnDataType.Boolean;
            col.VersionColumnWasAdded = 2;

            col = new SQLRepositoryColumn();
            col.Name = "EntireDataset";
            col.Property = "EntireDataset";
            col.Type = SQLRepositoryColumnDataType.Boolean;
            col.VersionColumnWasAdded = 3;
            _columns.add(col);

            // This column carries version 4, the same as DATABASE_VERSION.
            col = new SQLRepositoryColumn();
            col.Name = "CommaDelimListofIds";
            col.Property = "CommaDelimListofIds";
            col.Type = SQLRepositoryColumnDataType.String;
            col.VersionColumnWasAdded = 4;
            _columns.add(col);
        }
        return _columns;
    }

    @Override
    protected ArrayList<SQLIndex> GetIndexes() {
        // Unlike the cached column list, the index list is rebuilt on every call.
        ArrayList<SQLIndex> ret = new ArrayList<SQLIndex>();

        // The only index covers DataLifeID and is present from version 1.
        SQLIndex idx = new SQLIndex();
        idx.VersionIndexWasAdded = 1;
        idx.IndexName = "IndexDataLife";
        idx.ColumnList = "DataLifeID";
        ret.add(idx);

        return ret;
    }

    /**
     * Used only by the two join queries, which reach its table through the PLUGINS alias.
     */
    @Inject
    @SuppressWarnings("CanBeFinal")
    OfflineDashboardPluginRepository _pluginRepo;

    @Inject
    @SuppressWarnings("CanBeFinal")
    DataLifeRepository _lifeRepo;

    @Inject
    @SuppressWarnings("CanBeFinal")
    DataOwnerRepository _ownerRepo;

    @Inject
    public OfflineDataDrillFrameItemRepository(Context context) {
        super(context, DATABASE_NAME, TABLE_NAME, DATABASE_VERSION, OfflineDataDrillFrameItem.class);
    }

    /**
     * Fills a new row from a dashboard plugin item and returns the int result of the base Add. The
     * data life and owner come from the injected repositories, not from the item, so every row is
     * stamped with the current offline session and user-and-client owner.
     */
    public int Add(String drillUrl, DashboardPluginItem item){
        OfflineDataDrillFrameItem ret = new OfflineDataDrillFrameItem();
        ret.DrillURL = drillUrl;
        // Both lookups are dereferenced straight away, so each must return an object when this
        // runs.
        ret.DataLifeID = _lifeRepo.GetLifeForOfflineSession().ID;
        ret.DataOwnerID = _ownerRepo.GetCurrentUserAndClientAsOwner().ID;
        ret.ModuleID = item.ModuleID;
        ret.AutoNumber = item.AutoNumber;
        ret.Count = item.Count;
        ret.DataUrl = item.DataUrl;
        ret.ItemsUrl = item.ItemsUrl;
        ret.ModuleID = item.ModuleID;
        ret.Name = item.Name;
        ret.ViewDefinitionUrl = item.ViewDefinitionUrl;
        ret.HasChildren = item.HasChildren;
        ret.EntireDataset = item.EntireDataset;
        ret.CommaDelimListofIds = item.CommaDelimListofIds;
        return Add(ret);
    }

    /**
     * Works like Add, but takes its fields from a child item.
     */
    public int AddChild(String drillUrl, PluginChildItem item) {
        OfflineDataDrillFrameItem ret = new OfflineDataDrillFrameItem();
        ret.DrillURL = drillUrl;
        ret.DataLifeID = _lifeRepo.GetLifeForOfflineSession().ID;
        ret.DataOwnerID = _ownerRepo.GetCurrentUserAndClientAsOwner().ID;
        ret.ModuleID = item.ModuleID;
        ret.AutoNumber = item.AutoNumber;
        ret.Count = item.Count;
        ret.DataUrl = item.DataUrl;
        ret.ItemsUrl = item.ItemsUrl;
        ret.ModuleID = item.ModuleID;
        // The child item's DisplayText fills the Name column that Add fills from the plugin item's
        // Name.
        ret.Name = item.DisplayText;
        ret.ViewDefinitionUrl = item.ViewDefinitionUrl;
        ret.HasChildren = item.HasChildren;
        ret.EntireDataset = item.EntireDataset;
        ret.CommaDelimListofIds = item.CommaDelimListofIds;
        return Add(ret);
    }

    /**
     * Synchronized so two threads cannot interleave the attach, the query and the close on this
     * repository. Modules with no matching drill row get no key in the result.
     */
    public synchronized HashMap<Integer, ArrayList<Integer>> GetPluginIDsOfDataDrillsForModules() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Must run before rawQuery, because the query names the plugin table through the PLUGINS
        // prefix.
        AttachTo(db, _pluginRepo, "PLUGINS");
        Cursor cursor = null;
        try {
            // The owner filter applies to both tables. A pair is kept only when the plugin row and
            // the drill row each belong to the current client or to the current user-and-client
            // owner.
            String query = "Select P.AutoNumber, D.ModuleID from PLUGINS." + _pluginRepo.get_tableName() + " AS P JOIN " +
                    this.get_tableName() + " AS D ON D.DrillURL = P.Url " +
                    "WHERE (P.DataOwnerID = " + _ownerRepo.GetCurrentClientAsOwner().ID + " OR P.DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ") " +
                    "and (D.DataOwnerID = " + _ownerRepo.GetCurrentClientAsOwner().ID + " OR D.DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")";
            cursor = db.rawQuery(query, null);
            HashMap<Integer, ArrayList<Integer>> ret = new HashMap<Integer, ArrayList<Integer>>();

            // On an empty result moveToFirst returns false and an empty map is returned.
            if (cursor.moveToFirst()) {
                do {
                    int pluginID = cursor.getInt(0);
                    int moduleID = cursor.getInt(1);
                    // Rows (12,3), (15,3), (20,7) give {3:[12,15], 7:[20]}. A plugin that joins to
                    // two drill rows of the same module is listed twice.
                    if (!ret.containsKey(moduleID)) ret.put(moduleID, new ArrayList<Integer>());
                    ret.get(moduleID).add(pluginID);

                } while (cursor.moveToNext());
            }

            return ret;

        } catch(Exception ex){
            // Any failure, including a failed query, reaches the caller as an unchecked
            // RuntimeException.
            throw new RuntimeException(ex);
        } finally {
            // The cursor is closed on every path. The database is closed only when
            // _openTransaction is null.
            if (cursor != null) cursor.close();
            if (_openTransaction == null) {
                db.close();
            }
        }
    }

    /**
     * Same join as the overload above, limited to the given module IDs.
     */
    public synchronized HashMap<Integer, ArrayList<Integer>> GetPluginIDsOfDataDrillsForModules(Integer... moduleIDs) {
        SQLiteDatabase db = this.getReadableDatabase();
        String moduleIDsString = Linq.Join(",", moduleIDs);
        AttachTo(db, _pluginRepo, "PLUGINS");
        Cursor c = null;
        try {
            String query = "Select P.AutoNumber, D.ModuleID from PLUGINS." + _pluginRepo.get_tableName() + " AS P JOIN " +
                            this.get_tableName() + " AS D ON D.DrillURL = P.Url " +
                            "WHERE D.ModuleID in (" + moduleIDsString + ") and (P.DataOwnerID = " + _ownerRepo.GetCurrentClientAsOwner().ID + " OR P.DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ") " +
                            "and (D.DataOwnerID = " + _ownerRepo.GetCurrentClientAsOwner().ID + " OR D.DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")";
            c = db.rawQuery(query, null);
            HashMap<Integer, ArrayList<Integer>> ret = new HashMap<Integer, ArrayList<Integer>>();
            // Seeding each requested ID means modules with no drills still appear, with an empty
            // list. Requesting 3 and 7 when only module 3 has plugin 12 gives {3:[12], 7:[]}.
            for (Integer moduleID : moduleIDs) ret.put(moduleID, new ArrayList<Integer>());
            if (c.moveToFirst()) {
                do {
                    int pluginID = c.getInt(0);
                    int moduleID = c.getInt(1);
                    // No containsKey check is needed here. The IN clause only returns requested
                    // ModuleIDs, and each of those was seeded above.
                    ret.get(moduleID).add(pluginID);
                } while (c.moveToNext());
            }
            return ret;
        } catch(Exception ex){
            throw new RuntimeException(ex);
        } finally {
            if (c != null) c.close();
            if (_openTransaction == null) {
                db.close();
            }
        }
    }

    /**
     * Returns every row of either current owner, with no URL filter.
     */
    public  ArrayList<OfflineDataDrillFrameItem>  GetAllForCurrentUser(){
        return GetBySQL("where (DataOwnerID = "+ _ownerRepo.GetCurrentClientAsOwner().ID +
                " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")");
    }

    /**
     * Returns the first matching row, or null when neither URL form matches.
     */
    public  OfflineDataDrillFrameItem GetBy(String dataUrl){
        // Try the URL with the ?format=json suffix first, then the plain URL
        String escapedUrl = dataUrl.toUpperCase().replace("'", "''");
        // Upper-casing the argument matches upper(DrillURL), so the comparison ignores case.
        // Doubling single quotes keeps the URL inside the SQL literal: "a'b" becomes "A''B".
        OfflineDataDrillFrameItem ret = GetFirstBySQL("where upper(DrillURL) = '" + escapedUrl + "?FORMAT=JSON' and (DataOwnerID = "+ _ownerRepo.GetCurrentClientAsOwner().ID +
                            " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")");

        // A row stored with the suffix wins, and the bare-URL query only runs when none is found.
        if (ret != null) return ret;

        return GetFirstBySQL("where upper(DrillURL) = '" + escapedUrl + "' and (DataOwnerID = "+ _ownerRepo.GetCurrentClientAsOwner().ID +
                " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")");
    }

    /**
     * Returns all rows for the suffixed form if there are any, otherwise all rows for the bare
     * URL. Results from the two forms are never mixed, and an empty list means neither matched.
     */
    public ArrayList<OfflineDataDrillFrameItem> GetChildren(String drillUrl){
        String escapedUrl = drillUrl.toUpperCase().replace("'", "''");
        String query = "where upper(DrillURL) = '" + escapedUrl + "?FORMAT=JSON' and (DataOwnerID = "+ _ownerRepo.GetCurrentClientAsOwner().ID +
                " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")";
        ArrayList<OfflineDataDrillFrameItem> ret = GetBySQL(query);
        if (ret.size() > 0) return ret;
        query = "where upper(DrillURL) = '" + escapedUrl + "' and (DataOwnerID = "+ _ownerRepo.GetCurrentClientAsOwner().ID +
                " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")";
        return GetBySQL(query);
    }

}
