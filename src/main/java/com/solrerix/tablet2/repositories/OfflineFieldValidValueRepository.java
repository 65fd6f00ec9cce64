/*
 * Stores a field's list of valid values for offline use as one SQLite row per entry, with each
 * entry's strings spread over the fixed slot columns Value0 to Value29. AddValues writes the rows
 * with FieldID, a RowIndex equal to the entry's list position, and owner and life IDs. The two
 * getValuesFor overloads read the rows back by reflection, limited to rows owned by either the
 * current client or the current user-and-client owner from DataOwnerRepository. GetColumns and
 * GetIndexes describe the schema that the SQLRepository base class is given.
 */
package com.solrerix.tablet2.repositories;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.android.core.data.SQLIndex;
import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.android.core.data.SQLRepositoryColumn;
import com.solrerix.android.core.data.SQLRepositoryColumnDataType;
import com.solrerix.tablet2.repositories.dataobjects.OfflineFieldValidValue;

import java.util.ArrayList;

@Singleton
public class OfflineFieldValidValueRepository extends SQLRepository<OfflineFieldValidValue> {

    /**
     * Built once by GetColumns and kept in a static, so every instance shares the same column
     * list.
     */
    private static ArrayList<SQLRepositoryColumn> _columns;
    private static final String DATABASE_NAME = "OfflineValidValueRepo.db";
    private static final int DATABASE_VERSION = 4;
    private static final String TABLE_NAME = "OfflineValidValueRepo";
    private static final Class<OfflineFieldValidValue> classInfo = OfflineFieldValidValue.class;
    /**
     * Highest slot number; with zero-based slots this gives 30 Value columns, and AddValues drops
     * any entry string at a position above it.
     */
    private static final int ValueIndexMax = 29;

    /**
     * Field-injected, so it is set only after the constructor runs; both query methods need it to
     * resolve the two owner IDs.
     */
    @Inject DataOwnerRepository _ownerRepo;

    @Inject
    public OfflineFieldValidValueRepository(Context context) {
        super(context, DATABASE_NAME, TABLE_NAME, DATABASE_VERSION, OfflineFieldValidValue.class);
    }

