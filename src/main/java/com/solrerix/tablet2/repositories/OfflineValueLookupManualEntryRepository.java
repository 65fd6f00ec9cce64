/*
 * Stores manual values keyed by an offline key ID and a property name in a SQLite table managed by
 * the SQLRepository base class, which this class feeds a column list and two indexes. Every query
 * and delete adds the same ownership filter, matching rows whose DataOwnerID is either the current
 * client owner or the current user-and-client owner from DataOwnerRepository. Both owners must
 * therefore resolve before any query runs. The stand-alone count also reads the property set
 * repository's table by attaching that repository's database to this one.
 */
package com.solrerix.tablet2.repositories;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.android.core.data.SQLIndex;
import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.android.core.data.SQLRepositoryColumn;
import com.solrerix.android.core.data.SQLRepositoryColumnDataType;
import com.solrerix.tablet2.repositories.dataobjects.OfflineValueLookupManualEntry;

import java.util.ArrayList;

@Singleton
public class OfflineValueLookupManualEntryRepository extends SQLRepository<OfflineValueLookupManualEntry>
{
    private static final String DATABASE_NAME = "OfflineValueLookupManualEntry.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "ManualEntry";

    /**
     * Built on the first GetColumns call and, being static, shared by every instance; later calls
     * return the same list.
     */
    private static ArrayList<SQLRepositoryColumn> _columns;

    /**
     * Supplies the two owner IDs that scope every read and delete below.
     */
    @Inject
    DataOwnerRepository _ownerRepo;

    /**
     * Used only by the stand-alone count, whose database is attached to this one under the alias
     * PropRepo.
     */
    @Inject
    OfflinePropertySetRepository _propertySetRepo;

    @Inject
    public OfflineValueLookupManualEntryRepository(Context context)
    {
        super(context, DATABASE_NAME, TABLE_NAME, DATABASE_VERSION, OfflineValueLookupManualEntry.class);
    }

    @Override
    public ArrayList<SQLRepositoryColumn> GetColumns()
    {
        if (_columns == null)
        {
            _columns = new ArrayList<>();
            SQLRepositoryColumn idColumn = new SQLRepositoryColumn();
            // ID is the integer primary key; every column here is tagged with version 1, matching
            // DATABASE_VERSION, so the schema has had a single version.
            idColumn.IsPrimaryKey = true;
            idColumn.Name = "ID";
            idColumn.Property = "ID";
            idColumn.Type = SQLRepositoryColumnDataType.IntegerPrimaryKey;
            idColumn.VersionColumnWasAdded = 1;
            _columns.add(idColumn);

            SQLRepositoryColumn offlineKeyIdColumn = new SQLRepositoryColumn();
            offlineKeyIdColumn.Name = "OfflineKeyID";
            offlineKeyIdColumn.Property = "OfflineKeyID";
            offlineKeyIdColumn.Type = SQLRepositoryColumnDataType.Integer;
            offlineKeyIdColumn.VersionColumnWasAdded = 1;
            _columns.add(offlineKeyIdColumn);

            SQLRepositoryColumn prop = new SQLRepositoryColumn();
            prop.Name = "Property";
            prop.Property = "Property";
            prop.Type = SQLRepositoryColumnDataType.String;
            prop.VersionColumnWasAdded = 1;
            _columns.add(prop);

            SQLRepositoryColumn value = new SQLRepositoryColumn();
            value.Name = "Value";
            value.Property = "Value";
            value.Type = SQLRepositoryColumnDataType.String;
            value.VersionColumnWasAdded = 1;
            _columns.add(value);

            SQLRepositoryColumn dataOwnerIdColumn = new SQLRepositoryColumn();
            dataOwnerIdColumn.Name = "DataOwnerID";
            dataOwnerIdColumn.Property = "DataOwnerID";
            dataOwnerIdColumn.Type = SQLRepositoryColumnDataType.Integer;
            dataOwnerIdColumn.VersionColumnWasAdded = 1;
            _columns.add(dataOwnerIdColumn);

            SQLRepositoryColumn dataLifeIdColumn = new SQLRepositoryColumn();
            dataLifeIdColumn.Name = "DataLifeID";
            dataLifeIdColumn.Property = "DataLifeID";
            dataLifeIdColumn.Type = SQLRepositoryColumnDataType.Integer;
            dataLifeIdColumn.VersionColumnWasAdded = 1;
            _columns.add(dataLifeIdColumn);
        }
        return _columns;
    }

