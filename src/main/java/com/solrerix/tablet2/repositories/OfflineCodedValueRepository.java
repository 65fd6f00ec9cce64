/*
 * Keeps plain coded lookup values, each a code and a type, under the integer ID of the data URL
 * they came from. AddCodeTypes converts a list of CodedValue entries into rows, skipping nulls,
 * and stamps each with the owner and data life the caller passes. The GetFor overloads return the
 * rows for one URL ID, or one case-insensitive code within it, limited to rows owned by the
 * current client or the current user-and-client owner.
 */
package com.solrerix.tablet2.repositories;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.android.core.data.SQLIndex;
import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.android.core.data.SQLRepositoryColumn;
import com.solrerix.android.core.data.SQLRepositoryColumnDataType;
import com.solrerix.rest.lookups.CodedValue;
import com.solrerix.tablet2.repositories.dataobjects.OfflineCodedValue;

import java.util.ArrayList;

@Singleton
public class OfflineCodedValueRepository   extends SQLRepository<OfflineCodedValue> {
    /**
     * Indexes are tagged up to version 5 (IndexDataLife), even though the highest column tag is 4.
     */
    private final static int DATABASE_VERSION = 5;
    private final static String DATABASE_NAME = "OfflineCodedValue.db";
    private final static String TABLE_NAME = "OfflineCodedValue";

    @Inject
    DataOwnerRepository _ownerRepo;

    @Inject
    public OfflineCodedValueRepository(Context ctx) {
        super(ctx, DATABASE_NAME, TABLE_NAME, DATABASE_VERSION,OfflineCodedValue.class);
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

            SQLRepositoryColumn c4 = new SQLRepositoryColumn();
            c4.Name = "TypeValue";
            c4.Property = "TypeValue";
            c4.Type = SQLRepositoryColumnDataType.String;
            c4.VersionColumnWasAdded = 1;
            _columns.add(c4);

            SQLRepositoryColumn c5 = new SQLRepositoryColumn();
            // Added in version 3, the same version in which the URL-only index gives way to the
            // composite owner-and-URL index.
            c5.Name = "DataOwnerID";
            c5.Property = "DataOwnerID";
            c5.Type = SQLRepositoryColumnDataType.Integer;
            c5.VersionColumnWasAdded = 3;
            _columns.add(c5);

            SQLRepositoryColumn c6 = new SQLRepositoryColumn();
            // Added in version 4, while its index only arrives in version 5.
            c6.Name = "DataLifeID";
            c6.Property = "DataLifeID";
            c6.Type = SQLRepositoryColumnDataType.Integer;
            c6.VersionColumnWasAdded = 4;
            _columns.add(c6);

        }
        return _columns;
    }

    @Override
    protected ArrayList<SQLIndex> GetIndexes() {
        ArrayList<SQLIndex> iList = new ArrayList<SQLIndex>();
        // Exists only from version 2 up to version 3, when indexURLAndOwner below takes over the
        // lookup.
        SQLIndex i = new SQLIndex();
        i.VersionIndexWasAdded = 2;
        i.VersionIndexWasRemoved = 3;
        i.IndexName = "indexURL";
        i.ColumnList = "DataURLID";
        iList.add(i);

        SQLIndex ii = new SQLIndex();
        // Covers the DataOwnerID and DataURLID filters used by both GetFor overloads.
        ii.VersionIndexWasAdded = 3;
        ii.IndexName = "indexURLAndOwner";
        ii.ColumnList = "DataOwnerID, DataURLID";
        iList.add(ii);

        SQLIndex dataLifeIndex = new SQLIndex();
        dataLifeIndex.VersionIndexWasAdded = 5;
        dataLifeIndex.IndexName = "IndexDataLife";
        dataLifeIndex.ColumnList = "DataLifeID";
        iList.add(dataLifeIndex);

        return iList;
    }


    /**
     * Upper-cases the given code and compares it against upper(CodeValue), so "ab" matches a
     * stored "AB"; a null code returns null before any query runs.
     */
    public OfflineCodedValue GetFor(int URLID, String codeValue){
        if (codeValue == null)
            return null;
        // Escape single quotes so the value stays a string literal in the SQL
        return GetFirstBySQL("where upper(CodeValue) = '"+codeValue.toUpperCase().replace("'", "''")+"' AND DataURLID = "+URLID+" and (DataOwnerID = "+_ownerRepo.GetCurrentClientAsOwner().ID+" OR DataOwnerID = "+_ownerRepo.GetCurrentUserAndClientAsOwner().ID+")");
    }

    /**
     * Returns all rows for the URL ID owned by either current owner, as an empty list when nothing
     * matches.
     */
    public ArrayList<OfflineCodedValue> GetFor(int URLID){
        return GetBySQL("where DataURLID = "+URLID+" and (DataOwnerID = "+_ownerRepo.GetCurrentClientAsOwner().ID+" OR DataOwnerID = "+_ownerRepo.GetCurrentUserAndClientAsOwner().ID+")");
    }

    /**
     * Copies only CodeValue and TypeValue from each entry; the URL ID, owner and data life come
     * from the arguments.
     */
    public void AddCodeTypes(int urlID, ArrayList<CodedValue> codeValues, int ownerID, int dataLifeID){

        ArrayList<OfflineCodedValue> records = new ArrayList<OfflineCodedValue>();
        for (CodedValue value : codeValues) {
            // Null entries are skipped, so fewer rows than input entries may be written.
            if(value == null)
                continue;
            OfflineCodedValue o = new OfflineCodedValue();
            o.DataURLID = urlID;
            o.CodeValue = value.CodeValue;
            o.TypeValue = value.TypeValue;
            o.DataOwnerID = ownerID;
            o.DataLifeID = dataLifeID;
            records.add(o);

        }
        // Saves the collected records in one call to the base Add.
        Add(records);
    }

}
