/*
 * Caches the column layout of server views for offline use, one row per column, tagged with the
 * URL it was fetched from, an owner ID and a data life ID. AddColumns and AddColumn copy the
 * display fields from REST ViewColumnDetail objects through CopyColumn, while the caller supplies
 * the owner and life IDs. getColumnsBy reads them back case-insensitively for the current client
 * or user-and-client owner. It tries the URL with a JSON format suffix before the bare URL.
 */
package com.solrerix.tablet2.repositories;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.android.core.data.SQLIndex;
import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.android.core.data.SQLRepositoryColumn;
import com.solrerix.android.core.data.SQLRepositoryColumnDataType;
import com.solrerix.rest.views.ViewColumnDetail;
import com.solrerix.tablet2.repositories.dataobjects.OfflineViewColumnDetail;

import java.util.ArrayList;

@Singleton
public class OfflineViewColumnRepository extends SQLRepository<OfflineViewColumnDetail>
{
    private static final String DATABASE_NAME = "OfflineViewColumnRepo.db";
    /**
     * Equals the highest version tag among the columns and indexes below: DataOwnerID at 2,
     * DataLifeID at 3 and the DataLifeID index at 4.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String TABLE_NAME = "OfflineColumnRepo";

    /**
     * Created on the first GetColumns call and shared by every instance of the repository.
     */
    private static ArrayList<SQLRepositoryColumn> _columns;

    @Inject
    DataOwnerRepository _ownerRepo;

