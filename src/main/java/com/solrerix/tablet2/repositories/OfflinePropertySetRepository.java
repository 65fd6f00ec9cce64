/*
 * Keeps property/value string pairs, one row each, tied to an object key id, with owner and life
 * ids, in a versioned SQLite table managed by SQLRepository. The methods list, count or delete
 * those rows by object key id, and one method counts how many distinct keys have any rows.
 */
package com.solrerix.tablet2.repositories;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.android.core.data.SQLIndex;
import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.android.core.data.SQLRepositoryColumn;
import com.solrerix.android.core.data.SQLRepositoryColumnDataType;
import com.solrerix.tablet2.repositories.dataobjects.OfflinePropertySet;

import java.util.ArrayList;

@Singleton
public class OfflinePropertySetRepository extends SQLRepository<OfflinePropertySet> {

    /**
     * Schema version; the columns are tagged up to 4 and the indexes up to 5.
     */
    private final static int DATABASE_VERSION = 5;
    private final static String TABLE_NAME = "OfflinePropertySet";
    private final static String DATABASE_NAME = "OfflinePropertySetRepository.db";

    @Inject
    public OfflinePropertySetRepository(Context ctx) {
        super(ctx, DATABASE_NAME, TABLE_NAME, DATABASE_VERSION, OfflinePropertySet.class);
    }

    /**
     * Static cache, filled on the first GetColumns call and shared by every instance.
     */
    private static ArrayList<SQLRepositoryColumn> _columns;
    @Override
    public ArrayList<SQLRepositoryColumn> GetColumns() {
        if (_columns != null) return _columns;
        _columns = new ArrayList();
        SQLRepositoryColumn c;

        // Here the primary key maps to an AutoNumber property, not to ID.
        c = new SQLRepositoryColumn(); _columns.add(c);
        c.IsPrimaryKey = true;
        c.Name = "AutoNumber";
        c.Property = "AutoNumber";
        c.Type = SQLRepositoryColumnDataType.IntegerPrimaryKey;
        c.VersionColumnWasAdded = 1;

        c = new SQLRepositoryColumn(); _columns.add(c);
        c.Name = "ObjectKeyID";
        c.Property = "ObjectKeyID";
        c.Type = SQLRepositoryColumnDataType.Integer;
        c.VersionColumnWasAdded = 1;

        c = new SQLRepositoryColumn(); _columns.add(c);
        c.Name = "Property";
        c.Property = "Property";
        c.Type = SQLRepositoryColumnDataType.String;
        c.VersionColumnWasAdded = 1;

        c = new SQLRepositoryColumn(); _columns.add(c);
        c.Name = "Value";
        c.Property = "Value";
        c.Type = SQLRepositoryColumnDataType.String;
        c.VersionColumnWasAdded = 1;

        c = new SQLRepositoryColumn(); _columns.add(c);
        c.Name = "DataOwnerID";
        c.Property = "DataOwnerID";
        c.Type = SQLRepositoryColumnDataType.Integer;
        c.VersionColumnWasAdded = 3;

        c = new SQLRepositoryColumn(); _columns.add(c);
        c.Name = "DataLifeID";
        c.Property = "DataLifeID";
        c.Type = SQLRepositoryColumnDataType.Integer;
        c.VersionColumnWasAdded = 4;

        return _columns;
    }

    @Override
    protected ArrayList<SQLIndex> GetIndexes() {
        ArrayList<SQLIndex> ret = new ArrayList();
        SQLIndex i;

        // The index on ObjectKeyID serves every lookup below, since each one filters on that
        // column.
        i = new SQLIndex(); ret.add(i);
        i.VersionIndexWasAdded = 2;
        i.IndexName = "indexParent";
        i.ColumnList = "ObjectKeyID";

        i = new SQLIndex(); ret.add(i);
        i.VersionIndexWasAdded = 5;
        i.IndexName = "IndexDataLife";
        i.ColumnList = "DataLifeID";

        return ret;
    }

    @Inject
    DataOwnerRepository _ownerRepo;

    public ArrayList<OfflinePropertySet> GetAllFor(int objectKeyID){
        // No owner filter: rows of every owner for this key are returned.
        return GetBySQL("where ObjectKeyID = " + objectKeyID);
    }
    public int getCountOfUnsavedValuesFor(int objectKeyID){
        // Unlike GetAllFor, this count is limited to the two current owner ids.
        return GetCount("select Count(*) from " + TABLE_NAME +" where ObjectKeyID = " + objectKeyID + " " +
                "and (DataOwnerID = " + _ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")");
    }
    public int getCountOfUnsavedRecords() {
        // Counts distinct object keys that have any property rows, across all owners.
        return GetCount("select Count(Distinct ObjectKeyID) from " + TABLE_NAME);
    }
    public void ClearAllPropertySetsFor(int objectKeyID){
        // DeleteBySQL is given only the condition, without the "where" keyword that the GetBySQL
        // calls include.
        DeleteBySQL("ObjectKeyID = " + objectKeyID);
    }
}
