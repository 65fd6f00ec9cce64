/*
 * Stores dashboard plugins for offline use in their own SQLite database, each row linked to its
 * frame by SourceURL, the frame URL given to Add. The Add overloads copy a DashboardPlugin's
 * fields and stamp the offline-session data life and the user-and-client owner before inserting
 * through the base repository. GetBy finds a frame's plugins by a case-insensitive URL match,
 * first with ?FORMAT=JSON appended and then without it. DeletePluginsWithoutDrillsOrQuickLookups
 * attaches four frame-item databases and removes plugins whose Url none of the current user's
 * items refer to. Each query limits rows to the client owner ID or the user-and-client owner ID.
 */
package com.solrerix.tablet2.repositories;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.android.core.data.SQLIndex;
import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.android.core.data.SQLRepositoryColumn;
import com.solrerix.android.core.data.SQLRepositoryColumnDataType;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.dashboard.DashboardPlugin;
import com.solrerix.tablet2.gis.ui.OfflineAssetTreeFrameItem;
import com.solrerix.tablet2.repositories.dataobjects.OfflineDashboardPlugin;
import com.solrerix.tablet2.repositories.dataobjects.OfflineDataDrillFrameItem;
import com.solrerix.tablet2.repositories.dataobjects.OfflineQuickLookupFrameItem;
import com.solrerix.tablet2.repositories.dataobjects.OfflineURLPluginFrameItem;

import java.util.ArrayList;

/**
 * The injector hands out one instance; its six repositories are field-injected after the
 * constructor runs, so only methods called later may use them.
 */
@Singleton
public class OfflineDashboardPluginRepository extends SQLRepository<OfflineDashboardPlugin>{
    @Inject
    public OfflineDashboardPluginRepository(Context context) {
        super(context, DATABASE_NAME, TABLE_NAME, DATABASE_VERSION, OfflineDashboardPlugin.class);
    }

    @Inject
    DataOwnerRepository _ownerRepo;
    @Inject
    DataLifeRepository _lifeRepo;
    /**
     * The four item repositories are used only by the prune step, both to list the current user's
     * items and as databases to attach.
     */
    @Inject
    OfflineDataDrillFrameItemRepository _drillRepo;
    @Inject
    OfflineQuickLookupFrameItemRepository _quickLookupRepo;
    @Inject
    OfflineAssetTreeFrameItemRepository _assetTreeRepo;
    @Inject
    OfflineURLPluginFrameItemRepository _urlPluginRepo;

    private static final String TABLE_NAME = "OfflineDashboardPlugin";
    private static final String DATABASE_NAME = "OfflineDashboardPlugin.db";
    private static final int DATABASE_VERSION = 1;

    @Override
    public ArrayList<SQLRepositoryColumn> GetColumns() {
        // The column list is static and is built once; every later call returns the same list.
        if(_columns == null)
        {
            _columns = new ArrayList<SQLRepositoryColumn>();
            //ID auto generated. int
            SQLRepositoryColumn col = new SQLRepositoryColumn();
            col.IsPrimaryKey = true;
            col.Name = "ID";
            col.Property = "ID";
            col.Type = SQLRepositoryColumnDataType.IntegerPrimaryKey;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            //AutoID. int
            col = new SQLRepositoryColumn();
            col.Name = "AutoNumber";
            col.Property = "AutoNumber";
            col.Type = SQLRepositoryColumnDataType.Integer;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            //SourceURL. string
            col = new SQLRepositoryColumn();
            // The frame repository keeps a frame only while some plugin's SourceURL equals that
            // frame's ItemsUrl, so this value links the two tables.
            col.Name = "SourceURL";
            col.Property = "SourceURL";
            col.Type = SQLRepositoryColumnDataType.String;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            //Plugin type. int
            col = new SQLRepositoryColumn();
            col.Name = "PluginType";
            col.Property = "PluginType";
            col.Type = SQLRepositoryColumnDataType.Integer;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            //URL. string
            col = new SQLRepositoryColumn();
            // This is the plugin's own address. The prune step keeps a plugin only while a row in
            // one of the attached item tables names this value.
            col.Name = "Url";
            col.Property = "Url";
            col.Type = SQLRepositoryColumnDataType.String;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            //Data owner. int
            col = new SQLRepositoryColumn();
            col.Name = "DataOwnerID";
            col.Property = "DataOwnerID";
            col.Type = SQLRepositoryColumnDataType.Integer;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            // This is how long we should keep the data
            col = new SQLRepositoryColumn();
            col.Name = "DataLifeID";
            col.Property = "DataLifeID";
            col.Type = SQLRepositoryColumnDataType.Integer;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);
        }

