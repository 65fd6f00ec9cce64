/*
 * Keeps one row per client owner recording the latest version and service pack numbers, backed by
 * a SQLite table from the SQLRepository base class and mirrored in an in-memory cache. Add writes
 * through that cache: it reloads the owner's row, creates one tagged with the offline-session data
 * life if none exists, then inserts or updates it. GetCurrentVersion fills the cache from the
 * table only when the cache is empty and otherwise returns the cached object.
 */
package com.solrerix.tablet2.repositories;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.android.core.data.SQLRepositoryColumn;
import com.solrerix.android.core.data.SQLRepositoryColumnDataType;
import com.solrerix.core.data.ClearableClientCache;
import com.solrerix.rest.communication.VersionInfo;
import com.solrerix.tablet2.repositories.dataobjects.OfflineVersionInfo;

import java.util.ArrayList;

@Singleton
public class OfflineVersionInfoRepository extends SQLRepository<OfflineVersionInfo>
{
    private static final String DATABASE_NAME = "OfflineVersionInfo.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "OfflineVersionInfo";

    private static ArrayList<SQLRepositoryColumn> _columns;

    /**
     * Holds the row last read or written by Add or GetCurrentVersion; it is one slot per
     * repository instance, not keyed by owner.
     */
    private ClearableClientCache<OfflineVersionInfo> _currentClientVersionCache = new ClearableClientCache<>();

    @Inject
    DataOwnerRepository _ownerRepo;

    @Inject
    DataLifeRepository _lifeRepo;

    @Inject
    public OfflineVersionInfoRepository(Context context)
    {
        super(context, DATABASE_NAME, TABLE_NAME, DATABASE_VERSION, OfflineVersionInfo.class);
    }

    @Override
    public ArrayList<SQLRepositoryColumn> GetColumns()
    {
        if (_columns == null)
        {
            _columns = new ArrayList<>();
            SQLRepositoryColumn idColumn = new SQLRepositoryColumn();
            idColumn.IsPrimaryKey = true;
            idColumn.Name = "ID";
            idColumn.Property = "ID";
            idColumn.Type = SQLRepositoryColumnDataType.IntegerPrimaryKey;
            idColumn.VersionColumnWasAdded = 1;
            _columns.add(idColumn);

            SQLRepositoryColumn latestVersion = new SQLRepositoryColumn();
            latestVersion.Name = "LatestVersion";
            latestVersion.Property = "LatestVersion";
            latestVersion.Type = SQLRepositoryColumnDataType.Double;
            latestVersion.VersionColumnWasAdded = 1;
            _columns.add(latestVersion);

            SQLRepositoryColumn latestServicePack = new SQLRepositoryColumn();
            latestServicePack.Name = "LatestServicePack";
            latestServicePack.Property = "LatestServicePack";
            latestServicePack.Type = SQLRepositoryColumnDataType.Double;
            latestServicePack.VersionColumnWasAdded = 1;
            _columns.add(latestServicePack);

            SQLRepositoryColumn dataLifeIdColumn = new SQLRepositoryColumn();
            dataLifeIdColumn.Name = "DataLifeID";
            dataLifeIdColumn.Property = "DataLifeID";
            dataLifeIdColumn.Type = SQLRepositoryColumnDataType.Integer;
            dataLifeIdColumn.VersionColumnWasAdded = 1;
            _columns.add(dataLifeIdColumn);

            SQLRepositoryColumn dataOwner = new SQLRepositoryColumn();
            dataOwner.Name = "DataOwnerID";
            dataOwner.Property = "DataOwnerID";
            dataOwner.Type = SQLRepositoryColumnDataType.Integer;
            dataOwner.VersionColumnWasAdded = 1;
            _columns.add(dataOwner);
        }
        return _columns;
    }

    public void Add(VersionInfo info)
    {
        // Reloads from the table on every call rather than trusting the cache, so the row written
        // belongs to the current client owner.
        _currentClientVersionCache.Cache = GetFirstBySQL("Where DataOwnerID = " + _ownerRepo.GetCurrentClientAsOwner().ID);
        if(_currentClientVersionCache.Cache == null)
        {
            // No row yet for this owner: a fresh object is made with the data life of the offline
            // session and the current client as owner.
            _currentClientVersionCache.Cache = new OfflineVersionInfo();
            _currentClientVersionCache.Cache.DataLifeID = _lifeRepo.GetLifeForOfflineSession().ID;
            _currentClientVersionCache.Cache.DataOwnerID = _ownerRepo.GetCurrentClientAsOwner().ID;
        }
        _currentClientVersionCache.Cache.LatestVersion = info.LatestVersion;
        _currentClientVersionCache.Cache.LatestServicePack = info.LatestServicePack;

        // An ID of 0 means the object has not been stored yet; the insert returns the new row ID,
        // which is kept on the cached object so the next Add takes the Update path.
        if (_currentClientVersionCache.Cache.ID == 0)
        {
            _currentClientVersionCache.Cache.ID = Add(_currentClientVersionCache.Cache);
            return;
        }
        Update(_currentClientVersionCache.Cache);
    }

    public OfflineVersionInfo GetCurrentVersion()
    {
        // When the owner has no row, the lookup yields null and the cache stays empty, so the
        // query repeats on the next call.
        if(_currentClientVersionCache.Cache == null)
            _currentClientVersionCache.Cache = GetFirstBySQL("Where DataOwnerID = " + _ownerRepo.GetCurrentClientAsOwner().ID);

        return _currentClientVersionCache.Cache;
    }

    public void EnsureVersionExists(){
        // Intentionally does nothing
    }
}