    @Inject
    public OfflineViewColumnRepository(Context context)
    {
        super(context, DATABASE_NAME, TABLE_NAME, DATABASE_VERSION, OfflineViewColumnDetail.class);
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

            // Stores the URL exactly as passed in; getColumnsBy compares it after upper-casing
            // both sides.
            SQLRepositoryColumn columnsUrl = new SQLRepositoryColumn();
            columnsUrl.Name = "ColumnsUrl";
            columnsUrl.Property = "ColumnsUrl";
            columnsUrl.Type = SQLRepositoryColumnDataType.String;
            columnsUrl.VersionColumnWasAdded = 1;
            _columns.add(columnsUrl);

            SQLRepositoryColumn columnName = new SQLRepositoryColumn();
            columnName.Name = "ColumnName";
            columnName.Property = "ColumnName";
            columnName.Type = SQLRepositoryColumnDataType.String;
            columnName.VersionColumnWasAdded = 1;
            _columns.add(columnName);

            SQLRepositoryColumn fieldType = new SQLRepositoryColumn();
            fieldType.Name = "FieldType";
            fieldType.Property = "FieldType";
            fieldType.Type = SQLRepositoryColumnDataType.String;
            fieldType.VersionColumnWasAdded = 1;
            _columns.add(fieldType);

            SQLRepositoryColumn mask = new SQLRepositoryColumn();
            mask.Name = "Mask";
            mask.Property = "Mask";
            mask.Type = SQLRepositoryColumnDataType.String;
            mask.VersionColumnWasAdded = 1;
            _columns.add(mask);

            SQLRepositoryColumn propertyName = new SQLRepositoryColumn();
            propertyName.Name = "PropertyName";
            propertyName.Property = "PropertyName";
            propertyName.Type = SQLRepositoryColumnDataType.String;
            propertyName.VersionColumnWasAdded = 1;
            _columns.add(propertyName);

            SQLRepositoryColumn sortable = new SQLRepositoryColumn();
            sortable.Name = "Sortable";
            sortable.Property = "Sortable";
            sortable.Type = SQLRepositoryColumnDataType.Boolean;
            sortable.VersionColumnWasAdded = 1;
            _columns.add(sortable);

            SQLRepositoryColumn dataOwnerId = new SQLRepositoryColumn();
            dataOwnerId.Name = "DataOwnerID";
            dataOwnerId.Property = "DataOwnerID";
            dataOwnerId.Type = SQLRepositoryColumnDataType.Integer;
            dataOwnerId.VersionColumnWasAdded = 2;
            _columns.add(dataOwnerId);

            SQLRepositoryColumn dataLifeIdColumn = new SQLRepositoryColumn();
            dataLifeIdColumn.Name = "DataLifeID";
            dataLifeIdColumn.Property = "DataLifeID";
            dataLifeIdColumn.Type = SQLRepositoryColumnDataType.Integer;
            dataLifeIdColumn.VersionColumnWasAdded = 3;
            _columns.add(dataLifeIdColumn);
        }
        return _columns;
    }

    @Override
    protected ArrayList<SQLIndex> GetIndexes()
    {
        // Only DataLifeID is indexed; the URL and owner filters in getColumnsBy are not covered by
        // any index defined here.
        ArrayList<SQLIndex> indexList = new ArrayList<>();

        /*
            Index on the data life ID
         */
        SQLIndex dataLifeIndex = new SQLIndex();
        dataLifeIndex.VersionIndexWasAdded = 4;
        dataLifeIndex.IndexName = "IndexDataLife";
        dataLifeIndex.ColumnList = "DataLifeID";
        indexList.add(dataLifeIndex);

        return indexList;
    }

    /**
     * cols must be non-null; null elements are skipped, and all built records go to the base class
     * in one list call rather than one insert per column.
     */
    public void AddColumns(String columnsUrl, ArrayList<ViewColumnDetail> cols, int dataOwnerId, int dataLifeId)
    {
        ArrayList<OfflineViewColumnDetail> records = new ArrayList<>();
        for (ViewColumnDetail col : cols)
        {
            if (col == null)
                continue;

            OfflineViewColumnDetail record = new OfflineViewColumnDetail();
            record.ColumnsUrl = columnsUrl;
            record.DataOwnerID = dataOwnerId;
            record.DataLifeID = dataLifeId;
            // Copies only the display fields; URL, owner and life are set just above from the
            // arguments.
            CopyColumn(col, record);
            records.add(record);
        }
        Add(records);
    }

    /**
     * Single-column form of AddColumns; column must be non-null since CopyColumn reads its fields
     * directly.
     */
    public void AddColumn(String columnsUrl, ViewColumnDetail column, int dataOwnerID, int dataLifeId)
    {
        OfflineViewColumnDetail record = new OfflineViewColumnDetail();
        record.ColumnsUrl = columnsUrl;
        record.DataOwnerID = dataOwnerID;
        record.DataLifeID = dataLifeId;
        CopyColumn(column, record);
        Add(record);
    }

    /**
     * ColumnsUrl, DataOwnerID and DataLifeID are left for the caller to set, so the source
     * supplies only these five fields.
     */
    private void CopyColumn(ViewColumnDetail source, OfflineViewColumnDetail dest)
    {
        dest.ColumnName = source.ColumnName;
        dest.FieldType = source.FieldType;
        dest.Mask = source.Mask;
        dest.PropertyName = source.PropertyName;
        dest.Sortable = source.Sortable;
    }

    /**
     * columnsUrl must be non-null, as it is upper-cased before use; the match ignores case because
     * both the stored URL and the argument are upper-cased.
     */
    public ArrayList<OfflineViewColumnDetail> getColumnsBy(String columnsUrl)
    {
        // Looks up the URL with the JSON format suffix first, then the plain URL
        String escapedUrl = columnsUrl.toUpperCase().replace("'", "''");
        // For an argument of api/views/5/columns the first query looks for
        // API/VIEWS/5/COLUMNS?FORMAT=JSON.
        ArrayList<OfflineViewColumnDetail> columns = GetBySQL("where upper(ColumnsUrl) = '" + escapedUrl + "?FORMAT=JSON' and (DataOwnerID = " + _ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")");

        // Any hit on the suffixed form wins; rows stored under the bare URL are read only when it
        // finds none.
        if (columns.size() > 0)
            return columns;

        // An empty list comes back when neither form matches.
        return GetBySQL("where upper(ColumnsUrl) = '" + escapedUrl + "' and (DataOwnerID = " + _ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")");
    }
}
