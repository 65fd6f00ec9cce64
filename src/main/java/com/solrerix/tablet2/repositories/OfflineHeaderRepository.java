/*
 * Stores per-field header information for offline use. Add copies Headers and
 * HeaderToPullValueFrom from a REST HeaderInformation into an OfflineHeaderInformation row tagged
 * with the field, owner and life IDs. getHeaderFor reads back the first row for a field that
 * belongs to the current client or the current user-and-client owner, as supplied by
 * DataOwnerRepository.
 */
package com.solrerix.tablet2.repositories;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.android.core.data.SQLIndex;
import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.android.core.data.SQLRepositoryColumn;
import com.solrerix.android.core.data.SQLRepositoryColumnDataType;
import com.solrerix.rest.lookups.HeaderInformation;
import com.solrerix.tablet2.repositories.dataobjects.OfflineHeaderInformation;

import java.util.ArrayList;

@Singleton
public class OfflineHeaderRepository extends SQLRepository<OfflineHeaderInformation> {

    /**
     * Built once by GetColumns and kept in a static that all instances share.
     */
    private static ArrayList<SQLRepositoryColumn> _columns;

    private static final String TABLE_NAME = "OfflineHeaders";
    private static final String DATABASE_NAME = "OfflineHeaderRepo.db";
    /**
     * The IndexFieldID index is declared with version 5, equal to this value.
     */
    private static final int DATABASE_VERSION = 5;
    /**
     * Field-injected after construction; getHeaderFor needs it for the two owner IDs.
     */
    @Inject DataOwnerRepository _ownerRepo;

    /**
     * Six columns: ID, FieldID, Headers and HeaderToPullValueFrom at version 1, DataOwnerID at 2
     * and DataLifeID at 3; each column's Property equals its Name.
     */
    @Override
    public ArrayList<SQLRepositoryColumn> GetColumns() {
        if (_columns == null) {
            _columns = new ArrayList<SQLRepositoryColumn>();

            SQLRepositoryColumn idColumn = new SQLRepositoryColumn();
            idColumn.IsPrimaryKey = true;
            idColumn.Name = "ID";
            idColumn.Property = "ID";
            idColumn.Type = SQLRepositoryColumnDataType.IntegerPrimaryKey;
            idColumn.VersionColumnWasAdded = 1;

            _columns.add(idColumn);

            SQLRepositoryColumn fieldIDCol = new SQLRepositoryColumn();
            fieldIDCol.Name = "FieldID";
            fieldIDCol.Property = "FieldID";
            fieldIDCol.Type = SQLRepositoryColumnDataType.Integer;
            fieldIDCol.VersionColumnWasAdded = 1;

            _columns.add(fieldIDCol);

            SQLRepositoryColumn headers = new SQLRepositoryColumn();
            headers.Name = "Headers";
            headers.Property = "Headers";
            headers.Type = SQLRepositoryColumnDataType.String;
            headers.VersionColumnWasAdded = 1;

            _columns.add(headers);

            SQLRepositoryColumn headerPullValue = new SQLRepositoryColumn();
            headerPullValue.Name = "HeaderToPullValueFrom";
            headerPullValue.Property = "HeaderToPullValueFrom";
            headerPullValue.Type = SQLRepositoryColumnDataType.String;
            headerPullValue.VersionColumnWasAdded = 1;

            _columns.add(headerPullValue);

            SQLRepositoryColumn ownerColumn = new SQLRepositoryColumn();
            ownerColumn.Name = "DataOwnerID";
            ownerColumn.Property = "DataOwnerID";
            ownerColumn.Type = SQLRepositoryColumnDataType.Integer;
            ownerColumn.VersionColumnWasAdded = 2;

            _columns.add(ownerColumn);

            SQLRepositoryColumn dataLifeColumn = new SQLRepositoryColumn();
            dataLifeColumn.Name = "DataLifeID";
            dataLifeColumn.Property = "DataLifeID";
            dataLifeColumn.Type = SQLRepositoryColumnDataType.Integer;
            dataLifeColumn.VersionColumnWasAdded = 3;

            _columns.add(dataLifeColumn);
        }
        return _columns;
    }

    /**
     * Fresh list per call with a DataLifeID index and a FieldID index; the FieldID index serves
     * the filter in getHeaderFor.
     */
    @Override
    protected ArrayList<SQLIndex> GetIndexes() {
        ArrayList<SQLIndex> indexes = new ArrayList<SQLIndex>();

        SQLIndex index2 = new SQLIndex();
        index2.VersionIndexWasAdded = 4;
        index2.IndexName = "IndexDataLife";
        index2.ColumnList = "DataLifeID";
        indexes.add(index2);

        SQLIndex index3 = new SQLIndex();
        index3.VersionIndexWasAdded = 5;
        index3.IndexName = "IndexFieldID";
        index3.ColumnList = "FieldID";
        indexes.add(index3);

        return indexes;
    }

    @Inject
    public OfflineHeaderRepository(Context context) {
        super(context, DATABASE_NAME, TABLE_NAME, DATABASE_VERSION, OfflineHeaderInformation.class);

    }

    /**
     * No check is made for an existing row with the same field and owner, so repeated calls add
     * further rows, and getHeaderFor returns only the first match.
     */
    public void Add(int fieldID, HeaderInformation headerInformation, int ownerID, int lifeID) {
        OfflineHeaderInformation ohi = new OfflineHeaderInformation();
        ohi.Headers = headerInformation.Headers;
        ohi.FieldID = fieldID;
        ohi.HeaderToPullValueFrom = headerInformation.HeaderToPullValueFrom;
        ohi.DataOwnerID = ownerID;
        ohi.DataLifeID = lifeID;

        Add(ohi);
    }

    /**
     * fieldID is an int, so it is concatenated into the SQL without quoting; the owner clause
     * matches either of the two current owner IDs, and the result is the first matching row.
     */
    public OfflineHeaderInformation getHeaderFor(int fieldID) {
        return GetFirstBySQL("where FieldID = "+fieldID + " and (DataOwnerID = "+ _ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = "+ _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")");
    }
}
