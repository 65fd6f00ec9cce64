/*
 * Keeps coded lookup values in their own SQLite table, one row per value, grouped under the
 * integer ID of the data URL they were fetched from. AddCodeTypes turns a list of
 * CategoryCodedValue entries into rows, skipping nulls, and stamps each one with the owner and
 * data life the caller passes. Compared with plain coded values, each row also keeps the source's
 * AutoNumber, BranchLevel and ParentLevelID. The GetFor overloads read the rows for one URL ID, or
 * one code within it, and only return rows owned by the current client or the current
 * user-and-client owner.
 */
package com.solrerix.tablet2.repositories;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.android.core.data.SQLIndex;
import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.android.core.data.SQLRepositoryColumn;
import com.solrerix.android.core.data.SQLRepositoryColumnDataType;
import com.solrerix.rest.lookups.CategoryCodedValue;
import com.solrerix.tablet2.repositories.dataobjects.OfflineCategoryCodedValue;

import java.util.ArrayList;

@Singleton
public class OfflineCategoryCodedValueRepository  extends SQLRepository<OfflineCategoryCodedValue> {
    /**
     * The highest VersionColumnWasAdded tag in GetColumns is 2 (AutoNumber), which matches this
     * value.
     */
    private final static int DATABASE_VERSION = 2;
    private final static String DATABASE_NAME = "OfflineCategoryCodedValue.db";
    private final static String TABLE_NAME = "OfflineCategoryCodedValue";

    @Inject
    DataOwnerRepository _ownerRepo;

    @Inject
    public OfflineCategoryCodedValueRepository(Context ctx) {
        super(ctx, DATABASE_NAME, TABLE_NAME, DATABASE_VERSION,OfflineCategoryCodedValue.class);
    }

    /**
     * A static cache shared by all instances, built on the first GetColumns call.
     */
    private static ArrayList<SQLRepositoryColumn> _columns;

    @Override
    public ArrayList<SQLRepositoryColumn> GetColumns() {
        if (_columns == null) {
            _columns = new ArrayList<SQLRepositoryColumn>();

            SQLRepositoryColumn c1 = new SQLRepositoryColumn();
            c1.IsPrimaryKey = true;
            c1.Name = "ID";
            c1.Property = "ID";
            c1.Type = SQLRepositoryColumnDataType.IntegerPrimaryKey;
            c1.VersionColumnWasAdded = 1;
            _columns.add(c1);

            // Listed second even though it is tagged version 2, so column order here does not
            // follow version order.
            SQLRepositoryColumn c2a = new SQLRepositoryColumn();
            c2a.Name = "AutoNumber";
            c2a.Property = "AutoNumber";
            c2a.Type = SQLRepositoryColumnDataType.Integer;
            c2a.VersionColumnWasAdded = 2;
            _columns.add(c2a);

            SQLRepositoryColumn c2 = new SQLRepositoryColumn();
            c2.Name = "DataURLID";
            c2.Property = "DataURLID";
            c2.Type = SQLRepositoryColumnDataType.Integer;
            c2.VersionColumnWasAdded = 1;
            _columns.add(c2);

            SQLRepositoryColumn c3 = new SQLRepositoryColumn();
            c3.Name = "CodeValue";
            c3.Property = "CodeValue";
            c3.Type = SQLRepositoryColumnDataType.String;
            c3.VersionColumnWasAdded = 1;
            _columns.add(c3);

            // TypeValue is stored exactly as received, without the upper-casing that CodeValue
            // lookups apply.
            SQLRepositoryColumn c4 = new SQLRepositoryColumn();
            c4.Name = "TypeValue";
            c4.Property = "TypeValue";
            c4.Type = SQLRepositoryColumnDataType.String;
            c4.VersionColumnWasAdded = 1;
            _columns.add(c4);

            SQLRepositoryColumn c5 = new SQLRepositoryColumn();
            c5.Name = "BranchLevel";
            c5.Property = "BranchLevel";
            c5.Type = SQLRepositoryColumnDataType.Integer;
            c5.VersionColumnWasAdded = 1;
            _columns.add(c5);

            SQLRepositoryColumn c6 = new SQLRepositoryColumn();
            c6.Name = "ParentLevelID";
            c6.Property = "ParentLevelID";
            c6.Type = SQLRepositoryColumnDataType.Integer;
            c6.VersionColumnWasAdded = 1;
            _columns.add(c6);

            SQLRepositoryColumn c7 = new SQLRepositoryColumn();
            c7.Name = "DataOwnerID";
            c7.Property = "DataOwnerID";
            c7.Type = SQLRepositoryColumnDataType.Integer;
            c7.VersionColumnWasAdded = 1;
            _columns.add(c7);

            SQLRepositoryColumn c8 = new SQLRepositoryColumn();
            c8.Name = "DataLifeID";
            c8.Property = "DataLifeID";
            c8.Type = SQLRepositoryColumnDataType.Integer;
            c8.VersionColumnWasAdded = 1;
            _columns.add(c8);

        }
        return _columns;
    }

