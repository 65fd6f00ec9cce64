/*
 * Stores asset-tree frame items in their own SQLite table and answers lookups for them, each
 * scoped to rows owned by either the current client or the current user-and-client owner. Add
 * copies a PluginChildItem into a row stamped with the offline session's data life and the current
 * user-and-client owner. The two GetPluginIDsOfAssetTreesForModules overloads attach the plugin
 * repository's database under the alias PLUGINS and join its rows to these items by URL, grouping
 * plugin AutoNumbers by ModuleID. GetBy and GetChildren match AssetURL case-insensitively, trying
 * the "?FORMAT=JSON" form before the bare URL.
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
import com.solrerix.rest.dashboard.PluginChildItem;
import com.solrerix.tablet2.gis.ui.OfflineAssetTreeFrameItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One shared instance, so the synchronized query methods below serialize on that single object.
 */
@Singleton
public class OfflineAssetTreeFrameItemRepository   extends SQLRepository<OfflineAssetTreeFrameItem> {
    /**
     * The highest VersionColumnWasAdded tag in GetColumns (CommaDelimListofIds) is 4, which
     * matches this value.
     */
    private final static int DATABASE_VERSION = 4;
    private final static String DATABASE_NAME = "OfflineAssetTreeFrameItem.db";
    private final static String TABLE_NAME = "OfflineAssetTreeFrameItem";

    /**
     * Read only by Add, to stamp new rows with the offline session's data life.
     */
    @Inject
    DataLifeRepository _lifeRepo;

    /**
     * Its database is attached as PLUGINS and its table joined in both
     * GetPluginIDsOfAssetTreesForModules overloads.
     */
    @Inject
    OfflineDashboardPluginRepository _pluginRepo;

    /**
     * Supplies the two owner IDs that every query in this class filters on.
     */
    @Inject
    DataOwnerRepository _ownerRepo;

    @Inject
    public OfflineAssetTreeFrameItemRepository(Context ctx) {
        super(ctx, DATABASE_NAME, TABLE_NAME, DATABASE_VERSION,OfflineAssetTreeFrameItem.class);
    }

    /**
     * Static, so all instances share one list; it is built on the first GetColumns call and
     * returned as-is afterwards.
     */
    private static ArrayList<SQLRepositoryColumn> _columns;

