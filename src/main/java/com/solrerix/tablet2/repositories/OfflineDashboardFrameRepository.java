/*
 * Stores dashboard frames for offline use in their own SQLite database, one row per frame, each
 * tied to its dashboard through ParentDashboardAutoNumber. The Add overloads copy fields from
 * DashboardFrame objects, stamp each row with the offline-session data life and the current
 * user-and-client owner, and then pass the rows to the base repository's Add. Reads and the prune
 * step accept two owner IDs, the client owner and the user-and-client owner, so rows written by
 * this user and client-wide rows are both visible. DeleteFramesWithoutPlugins attaches the plugin
 * repository's database and removes frames whose ItemsUrl is not the SourceURL of any plugin.
 */
package com.solrerix.tablet2.repositories;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.android.core.data.SQLIndex;
import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.android.core.data.SQLRepositoryColumn;
import com.solrerix.android.core.data.SQLRepositoryColumnDataType;
import com.solrerix.rest.dashboard.DashboardFrame;
import com.solrerix.tablet2.repositories.dataobjects.OfflineDashboardFrame;

import java.util.ArrayList;

/**
 * The injector hands out one instance, and the repositories below are field-injected after the
 * constructor has run, so only methods called later may use them.
 */
@Singleton
public class OfflineDashboardFrameRepository extends SQLRepository<OfflineDashboardFrame> {

    @Inject
    public OfflineDashboardFrameRepository(Context context) {
        // Each repository class has its own database file, which is why the prune step below must
        // attach another database by alias before it can query across tables.
        super(context, DATABASE_NAME, TABLE_NAME, DATABASE_VERSION, OfflineDashboardFrame.class);
    }

    @Inject
    DataOwnerRepository _ownerRepo;
    @Inject
    DataLifeRepository _lifeRepo;
    @Inject
    OfflineDashboardPluginRepository _pluginRepo;

    private static final String TABLE_NAME = "OfflineDashboardFrame";
    private static final String DATABASE_NAME = "OfflineDashboardFrame.db";
    private static final int DATABASE_VERSION = 1;