    @Override
    protected ArrayList<SQLIndex> GetIndexes() {
        ArrayList<SQLIndex> iList = new ArrayList<SQLIndex>();
        SQLIndex i = new SQLIndex();
        i.VersionIndexWasAdded = 1;
        // Indexes the owner and URL columns that both GetFor overloads filter on.
        i.IndexName = "indexURLAndOwner";
        i.ColumnList = "DataOwnerID, DataURLID";
        iList.add(i);

        SQLIndex ii = new SQLIndex();
        ii.VersionIndexWasAdded = 1;
        ii.IndexName = "IndexDataLife";
        ii.ColumnList = "DataLifeID";
        iList.add(ii);

        return iList;
    }


    /**
     * Matches the code case-insensitively because both sides are upper-cased, so "ab" finds a
     * stored "AB"; a null code returns null without querying.
     */
    public OfflineCategoryCodedValue GetFor(int URLID, String codeValue){
        if (codeValue == null)
            return null;
        // Escape single quotes so the value stays a string literal in the SQL
        return GetFirstBySQL("where upper(CodeValue) = '"+codeValue.toUpperCase().replace("'", "''")+"' AND DataURLID = "+URLID+" and (DataOwnerID = "+_ownerRepo.GetCurrentClientAsOwner().ID +" OR DataOwnerID = "+_ownerRepo.GetCurrentUserAndClientAsOwner().ID+")");
    }

    /**
     * Returns all rows for the URL ID that belong to either current owner; the list is empty when
     * nothing matches.
     */
    public ArrayList<OfflineCategoryCodedValue> GetFor(int URLID){
        return GetBySQL("where DataURLID = "+URLID+" and (DataOwnerID = "+_ownerRepo.GetCurrentClientAsOwner().ID+" OR DataOwnerID = "+_ownerRepo.GetCurrentUserAndClientAsOwner().ID+")");
    }

    /**
     * Unlike the owner-filtered reads, the owner and data life here come from the caller, so rows
     * can be stored under an owner other than the current one.
     */
    public void AddCodeTypes(int urlID, ArrayList<CategoryCodedValue> categoryCodeValues, int ownerID, int dataLifeID){

        ArrayList<OfflineCategoryCodedValue> records = new ArrayList<OfflineCategoryCodedValue>();
        for (CategoryCodedValue value : categoryCodeValues) {
            // Null entries are skipped, so the number of rows saved can be smaller than the size
            // of the input list.
            if(value == null)
                continue;
            OfflineCategoryCodedValue o = new OfflineCategoryCodedValue();
            o.DataURLID = urlID;
            o.AutoNumber = value.AutoNumber;
            o.CodeValue = value.CodeValue;
            o.TypeValue = value.TypeValue;
            o.BranchLevel = value.BranchLevel;
            o.ParentLevelID = value.ParentLevelID;
            o.DataOwnerID = ownerID;
            o.DataLifeID = dataLifeID;
            records.add(o);

        }
        // All records are handed to the base Add together, once the loop ends.
        Add(records);
    }

}
