/*
 * Stores dashboards for offline use in their own SQLite database, one row per dashboard holding
 * its server AutoNumber, items URL and name. Add and AddDashboards copy Dashboard fields and stamp
 * the offline-session data life and the user-and-client owner before inserting through the base
 * repository. GetAllForCurrentUser and the prune step filter on the client owner ID or the
 * user-and-client owner ID. DeleteDashboardsWithoutFrames attaches the frame database and matches
 * each dashboard's AutoNumber against the frames' ParentDashboardAutoNumber, so it sees only the
 * frames still left after any frame pruning.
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
import com.solrerix.rest.dashboard.Dashboard;
import com.solrerix.tablet2.repositories.dataobjects.OfflineDashboard;

import java.util.ArrayList;

/**
 * The injector hands out one instance; the field-injected repositories below are filled in after
 * the constructor, so the constructor must not use them.
 */
@Singleton
public class OfflineDashboardRepository extends SQLRepository<OfflineDashboard> {

    @Inject
    public OfflineDashboardRepository(Context context) {
        super(context, DATABASE_NAME, TABLE_NAME, DATABASE_VERSION, OfflineDashboard.class);
    }

    @Inject
    DataOwnerRepository _ownerRepo;
    @Inject
    DataLifeRepository _lifeRepo;
    /**
     * Used only by the prune step, where its database is attached under the FRAMEDB alias.
     */
    @Inject
    OfflineDashboardFrameRepository _frameRepo;

    private static final String TABLE_NAME = "OfflineDashboard";
    private static final String DATABASE_NAME = "OfflineDashboard.db";
    private static final int DATABASE_VERSION = 1;

    @Override
    public ArrayList<SQLRepositoryColumn> GetColumns() {
        // The static column list is built on the first call and then shared by every later call.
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
            // Frames store this value as ParentDashboardAutoNumber, and the prune step joins on it
            // rather than on ID.
            col.Name = "AutoNumber";
            col.Property = "AutoNumber";
            col.Type = SQLRepositoryColumnDataType.Integer;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            //ItemsURL. string
            col = new SQLRepositoryColumn();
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
        // This list is rebuilt on each call and holds one index on DataLifeID.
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
     * Returns only the int ID produced by the base Add, not the built object as the frame and
     * plugin single-item Add methods do.
     */
    public int Add(Dashboard dashboard)
    {
        OfflineDashboard result = new OfflineDashboard();
        result.Name = dashboard.Name;
        result.ItemsUrl = dashboard.ItemsUrl;
        result.AutoNumber = dashboard.AutoNumber;

        // Offline records take the data life of the offline session.
        result.DataLifeID = _lifeRepo.GetLifeForOfflineSession().ID;
        result.DataOwnerID = _ownerRepo.GetCurrentUserAndClientAsOwner().ID;

        int id = Add(result);
        return id;
	}

    /**
     * Maps each dashboard the same way as Add, then inserts them all with one call to the list
     * overload; the new IDs are not returned, and an empty input passes an empty list.
     */
    public void AddDashboards(Iterable<Dashboard> dashboards)
    {
        ArrayList<OfflineDashboard> offlineDashboards = new ArrayList<>();
        for(Dashboard dashboard : dashboards)
        {
            OfflineDashboard newDash = new OfflineDashboard();
            newDash.Name = dashboard.Name;
            newDash.ItemsUrl = dashboard.ItemsUrl;
            newDash.AutoNumber = dashboard.AutoNumber;

            // Offline records take the data life of the offline session.
            newDash.DataLifeID = _lifeRepo.GetLifeForOfflineSession().ID;
            newDash.DataOwnerID = _ownerRepo.GetCurrentUserAndClientAsOwner().ID;

            offlineDashboards.add(newDash);
        }
        Add(offlineDashboards);
    }

    public ArrayList<OfflineDashboard> GetAllForCurrentUser()
    {
        // With client owner ID 3 and user-and-client owner ID 7 the clause reads: where
        // (DataOwnerID = 3 OR DataOwnerID = 7).
        String sql = "where (DataOwnerID = " +_ownerRepo.GetCurrentClientAsOwner().ID  + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID  + ")";
        ArrayList<OfflineDashboard> result = GetBySQL(sql);
        return result;
    }

    // Deletes the current owner's dashboards that have no frames left.
    public void DeleteDashboardsWithoutFrames()
    {
        // The frame database is attached to this writable connection, and db is passed on to
        // DeleteBySQL, because an attachment is visible only on its own connection.
        SQLiteDatabase db = getWritableDatabase();
        String alias = "FRAMEDB";
        AttachTo(db, _frameRepo, alias);

        // A dashboard is kept while any frame in the owner scope names its AutoNumber as parent.
        // For example, dashboard 5 with no such frame is deleted if its own DataOwnerID is one of
        // the two scope IDs. Frames belonging to other owners are ignored, so they cannot keep a
        // dashboard.
        String sql = "AutoNumber not in (Select ParentDashboardAutoNumber from " + alias + "." + _frameRepo.get_tableName() + " " + "WHERE (DataOwnerID = " +_ownerRepo.GetCurrentClientAsOwner().ID  + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID  + ")) and (DataOwnerID = " +_ownerRepo.GetCurrentClientAsOwner().ID  + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID  + ")"; // and only prune the data that is in our reserved GetCurrentClientAsOwnerSpace
        DeleteBySQL(sql, db);
    }
}