        return _columns;
    }

    @Override
    protected ArrayList<SQLIndex> GetIndexes()
    {
        // This list is built again on each call and holds one index on DataLifeID.
        ArrayList<SQLIndex> result = new ArrayList<>();

        SQLIndex index = new SQLIndex();
        index.VersionIndexWasAdded = 1;
        index.IndexName = "IndexDataLife";
        index.ColumnList = "DataLifeID";
        result.add(index);

        return result;
    }

    private static ArrayList<SQLRepositoryColumn> _columns;

    /**
     * Inserts a single row and stores the int returned by the base Add as the ID of the object it
     * returns.
     */
    public OfflineDashboardPlugin Add(String frameURL, DashboardPlugin plugin)
    {
        OfflineDashboardPlugin result = new OfflineDashboardPlugin();
        result.SourceURL = frameURL;
        result.AutoNumber = plugin.AutoNumber;
        result.PluginType = plugin.PluginType;
        result.Url = plugin.Url;

        // Offline records take the data life of the offline session.
        result.DataLifeID = _lifeRepo.GetLifeForOfflineSession().ID;
        result.DataOwnerID = _ownerRepo.GetCurrentUserAndClientAsOwner().ID;

        result.ID = Add(result);
        return result;
	}

    /**
     * Uses the same mapping as the single-plugin Add but inserts every row with one call to the
     * list overload; the rows get no IDs back here, and an empty srcPlugins passes an empty list.
     */
    public void Add(String frameURL, Iterable<DashboardPlugin> srcPlugins)
    {
        ArrayList<OfflineDashboardPlugin> plugins = new ArrayList<>();
        for(DashboardPlugin plugin : srcPlugins)
        {
            OfflineDashboardPlugin result = new OfflineDashboardPlugin();
            result.SourceURL = frameURL;
            result.AutoNumber = plugin.AutoNumber;
            result.PluginType = plugin.PluginType;
            result.Url = plugin.Url;

            // Offline records take the data life of the offline session.
            result.DataLifeID = _lifeRepo.GetLifeForOfflineSession().ID;
            result.DataOwnerID = _ownerRepo.GetCurrentUserAndClientAsOwner().ID;

            plugins.add(result);
        }

        Add(plugins);
    }

    public ArrayList<OfflineDashboardPlugin> GetBy(String frameURL)
    {
        // This suffix is already upper-case, so it still matches once upper(SourceURL) is applied
        // to the stored value.
        String formatClause = "?FORMAT=JSON";
        // Single quotes are doubled so the URL stays inside the SQL string literal
        String escapedURL = frameURL.toUpperCase().replace("'", "''");
        String sql = "Where upper(SourceURL) = " + "'" + escapedURL+formatClause + "'" + " and (DataOwnerID = " +_ownerRepo.GetCurrentClientAsOwner().ID  + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")";
        ArrayList<OfflineDashboardPlugin> result = GetBySQL(sql);

        // If the formatClause exists, let's drop to here and return it.
        if(result.size() > 0)
            return result;

        // This is the fallback without the format suffix, and its result is returned even when it
        // is empty.
        sql = "Where upper(SourceURL) = " + "'" + escapedURL + "'" + " and (DataOwnerID = " +_ownerRepo.GetCurrentClientAsOwner().ID  + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")";
        result = GetBySQL(sql);
        return result;
    }

    public void DeletePluginsWithoutDrillsOrQuickLookups()
    {
        // All four item databases are attached by alias, so the subqueries below can read their
        // tables as alias.table.
        SQLiteDatabase db = getReadableDatabase();
        AttachTo(db, _drillRepo, "DataDrill2");
        AttachTo(db, _quickLookupRepo, "QuickLookup");
        AttachTo(db, _assetTreeRepo, "AssetTree");
        AttachTo(db, _urlPluginRepo, "URLPlugin");

        // Each list holds the current user's item DataUrl values as quoted SQL literals, with
        // inner quotes doubled, so a'b becomes 'a''b'. The size checks only skip the addAll call.
        // An empty list joins to an empty string, and its IN clause then matches no item.
        ArrayList<OfflineDataDrillFrameItem> allDrills = _drillRepo.GetAllForCurrentUser();
        ArrayList<String> drillURLs = new ArrayList<>();
        if(allDrills.size() > 0)
            drillURLs.addAll(Linq.Select(allDrills, p -> "'" + String.valueOf(p.DataUrl).replace("'", "''") + "'"));

        ArrayList<OfflineAssetTreeFrameItem> allAssetTrees = _assetTreeRepo.GetAllForCurrentUser();
        ArrayList<String> assetURLs = new ArrayList<>();
        if(allAssetTrees.size() > 0)
            assetURLs.addAll(Linq.Select(allAssetTrees, p -> "'" + String.valueOf(p.DataUrl).replace("'", "''") + "'"));

        ArrayList<String> quickLookupURLs = new ArrayList<>();
        ArrayList<OfflineQuickLookupFrameItem> allQuickLookups = _quickLookupRepo.GetAllForCurrentUser();
        if(allQuickLookups.size() > 0)
            quickLookupURLs.addAll(Linq.Select(allQuickLookups, p -> "'" + String.valueOf(p.DataUrl).replace("'", "''") + "'"));

        ArrayList<String> urlPluginURLs = new ArrayList<>();
        ArrayList<OfflineURLPluginFrameItem> allUrlPluginItems = _urlPluginRepo.GetAllForCurrentUser();
        if(allUrlPluginItems.size() > 0)
            urlPluginURLs.addAll(Linq.Select(allUrlPluginItems, p -> "'" + String.valueOf(p.DataUrl).replace("'", "''") + "'"));

        // A plugin is kept when its Url is the plugin address on any listed item of the four
        // kinds; the address is in DrillURL, PluginURL or AssetURL depending on the table. Any
        // other plugin in the owner scope is deleted. URL and Url name the same column, because
        // SQLite column names ignore case.
        String sql = "Url not in (Select DrillURL FROM DataDrill2." +_drillRepo.get_tableName() + " as DD WHERE DD.DataUrl in ("+ TextUtils.join(", ", drillURLs) +")) and URL NOT IN (Select PluginURL FROM QuickLookup." + _quickLookupRepo.get_tableName() +
                " as QL WHERE QL.DATAURL in (" + TextUtils.join(", ", quickLookupURLs) +")) and URL NOT IN (Select AssetURL FROM AssetTree." + _assetTreeRepo.get_tableName() +
                " as AST WHERE AST.DATAURL in (" + TextUtils.join(", ", assetURLs) + ")) and URL NOT IN (Select PluginURL FROM URLPlugin." +_urlPluginRepo.get_tableName()+ " as URLP WHERE URLP.DATAURL in (" + TextUtils.join(", ", urlPluginURLs) + ")) and (DataOwnerID = " +_ownerRepo.GetCurrentClientAsOwner().ID  + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")";
        DeleteBySQL(sql);
    }
}