    @Override
    public ArrayList<SQLRepositoryColumn> GetColumns() {
        if (_columns == null) {
            _columns = new ArrayList<SQLRepositoryColumn>();

            // Each column's Name equals its Property, which is the matching field name on
            // OfflineAssetTreeFrameItem.
            SQLRepositoryColumn c1 = new SQLRepositoryColumn();
            c1.IsPrimaryKey = true;
            c1.Name = "ID";
            c1.Property = "ID";
            c1.Type = SQLRepositoryColumnDataType.IntegerPrimaryKey;
            c1.VersionColumnWasAdded = 1;
            _columns.add(c1);

            SQLRepositoryColumn c2 = new SQLRepositoryColumn();
            c2.Name = "AutoNumber";
            c2.Property = "AutoNumber";
            c2.Type =SQLRepositoryColumnDataType.Integer;
            c2.VersionColumnWasAdded = 1;
            _columns.add(c2);

            SQLRepositoryColumn c3 = new SQLRepositoryColumn();
            c3.Name = "AssetURL";
            c3.Property = "AssetURL";
            c3.Type = SQLRepositoryColumnDataType.String;
            c3.VersionColumnWasAdded = 1;
            _columns.add(c3);

            SQLRepositoryColumn c4 = new SQLRepositoryColumn();
            c4.Name = "DataUrl";
            c4.Property = "DataUrl";
            c4.Type = SQLRepositoryColumnDataType.String;
            c4.VersionColumnWasAdded = 1;
            _columns.add(c4);

            SQLRepositoryColumn c5 = new SQLRepositoryColumn();
            c5.Name = "ItemsUrl";
            c5.Property = "ItemsUrl";
            c5.Type = SQLRepositoryColumnDataType.String;
            c5.VersionColumnWasAdded = 1;
            _columns.add(c5);

            SQLRepositoryColumn c6 = new SQLRepositoryColumn();
            c6.Name = "ModuleID";
            c6.Property = "ModuleID";
            c6.Type = SQLRepositoryColumnDataType.Integer;
            c6.VersionColumnWasAdded = 1;
            _columns.add(c6);

            SQLRepositoryColumn c7 = new SQLRepositoryColumn();
            c7.Name = "DisplayText";
            c7.Property = "DisplayText";
            c7.Type = SQLRepositoryColumnDataType.String;
            c7.VersionColumnWasAdded = 1;
            _columns.add(c7);

            SQLRepositoryColumn c8 = new SQLRepositoryColumn();
            c8.Name = "ViewDefinitionUrl";
            c8.Property = "ViewDefinitionUrl";
            c8.Type = SQLRepositoryColumnDataType.String;
            c8.VersionColumnWasAdded = 1;
            _columns.add(c8);

            SQLRepositoryColumn c9 = new SQLRepositoryColumn();
            c9.Name = "DataOwnerID";
            c9.Property = "DataOwnerID";
            c9.Type = SQLRepositoryColumnDataType.Integer;
            c9.VersionColumnWasAdded = 1;
            _columns.add(c9);

            SQLRepositoryColumn c10 = new SQLRepositoryColumn();
            c10.Name = "DataLifeID";
            c10.Property = "DataLifeID";
            c10.Type = SQLRepositoryColumnDataType.Integer;
            c10.VersionColumnWasAdded = 1;
            _columns.add(c10);

            SQLRepositoryColumn c11 = new SQLRepositoryColumn();
            // This column and the two after it are tagged 2, 3 and 4, so each belongs to a later
            // schema version than the columns above.
            c11.Name = "EntireDataset";
            c11.Property = "EntireDataset";
            c11.Type = SQLRepositoryColumnDataType.Boolean;
            c11.VersionColumnWasAdded = 2;
            _columns.add(c11);

            SQLRepositoryColumn c12 = new SQLRepositoryColumn();
            c12.Name = "HasChildren";
            c12.Property = "HasChildren";
            c12.Type = SQLRepositoryColumnDataType.Boolean;
            c12.VersionColumnWasAdded = 3;
            _columns.add(c12);

            SQLRepositoryColumn c13 = new SQLRepositoryColumn();
            c13.Name = "CommaDelimListofIds";
            c13.Property = "CommaDelimListofIds";
            c13.Type = SQLRepositoryColumnDataType.String;
            c13.VersionColumnWasAdded = 4;
            _columns.add(c13);
        }
        return _columns;
    }

    @Override
    protected ArrayList<SQLIndex> GetIndexes() {
        ArrayList<SQLIndex> iList = new ArrayList<SQLIndex>();

        // The only index is on DataLifeID; the owner and AssetURL filters used by the lookups
        // below have no index here.
        SQLIndex i = new SQLIndex();
        i.VersionIndexWasAdded = 1;
        i.IndexName = "IndexDataLife";
        i.ColumnList = "DataLifeID";
        iList.add(i);

        return iList;
    }

    /**
     * Builds a row from a child item and the URL of the asset tree it belongs to, then saves it
     * through the base Add and returns that call's result.
     */
    public int Add(String url, PluginChildItem item){

        OfflineAssetTreeFrameItem o = new OfflineAssetTreeFrameItem();

        o.AssetURL = url;
        // Owner and life come from the repositories at call time, not from the item, so the row
        // belongs to whoever is signed in during the offline session.
        o.DataLifeID = _lifeRepo.GetLifeForOfflineSession().ID;
        o.DataOwnerID = _ownerRepo.GetCurrentUserAndClientAsOwner().ID;
        o.ModuleID = item.ModuleID;
        o.AutoNumber = item.AutoNumber;
        o.DataUrl = item.DataUrl;
        o.ItemsUrl = item.ItemsUrl;
        o.DisplayText = item.DisplayText;
        o.ViewDefinitionUrl = item.ViewDefinitionUrl;
        o.EntireDataset = item.EntireDataset;
        o.HasChildren = item.HasChildren;
        o.CommaDelimListofIds = item.CommaDelimListofIds;

        return Add(o);

    }