    @Override
    protected ArrayList<SQLIndex> GetIndexes()
    {
        // A new list is built on each call, unlike the cached column list.
        ArrayList<SQLIndex> indexList = new ArrayList<>();
        /*
            Index on the data owner
         */
        SQLIndex userIndex = new SQLIndex();
        userIndex.VersionIndexWasAdded = 1;
        userIndex.IndexName = "IndexDataLife";
        // Serves lookups that filter on the owner alone, as in GetAllForCurrentDataOwner.
        userIndex.ColumnList = "DataOwnerID";
        indexList.add(userIndex);

        /*
            Index on the combination of data owner and offline key id
         */
        SQLIndex userOfflineKeyIndex = new SQLIndex();
        userOfflineKeyIndex.VersionIndexWasAdded = 1;
        userOfflineKeyIndex.IndexName = "IndexDataOwnerOfflineKey";
        // Composite index matching the OfflineKeyID plus DataOwnerID filter used by GetAllFor,
        // DeleteAllFor and DeleteFor.
        userOfflineKeyIndex.ColumnList = "DataOwnerID, OfflineKeyID";
        indexList.add(userOfflineKeyIndex);

        return indexList;
    }

    public ArrayList<OfflineValueLookupManualEntry> GetAllFor(int offlineKeyID)
    {
        // The key ID is an int, so it is concatenated without quoting; for key 12 with owner IDs 3
        // and 7 the clause reads where OfflineKeyID = 12 and (DataOwnerID = 3 OR DataOwnerID = 7).
        return GetBySQL("where OfflineKeyID = " + offlineKeyID + " and (DataOwnerID = " + _ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID  + ")");
    }

    public ArrayList<OfflineValueLookupManualEntry> GetAllForCurrentDataOwner()
    {
        return GetBySQL("where (DataOwnerID = " + _ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID  + ")");
    }

    public void DeleteAllFor(int offlineKeyID)
    {
        // Unlike GetBySQL, DeleteBySQL is given the condition without a leading where.
        DeleteBySQL("OfflineKeyID = " + offlineKeyID + " and (DataOwnerID = " + _ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID  + ")");
    }

    public void DeleteFor(int offlineKeyID, String property)
    {
        // Single quotes are doubled so the value stays inside the SQL string literal
        String escapedProperty = property == null ? null : property.replace("'", "''");
        // For a property of O'Brien the clause compares Property = 'O''Brien', which SQLite reads
        // back as O'Brien.
        DeleteBySQL("OfflineKeyID = " + offlineKeyID + " and Property = '"+ escapedProperty +"' and (DataOwnerID = " + _ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID  + ")");
    }

    /**
     * Synchronized so that the attach and the count on the readable database run together, without
     * another call of this method in between.
     */
    public synchronized int GetCountForStandAloneManualValues()
    {
        AttachTo(getReadableDatabase(), _propertySetRepo, "PropRepo");
        // Counts the owner's manual entries whose OfflineKeyID appears nowhere as an ObjectKeyID
        // in the attached property set table, that is, entries with no matching property set.
        return GetCount("select Count(*) from " + TABLE_NAME + " where OfflineKeyID not in (select Distinct ObjectKeyID from PropRepo." + _propertySetRepo.get_tableName() + ") and (DataOwnerID = " + _ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID  + ")");
    }
}
