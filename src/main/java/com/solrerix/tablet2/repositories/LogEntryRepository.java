/*
 * Keeps application log entries in a local table and caps how many are kept. Each insert through
 * Add also deletes entries whose AutoNumber is too old to be among the newest 250. The column list
 * maps entity properties to column names, with Details stored in Body and When stored in
 * WhenDateTime.
 */
package com.solrerix.tablet2.repositories;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.android.core.data.SQLRepositoryColumn;
import com.solrerix.android.core.data.SQLRepositoryColumnDataType;
import com.solrerix.tablet2.repositories.dataobjects.LogEntry;

import java.util.ArrayList;

@Singleton
public class LogEntryRepository extends SQLRepository<LogEntry> {

    @Inject
    public LogEntryRepository(Context context) {
        super(context, "LogEntryRepository.db", "Log", 1, LogEntry.class);
    }

    /**
     * Static, so it is built on the first GetColumns call and then shared by every instance.
     */
    private static ArrayList<SQLRepositoryColumn> _columns;

    /**
     * Trimming assumes the base Add returns the new AutoNumber key and that keys rise with each
     * insert, so the cutoff can be worked out from the new key alone.
     */
    @Override
    public int Add(LogEntry entity) {

        int newROWID =  super.Add(entity);

        // The key column's name is read from the column list, so the delete condition names
        // AutoNumber without writing it out.
        SQLRepositoryColumn PKCol = GetPrimaryKeyColumn();

        // For example, when the new key is 1000 the condition is AutoNumber < 751, which leaves
        // keys 751 to 1000, that is 250 entries if the keys have no gaps. While the new key is 250
        // or less the cutoff is 1 or below, so nothing is removed.
        SQLiteDatabase db = this.getWritableDatabase();

        // Keep only the most recent MAX_RECORD_COUNT entries
        db.delete(TABLE_NAME, PKCol.Name + " < " + ((newROWID - MAX_RECORD_COUNT) +1) , null);

        db.close();

        return newROWID;
    }

    @Override
    public ArrayList<SQLRepositoryColumn> GetColumns() {

        if (_columns == null) {
            _columns = new ArrayList<SQLRepositoryColumn>();

            SQLRepositoryColumn col;

            col = new SQLRepositoryColumn();
            col.IsPrimaryKey = true;
            col.Name = "AutoNumber";
            col.Property = "AutoNumber";
            col.Type = SQLRepositoryColumnDataType.IntegerPrimaryKey;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.Name = "Category";
            col.Property = "Category";
            col.Type = SQLRepositoryColumnDataType.String;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.Name = "Header";
            col.Property = "Header";
            col.Type = SQLRepositoryColumnDataType.String;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.Name = "Summary";
            col.Property = "Summary";
            col.Type = SQLRepositoryColumnDataType.String;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.Name = "Body";
            col.Property = "Details";
            col.Type = SQLRepositoryColumnDataType.String;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.Name = "ClientID";
            col.Property = "ClientID";
            col.Type = SQLRepositoryColumnDataType.Integer;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.Name = "User";
            col.Property = "User";
            col.Type = SQLRepositoryColumnDataType.String;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            // The column name differs from the property; Property is what links the column to When
            // on the entity.
            col.Name = "WhenDateTime";
            col.Property = "When";
            col.Type = SQLRepositoryColumnDataType.Date;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);
        }
        return _columns;
    }

    private static final String DATABASE_NAME = "LogEntryRepository.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "Log";

    /**
     * Maximum number of entries Add keeps, enforced by the delete that follows each insert.
     */
    private static final int MAX_RECORD_COUNT = 250;
}