    /**
     * ID, FieldID, RowIndex and the slot columns carry version 1, DataOwnerID version 2 and
     * DataLifeID version 3; each column's Property equals its Name.
     */
    @Override
    public ArrayList<SQLRepositoryColumn> GetColumns() {
        // Lazy build: later calls return the cached list unchanged.
        if (_columns == null) {
            _columns = new ArrayList<SQLRepositoryColumn>();


            SQLRepositoryColumn idColumn = new SQLRepositoryColumn();
            idColumn.IsPrimaryKey = true;
            idColumn.Name = "ID";
            idColumn.Property = "ID";
            idColumn.Type = SQLRepositoryColumnDataType.IntegerPrimaryKey;
            idColumn.VersionColumnWasAdded = 1;
            _columns.add(idColumn);

            SQLRepositoryColumn validValueID = new SQLRepositoryColumn();
            validValueID.Name = "FieldID";
            validValueID.Property = "FieldID";
            validValueID.Type = SQLRepositoryColumnDataType.Integer;
            validValueID.VersionColumnWasAdded = 1;
            _columns.add(validValueID);

            SQLRepositoryColumn rowIndex = new SQLRepositoryColumn();
            rowIndex.Name = "RowIndex";
            rowIndex.Property = "RowIndex";
            rowIndex.Type = SQLRepositoryColumnDataType.Integer;
            rowIndex.VersionColumnWasAdded = 1;
            _columns.add(rowIndex);


            // One string column per value slot: Value0 .. Value29
            for (int i = 0; i <= ValueIndexMax; i++) {

                SQLRepositoryColumn valueColumn = new SQLRepositoryColumn();
                valueColumn.Name = "Value" + i;
                // The Property must equal the public field name that AddValues and getValuesFor
                // reach through getField("Value" + i).
                valueColumn.Property = valueColumn.Name;
                valueColumn.Type = SQLRepositoryColumnDataType.String;
                valueColumn.VersionColumnWasAdded = 1;

                _columns.add(valueColumn);
            }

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
     * Builds a fresh list on every call: one index on DataOwnerID and FieldID, the pair both
     * getValuesFor queries filter on, and one on DataLifeID.
     */
    @Override
    protected ArrayList<SQLIndex> GetIndexes() {
        ArrayList<SQLIndex> indexes = new ArrayList<SQLIndex>();

        SQLIndex index = new SQLIndex();
        index.VersionIndexWasAdded = 2;
        index.IndexName = "indexByOwnerFieldID";
        index.ColumnList = "DataOwnerID, FieldID";
        indexes.add(index);

        SQLIndex index2 = new SQLIndex();
        index2.VersionIndexWasAdded = 7;
        index2.IndexName = "IndexDataLife";
        index2.ColumnList = "DataLifeID";
        indexes.add(index2);

        return indexes;
    }

    /**
     * Inserts one row per inner list. Example: [["A","Apple"],["B","Banana"]] for field 7 gives
     * RowIndex 0 with Value0 "A" and Value1 "Apple", then RowIndex 1 with "B" and "Banana"; slots
     * past an entry's size are left unset. Any exception, including one from reflection or Add, is
     * rethrown as a RuntimeException after the earlier entries have already been passed to Add.
     */
    public void AddValues(int fieldID, ArrayList<ArrayList<String>> columnNamesAndIDs, int ownerID, int lifeID) {
        try {

            for (int i = 0; i < columnNamesAndIDs.size(); i++) {

                ArrayList<String> obj = columnNamesAndIDs.get(i);

                OfflineFieldValidValue ffvv = new OfflineFieldValidValue();
                ffvv.FieldID = fieldID;
                // The entry's position is kept so the list overload of getValuesFor can return
                // entries in their original order.
                ffvv.RowIndex = i;
                ffvv.DataOwnerID = ownerID;
                ffvv.DataLifeID = lifeID;

                for (int index = 0; index < obj.size(); index++) {

                    if (index > ValueIndexMax) {
                        // values beyond the last ValueN column are not stored
                        continue;
                    }
                    // Assigns to the public field named by the slot number, e.g. index 2 sets
                    // Value2.
                    classInfo.getField("Value" + index).set(ffvv, obj.get(index));
                }

                Add(ffvv);
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Finds the first row for the field whose slot columnIndex equals value and returns its first
     * columnsToGet slots in order, or null when no row matches. Example: columnIndex 0, value "B"
     * and columnsToGet 2 on the rows above return ["B","Banana"].
     */
    public ArrayList<String> getValuesFor(int fieldID, int columnsToGet, int columnIndex, String value) {

        // Single quotes in value are doubled so it stays inside the SQL string literal; the owner
        // clause accepts either the client owner ID or the user-and-client owner ID.
        OfflineFieldValidValue ffvv = GetFirstBySQL("where FieldID = "+fieldID + " and Value"+columnIndex + " = '"+(value == null ? null : value.replace("'", "''")) + "' and (DataOwnerID = "+ _ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = "+ _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")");

        if (ffvv == null) {
            return null;
        }

        try {
            ArrayList<String> values = new ArrayList<String>();
            for (int i = 0; i < columnsToGet; i++) {

                // getField throws if no public field of that name exists, and that exception
                // surfaces wrapped in a RuntimeException.
                values.add((String) classInfo.getField("Value" + i).get(ffvv));
            }

            return values;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns every row for the field under the current owners as lists of their first
     * columnsToGet slots, sorted by RowIndex, so the rows from one AddValues call come back in
     * their original order; no matching rows gives an empty list.
     */
    public ArrayList<ArrayList<String>> getValuesFor(int fieldID, int columnsToGet) {

        ArrayList<OfflineFieldValidValue> ffvvs = GetBySQL("where FieldID = "+fieldID + " and (DataOwnerID = "+ _ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = "+ _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ") ORDER BY RowIndex ASC");

        ArrayList<ArrayList<String>> retVal = new ArrayList<ArrayList<String>>();

        try {

            for(OfflineFieldValidValue ffvv : ffvvs) {
                ArrayList<String> values = new ArrayList<String>();
                for (int i = 0; i < columnsToGet; i++) {

                    values.add((String) classInfo.getField("Value"+i).get(ffvv));
                }
                retVal.add(values);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return retVal;
    }
}