    /**
     * Maps each ModuleID to the AutoNumbers of plugins whose Url equals an asset tree's AssetURL;
     * modules with no match are absent from the map.
     */
    public synchronized HashMap<Integer, ArrayList<Integer>> GetPluginIDsOfAssetTreesForModules(){
        SQLiteDatabase db = this.getReadableDatabase();
        // Must run before the query, because the SQL names the plugin table through the PLUGINS
        // alias.
        AttachTo(db,_pluginRepo,"PLUGINS");

        Cursor c = null;

        HashMap<Integer, ArrayList<Integer>> pluginIDsByModule = null;
        try {
            // Both the plugin side and the asset side must be owned by the current client or the
            // current user-and-client owner.
            c = db.rawQuery("Select P.AutoNumber, A.ModuleID from PLUGINS."+_pluginRepo.get_tableName() +" AS P "
                    +"JOIN "+get_tableName()+" AS A ON A.AssetURL = P.Url " +
                    "WHERE (P.DataOwnerID = "+_ownerRepo.GetCurrentClientAsOwner().ID + " OR P.DataOwnerID = "+_ownerRepo.GetCurrentUserAndClientAsOwner().ID+")" +
                    " and (A.DataOwnerID = "+_ownerRepo.GetCurrentClientAsOwner().ID + " OR A.DataOwnerID = "+_ownerRepo.GetCurrentUserAndClientAsOwner().ID+")", null);
            pluginIDsByModule = new HashMap<Integer, ArrayList<Integer>>();
            if (c.moveToFirst()) {
                do {
                    int pluginID = c.getInt(0);
                    // Example: rows (10,3), (11,3), (12,5) produce {3:[10,11], 5:[12]}.
                    int moduleId = c.getInt(1);

                    // The first row seen for a module creates its list, and later rows append to
                    // it.
                    if(!pluginIDsByModule.containsKey(moduleId))
                        pluginIDsByModule.put(moduleId,new ArrayList<Integer>());

                    pluginIDsByModule.get(moduleId).add(pluginID);
                } while (c.moveToNext());

            }
        }
        catch(Exception ex){
            // Any failure is rethrown unchecked with the cause attached, and the finally block
            // still closes the cursor.
            throw new RuntimeException(ex);
        }
        finally{
            if(c != null){
                c.close();
            }
            // While a transaction is open the connection stays open, so that transaction can
            // continue on it.
            if(_openTransaction == null)
                db.close();
        }
        return pluginIDsByModule;
    }

