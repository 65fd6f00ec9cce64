/*
 * Stores DataLife rows in a local table, each tying a data owner to an expiration type and, for
 * program caches, a cached program name. Each lookup first asks the injected DataOwnerRepository
 * for the current owner and then filters this table by that owner's ID. Session lives belong to
 * the user-and-client owner, and program-cache lives belong to the client-only owner. Only the
 * session lookup creates a row when none is found.
 */
package com.solrerix.tablet2.repositories;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.android.core.data.SQLRepositoryColumn;
import com.solrerix.android.core.data.SQLRepositoryColumnDataType;
import com.solrerix.tablet2.repositories.dataobjects.DataLife;
import com.solrerix.tablet2.repositories.dataobjects.DataOwner;

import java.util.ArrayList;

@Singleton
public class DataLifeRepository extends SQLRepository<DataLife> {

    @Inject
    public DataLifeRepository(Context context) {
        // The version 3 passed here equals the highest VersionColumnWasAdded in GetColumns.
        super(context, "DataLife.db", "DataLife", 3, DataLife.class);
    }

    /**
     * Static, so it is built on the first GetColumns call and that same list is returned to every
     * instance afterwards.
     */
    private static ArrayList<SQLRepositoryColumn> _columns;

    @Inject
    DataOwnerRepository _dataOwnerRepo;

    @Override
    public ArrayList<SQLRepositoryColumn> GetColumns() {

        if (_columns == null) {
            _columns = new ArrayList<SQLRepositoryColumn>();

            SQLRepositoryColumn col;

            col = new SQLRepositoryColumn();
            col.IsPrimaryKey = true;
            col.Name = "ID";
            col.Property = "ID";
            col.Type = SQLRepositoryColumnDataType.IntegerPrimaryKey;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.Name = "DataOwnerID";
            col.Property = "DataOwnerID";
            col.Type = SQLRepositoryColumnDataType.Integer;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.Name = "ExpirationTypeID";
            col.Property = "ExpirationTypeID";
            col.Type = SQLRepositoryColumnDataType.Integer;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.Name = "CachedProgram";
            col.Property = "CachedProgram";
            col.Type = SQLRepositoryColumnDataType.String;
            // Each column is tagged with the schema version that introduced it: ID, DataOwnerID
            // and ExpirationTypeID come from version 1, CachedProgram from 2 and LastModified from
            // 3.
            col.VersionColumnWasAdded = 2;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.Name = "LastModified";
            col.Property = "LastModified";
            col.Type = SQLRepositoryColumnDataType.String;
            col.VersionColumnWasAdded = 3;
            _columns.add(col);
        }
        return _columns;
    }

    private static final String DATABASE_NAME = "DataLife.db";
    private static final int DATABASE_VERSION = 3;
    private static final String TABLE_NAME = "DataLife";

    /**
     * These are the values stored in ExpirationTypeID: 1 marks program-cache lives and 2 marks
     * lives tied to an offline session.
     */
    public static final int ExpirationType_RefreshOnExpiration = 1;
    public static final int ExpirationType_DiscardOnSessionEnd = 2;


    /**
     * Finds the current user-and-client owner's life with ExpirationTypeID 2, or inserts one if
     * none exists. The value returned by Add is copied into ID so the returned object matches the
     * new row.
     */
    public DataLife GetLifeForOfflineSession() {
        DataOwner currentUser = _dataOwnerRepo.GetCurrentUserAndClientAsOwner();
        DataLife existingLife = GetFirstBySQL("where DataOwnerID = " + currentUser.ID + " AND ExpirationTypeID = " + ExpirationType_DiscardOnSessionEnd);
        if (existingLife == null) {
            existingLife = new DataLife();
            existingLife.DataOwnerID = currentUser.ID;
            existingLife.ExpirationTypeID = ExpirationType_DiscardOnSessionEnd;
            existingLife.ID = Add(existingLife);
        }
        return existingLife;
    }

    /**
     * Unlike the session lookup, this never inserts a row. It returns null when the current client
     * owner has no life with ExpirationTypeID 1 for this program.
     */
    public DataLife GetLifeForOfflineProgramCache(String cachedProgram) {
        DataOwner currentClient = _dataOwnerRepo.GetCurrentClientAsOwner();
        // Quotes are doubled so the value stays inside the SQL string literal
        String escapedProgram = cachedProgram == null ? null : cachedProgram.replace("'", "''");
        // For example, a program named Bob's is compared as 'Bob''s', which SQL reads back as
        // Bob's.
        return GetFirstBySQL("where DataOwnerID = " + currentClient.ID + " AND ExpirationTypeID = " + ExpirationType_RefreshOnExpiration + " AND CachedProgram = '" + escapedProgram + "'");
    }

    /**
     * Returns every program-cache life of the current client owner, filtered only on owner ID and
     * ExpirationTypeID 1, so rows for all cached programs come back.
     */
    public ArrayList<DataLife> GetLivesForOfflineProgramCaches() {
        DataOwner currentClient = _dataOwnerRepo.GetCurrentClientAsOwner();
        return GetBySQL("where DataOwnerID = " + currentClient.ID + " AND ExpirationTypeID = " + ExpirationType_RefreshOnExpiration);
    }

}