    @Override
    public ArrayList<SQLRepositoryColumn> GetColumns() {
        // _columns is static and is built only on the first call; every later call, from any
        // instance, returns the same list object.
        if(_columns == null)
        {
            _columns = new ArrayList<SQLRepositoryColumn>();
            //ID auto generated. int
            SQLRepositoryColumn col = new SQLRepositoryColumn();
            // ID is the only primary-key column, and the int that Add returns for a row is stored
            // back into this property.
            col.IsPrimaryKey = true;
            col.Name = "ID";
            col.Property = "ID";
            col.Type = SQLRepositoryColumnDataType.IntegerPrimaryKey;
            // Every column here is tagged with version 1, the same as DATABASE_VERSION, and each
            // entry uses the same text for Name and Property.
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            //AutoID. int
            col = new SQLRepositoryColumn();
            col.Name = "AutoNumber";
            col.Property = "AutoNumber";
            col.Type = SQLRepositoryColumnDataType.Integer;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            //ParentDashboard. int
            col = new SQLRepositoryColumn();
            // Holds the parent dashboard's server AutoNumber, not its local ID;
            // GetByDashboardAutoNumber and the dashboard prune step both match on this value.
            col.Name = "ParentDashboardAutoNumber";
            col.Property = "ParentDashboardAutoNumber";
            col.Type = SQLRepositoryColumnDataType.Integer;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            //ItemsURL. string
            col = new SQLRepositoryColumn();
            // The prune step compares this value with plugin SourceURL values, so it decides
            // whether the frame is kept.
            col.Name = "ItemsUrl";
            col.Property = "ItemsUrl";
            col.Type = SQLRepositoryColumnDataType.String;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            //Name. string
            col = new SQLRepositoryColumn();
            col.Name = "Name";
            col.Property = "Name";
            col.Type = SQLRepositoryColumnDataType.String;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            //User friendly name. string
            col = new SQLRepositoryColumn();
            col.Name = "UserFriendlyName";
            col.Property = "UserFriendlyName";
            col.Type = SQLRepositoryColumnDataType.String;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            // Offline support. boolean
            col = new SQLRepositoryColumn();
            col.Name = "OfflineSupport";
            col.Property = "OfflineSupport";
            col.Type = SQLRepositoryColumnDataType.Boolean;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            //Data owner. int
            col = new SQLRepositoryColumn();
            // Add always writes the user-and-client owner here, but queries also accept the
            // client-only owner ID.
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
        // Unlike the cached column list, this list is built fresh on each call; its single index
        // covers DataLifeID.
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
     * Builds every row first and inserts them all with one call to the list overload of Add; an
     * empty srcFrames passes an empty list. No IDs are written back, unlike the single-frame
     * overload.
     */
    public void Add(int dashboardAutoNumber, Iterable<DashboardFrame> srcFrames)
	{
        ArrayList<OfflineDashboardFrame> frames = new ArrayList<>();

        for(DashboardFrame frame : srcFrames)
        {
            OfflineDashboardFrame result = new OfflineDashboardFrame();
            result.ParentDashboardAutoNumber = dashboardAutoNumber;

            // Offline records take the data life of the offline session.
            result.DataLifeID = _lifeRepo.GetLifeForOfflineSession().ID;
            result.DataOwnerID = _ownerRepo.GetCurrentUserAndClientAsOwner().ID;

            // AutoNumber is the server's number for the frame and is kept apart from the local ID
            // column.
            result.AutoNumber = frame.AutoNumber;
            result.DashModelID = frame.DashModelID;
            result.ItemsUrl = frame.ItemsUrl;
            result.Name = frame.Name;
            result.UserFriendlyName = frame.UserFriendlyName;
            result.OfflineSupport = frame.OfflineSupport;

            frames.add(result);
        }
			
		Add(frames);
	}

    /**
     * Maps the frame in the same way as the batch overload, but inserts a single row and returns
     * the object with its new ID set.
     */
    public OfflineDashboardFrame Add(int dashboardAutoNumber, DashboardFrame frame)
    {
        OfflineDashboardFrame result = new OfflineDashboardFrame();
        result.ParentDashboardAutoNumber = dashboardAutoNumber;

        // Offline records take the data life of the offline session.
        result.DataLifeID = _lifeRepo.GetLifeForOfflineSession().ID;
        result.DataOwnerID = _ownerRepo.GetCurrentUserAndClientAsOwner().ID;

        result.AutoNumber = frame.AutoNumber;
        result.DashModelID = frame.DashModelID;
        result.ItemsUrl = frame.ItemsUrl;
        result.Name = frame.Name;
        result.UserFriendlyName = frame.UserFriendlyName;
        result.OfflineSupport = frame.OfflineSupport;
        result.ID = Add(result);
        return result;
    }

    public ArrayList<OfflineDashboardFrame> GetByDashboardAutoNumber(int dashboardAutoNumber)
    {
        // The dashboard number and owner IDs are ints, so they go into the clause unquoted. The
        // parentheses matter because AND binds tighter than OR. For dashboard 12 and owner IDs 3
        // and 7 the clause reads: Where ParentDashboardAutoNumber = 12 and (DataOwnerID = 3 OR
        // DataOwnerID = 7).
        String sql = "Where ParentDashboardAutoNumber = " +dashboardAutoNumber + " and (DataOwnerID = " +_ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = " +_ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")";
        ArrayList<OfflineDashboardFrame> result = GetBySQL(sql);
        return result;
    }

    public void DeleteFramesWithoutPlugins()
    {
        // The plugin database is attached on this writable connection, and the same db is passed
        // to DeleteBySQL, because in SQLite an attached alias is visible only on the connection
        // that attached it.
        SQLiteDatabase db = getWritableDatabase();
        String alias = "PLUGINDB";
        AttachTo(db, _pluginRepo, alias);

        // A frame in the owner scope is deleted when its ItemsUrl equals no SourceURL among
        // plugins in that same scope. Plugins belonging to other owners cannot keep a frame, and
        // frames belonging to other owners are left untouched.
        String sql = "ItemsUrl not in (Select SourceURL from " + alias +"." + _pluginRepo.get_tableName() + " " + "WHERE (DataOwnerID = " + _ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")) and (DataOwnerID = " + _ownerRepo.GetCurrentClientAsOwner().ID  + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID  + ")"; // and only prune the data that is in our reserved GetCurrentClientAsOwnerSpace
        DeleteBySQL(sql, db);
    }
}