    /**
     * Same join as the no-argument overload, limited to the given modules; every requested module
     * appears in the result, with an empty list when nothing matched.
     */
    public synchronized HashMap<Integer, ArrayList<Integer>> GetPluginIDsOfAssetTreesForModules(Integer... moduleIDs){
        SQLiteDatabase db = this.getReadableDatabase();

        // Example: IDs 3, 5, 8 become "3,5,8" for the IN clause.
        String in = Linq.Join(",",moduleIDs);

        AttachTo(db,_pluginRepo,"PLUGINS");

        Cursor c = null;
        HashMap<Integer, ArrayList<Integer>> pluginIDsByModule = null;
        try {
            c = db.rawQuery("Select P.AutoNumber, A.ModuleID from PLUGINS."+_pluginRepo.get_tableName() +" AS P "
                    +"JOIN "+get_tableName()+" AS A ON A.AssetURL = P.Url " +
                    "WHERE A.ModuleID in ("+in+") and (P.DataOwnerID = "+_ownerRepo.GetCurrentClientAsOwner().ID + " OR P.DataOwnerID = "+_ownerRepo.GetCurrentUserAndClientAsOwner().ID+")" +
                    " and (A.DataOwnerID = "+_ownerRepo.GetCurrentClientAsOwner().ID + " OR A.DataOwnerID = "+_ownerRepo.GetCurrentUserAndClientAsOwner().ID+")", null);
            pluginIDsByModule = new HashMap<Integer, ArrayList<Integer>>();
            // This pre-seeding is what makes the pluginIDsByModule.get below non-null. The query only
            // returns ModuleIDs from this same set.
            for (Integer id: moduleIDs)
                pluginIDsByModule.put(id,new ArrayList<Integer>());
            if (c.moveToFirst()) {
                do {
                    int pluginID = c.getInt(0);
                    int moduleID = c.getInt(1);
                    pluginIDsByModule.get(moduleID).add(pluginID);

                } while (c.moveToNext());

            }
        }
        catch(Exception ex){
            throw new RuntimeException(ex);
        }
        finally{
            if(c != null){
                c.close();
            }
            if(_openTransaction == null)
                db.close();
        }
        return pluginIDsByModule;
    }

    /**
     * Returns every row owned by the current client or the current user-and-client owner, with no
     * URL filter.
     */
    public ArrayList<OfflineAssetTreeFrameItem> GetAllForCurrentUser(){
        return GetBySQL("where (DataOwnerID = "+_ownerRepo.GetCurrentClientAsOwner().ID +" OR DataOwnerID = "+_ownerRepo.GetCurrentUserAndClientAsOwner().ID+")");
    }

    /**
     * Example: "Tree/1" becomes "TREE/1", so the first query looks for "TREE/1?FORMAT=JSON" and
     * the second for "TREE/1", both compared against upper(AssetURL).
     */
    public OfflineAssetTreeFrameItem GetBy(String assetURL){
        // Escape single quotes so the URL stays a string literal in the SQL
        String upperURL = assetURL.toUpperCase().replace("'", "''");
        OfflineAssetTreeFrameItem o = null;
        o = GetFirstBySQL("where upper(AssetURL) = '"+upperURL+"?FORMAT=JSON' and (DataOwnerID = "+_ownerRepo.GetCurrentClientAsOwner().ID+" OR DataOwnerID = "+_ownerRepo.GetCurrentUserAndClientAsOwner().ID+")");
        // The JSON-suffixed match wins; the bare URL is tried only when that first query returns
        // null.
        if (o != null) return o;
        return GetFirstBySQL("where upper(AssetURL) = '"+upperURL+"' and (DataOwnerID = "+_ownerRepo.GetCurrentClientAsOwner().ID+" OR DataOwnerID = "+_ownerRepo.GetCurrentUserAndClientAsOwner().ID+")");
    }

    /**
     * Same two-step URL match as GetBy, but returns every matching row rather than the first.
     */
    public ArrayList<OfflineAssetTreeFrameItem> GetChildren(String assetURL){
        // Escape single quotes so the URL stays a string literal in the SQL
        String upperURL = assetURL.toUpperCase().replace("'", "''");
        ArrayList<OfflineAssetTreeFrameItem> out = GetBySQL("where upper(AssetURL) = '"+upperURL+"?FORMAT=JSON' and (DataOwnerID = "+_ownerRepo.GetCurrentClientAsOwner().ID+" OR DataOwnerID = "+_ownerRepo.GetCurrentUserAndClientAsOwner().ID+")");
        // Falls back to the bare URL only when the suffixed query finds no rows, so the two result
        // sets are never merged.
        if (out.size() > 0) return out;

        return GetBySQL("where upper(AssetURL) = '"+upperURL+"' and (DataOwnerID = "+_ownerRepo.GetCurrentClientAsOwner().ID+" OR DataOwnerID = "+_ownerRepo.GetCurrentUserAndClientAsOwner().ID+")");
    }
}
