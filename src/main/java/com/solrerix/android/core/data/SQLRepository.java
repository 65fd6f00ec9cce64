/*
 * Maps the rows of one SQLite table to instances of T by reflection, using a column list that the
 * subclass supplies to create the table, upgrade it, read from it and write to it. Each current
 * column's Property names a public field of T, and the constructor resolves these fields once.
 * Reads run a query over the current column names, create a T for each row and set its fields
 * according to the column type. Writes do the reverse, through ContentValues or a bulk
 * InsertHelper. Outside RunAsTransaction, most calls close the handle they used; inside it, every
 * call shares the one handle stored in _openTransaction and leaves it open.
 */
package com.solrerix.android.core.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.solrerix.android.core.ContextApplication;
import com.solrerix.core.IAction;
import com.solrerix.core.IPredicate;
import com.solrerix.core.data.IRepository;
import com.solrerix.core.enumeration.Linq;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Subclasses supply GetColumns and may supply GetIndexes. T needs a public field for every current
 * column's Property, and a no-argument constructor that newInstance can call.
 */
public abstract class SQLRepository<T> extends SQLiteOpenHelper implements IRepository<T> {
    private Class<T> _type;
    protected String _tableName;
    /**
     * Filled in the constructor for current columns only. The read and write paths look it up with
     * the column objects that the cached GetCurrentColumns list holds.
     */
    private HashMap<SQLRepositoryColumn, Field> _fieldsForColumn = new HashMap<>();
    /**
     * Non-null only between BeginTransaction and EndTransaction or AbandonTransaction. While it is
     * set, both database getters return it and every close step is skipped.
     */
    protected SQLiteDatabase _openTransaction = null;
    /**
     * Column positions from the first bulk Add's InsertHelper, kept and reused for every later
     * bulk Add on this instance.
     */
    HashMap<SQLRepositoryColumn, Integer> _columnIndexes;
    public Class<T> getType(){ return _type;}
    public String get_tableName(){return _tableName;}

    /**
     * GetCurrentColumns calls the abstract GetColumns here, before the subclass constructor body
     * and field initializers have run, so GetColumns must not rely on subclass instance fields.
     * getField finds only public fields, so a column whose Property has no such field fails
     * construction with a wrapped NoSuchFieldException.
     */
    public SQLRepository(Context context, String name, String initialTableName, int version, Class<T> type) {
        super(context, name, null, version);
        _tableName = initialTableName;
        _type = type;
        try {
            for (SQLRepositoryColumn column : GetCurrentColumns()) {
                _fieldsForColumn.put(column, type.getField(column.Property));
            }
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    private ArrayList<SQLRepositoryColumn> _currentColumns;

    /**
     * Computed once and then reused. A column counts as current when VersionColumnWasRemoved is 0.
     * For example, a column removed at version 4 has the value 4 and is left out of queries,
     * inserts and table creation.
     */
    private ArrayList<SQLRepositoryColumn> GetCurrentColumns(){
        if (_currentColumns == null){
            _currentColumns = new ArrayList<>();
            for(SQLRepositoryColumn column : GetColumns()){
                if (column.VersionColumnWasRemoved == 0){
                    _currentColumns.add(column);
                }
            }
        }
        return _currentColumns;
    }

    /**
     * Returns the first current column flagged IsPrimaryKey. Update, Delete, the primary-key
     * lookups and PopulateValueForColumn all depend on it, and each of them fails with this
     * exception when no column has the flag.
     */
    protected SQLRepositoryColumn GetPrimaryKeyColumn(){
        for(SQLRepositoryColumn column : GetCurrentColumns()){
            if (column.IsPrimaryKey){
                return column;
            }
        }
        throw new RuntimeException("Primary Key Column Not Found");
    }

    /**
     * Overridden so that every repository method called inside a transaction reads through the
     * transaction's handle rather than opening a separate one.
     */
    @Override
    public synchronized SQLiteDatabase getReadableDatabase(){
        if (_openTransaction == null){
            return super.getReadableDatabase();
        }
        else{
            return _openTransaction;
        }
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        if (_openTransaction == null){
            return super.getWritableDatabase();
        }
        else{
            return _openTransaction;
        }
    }

    /**
     * A nested call finds _openTransaction already set and just runs the action, so the inner work
     * joins the outer transaction and only the outermost call commits. A RuntimeException rolls
     * back and is rethrown unchanged; any other Throwable, including an Error, rolls back and is
     * wrapped. Because the method is synchronized, other threads calling synchronized methods of
     * this repository wait until the action finishes.
     */
    public synchronized void RunAsTransaction(IAction action){
        if (_openTransaction == null){
            BeginTransaction();
            try{
                action.Do();
                EndTransaction();
            }catch(RuntimeException e){
                AbandonTransaction();
                throw e;
            }catch (Throwable e){
                AbandonTransaction();
                throw new RuntimeException(e);
            }
        }
        else{
            action.Do();
        }
    }

    private synchronized void BeginTransaction(){
        if (_openTransaction != null){
            throw new RuntimeException("Transaction already in progress");
        }
        // This runs while _openTransaction is still null, so the getter returns the helper's own
        // writable database, which is then stored before the transaction begins.
        _openTransaction = getWritableDatabase();
        _openTransaction.beginTransaction();
    }

    private synchronized void EndTransaction(){
        if (_openTransaction == null){
            throw new RuntimeException("Transaction not in progress");
        }
        // Marking the transaction successful before ending it commits the work. AbandonTransaction
        // skips this step, so its endTransaction rolls the work back.
        _openTransaction.setTransactionSuccessful();
        _openTransaction.endTransaction();
        _openTransaction = null;
    }

    private synchronized void AbandonTransaction(){
        if (_openTransaction == null){
            throw new RuntimeException("Transaction not in progress");
        }
        _openTransaction.endTransaction();
        // Clearing the field returns later calls to opening and closing a handle each time.
        _openTransaction = null;
    }

    @Override
    public synchronized int GetCount() {
        return GetCount("select count(*) from " + _tableName);
    }

    protected synchronized int GetCount(String sql) {
        return GetCount(sql, getReadableDatabase());
    }

    /**
     * Reads the first column of the first row as an int. For example, "select count(*) from Items"
     * yields a single row. If the query returns no row, getInt throws and the error surfaces
     * wrapped in a RuntimeException.
     */
    protected synchronized int GetCount(String sql, SQLiteDatabase database) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, null);
            cursor.moveToFirst();
            return cursor.getInt(0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (cursor != null)
                cursor.close();
            if (_openTransaction == null){
                database.close();
            }
        }
    }

    @Override
    public synchronized ArrayList<T> GetAll() {
        return GetBySQL(null);
    }

    public synchronized ArrayList<T> GetAllExceptBlobs(){
        return GetBySQL(null, true);
    }

    protected synchronized T GetFirstBySQL(String sql) {
        return GetFirstBySQL(getReadableDatabase(), sql);
    }

    /**
     * The sql argument is a clause that follows the table name, such as "where Name = 'a' order by
     * Id", and gets " LIMIT 1" appended to it. With null sql no limit is added, the whole table is
     * read and the first object is returned. Returns null when there are no rows.
     */
    protected synchronized T GetFirstBySQL(SQLiteDatabase database, String sql) {
        T loop = null;
        if (sql != null) {
            sql += " LIMIT 1";
        }
        ArrayList<T> tmpList = GetBySQL(sql, false, database);
        if (tmpList.size() > 0) {
            loop = tmpList.get(0);
        }
        return loop;
    }

    protected synchronized ArrayList<T> GetBySQL(String sql) {
        return GetBySQL(sql, false);
    }

    protected synchronized ArrayList<T> GetBySQL(String sql, boolean excludeBlobs) {
        return GetBySQL(sql, excludeBlobs, getReadableDatabase());
    }

    /**
     * The clause is appended to the table name and passed as query's table argument. With columns
     * Id and Name, the clause "where Id > 3" on table Items therefore runs as a select of Id and
     * Name from "Items where Id > 3". The caller's clause must begin with a keyword such as where
     * or order by.
     */
    protected synchronized ArrayList<T> GetBySQL(String sql, boolean excludeBlobs, SQLiteDatabase database) {
        ArrayList<T> target;
        Cursor cursor = null;
        try {
            ArrayList<SQLRepositoryColumn> columns = GetCurrentColumns();
            // When blobs are excluded, the blob fields of each returned object keep whatever value
            // T's constructor gives them.
            if (excludeBlobs){
                columns = Linq.Where(columns, new IPredicate<SQLRepositoryColumn>() {
                    @Override
                    public boolean Evaluate(SQLRepositoryColumn item) {
                        return (item.Type != SQLRepositoryColumnDataType.Blob);
                    }
                });
            }
            String[] columnNames = new String[columns.size()];
            for (int i = 0; i < columns.size(); i++) {
                columnNames[i] = columns.get(i).Name;
            }
            // Both null and empty clauses read the bare table.
            if (sql != null && !TextUtils.isEmpty(sql)) {
                sql = _tableName + " " + sql;
            }
            else{
                sql = _tableName;
            }
            cursor = database.query(sql, columnNames, null, null, null, null, null);
            target = new ArrayList<>();
            // The do-while needs the cursor already on its first row. The count check stops it
            // from reading from an empty cursor.
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                do {
                    T newObj = _type.newInstance();
                    for(SQLRepositoryColumn column : columns){

                        Field field = _fieldsForColumn.get(column);
                        int index = cursor.getColumnIndex(column.Name);
                        switch (column.Type) {
                            case IntegerPrimaryKey:
                            case Integer:
                                // Reflection unboxes the Integer, so the target field may be
                                // declared as either int or Integer.
                                field.set(newObj, cursor.getInt(index));
                                break;
                            case String:
                                field.set(newObj, cursor.getString(index));
                                break;
                            case Date:
                                long timestamp = cursor.getLong(index);
                                // PopulateValueForColumn stores a null Date as 0, so 0 reads back
                                // as null. A Date at exactly epoch millisecond 0 therefore also
                                // reads back as null.
                                if (timestamp == 0){
                                    field.set(newObj, null);
                                    break;
                                }
                                field.set(newObj, new Date(timestamp));
                                break;
                            case Boolean:
                                // Booleans are stored as integers, and any nonzero value reads as
                                // true.
                                field.set(newObj, cursor.getInt(index) != 0);
                                break;
                            case Blob:
                                field.set(newObj, cursor.getBlob(index));
                                break;
                            case Double:
                                field.set(newObj, cursor.getDouble(index));
                                break;
                            default:
                                throw new RuntimeException("Unexpected column type.");
                        }
                    }
                    target.add(newObj);
                }while(cursor.moveToNext());
            }
            return target;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (cursor != null)
                cursor.close();
            // Inside a transaction the shared handle must stay open for the remaining work.
            if (_openTransaction == null){
                database.close();
            }
        }
    }

    /**
     * Turns each id into text with toString, joins the results into the in-list and delegates to
     * GetBySQL. All current columns are read, including blobs.
     */
    public ArrayList<T> GetByPrimaryKeys(Iterable<Integer> ids){
        String idList = Linq.Join(ids, source -> source.toString());
        return GetBySQL("where "+ GetPrimaryKeyColumn().Name+"  in (" + idList +")");
    }

    /**
     * Repeats the row-to-field mapping of GetBySQL for a single row chosen with primaryKeyName =
     * id.
     */
    public synchronized T GetByPrimaryKey(int id) {
        Cursor cursor = null;
        SQLiteDatabase database = getReadableDatabase();
        try {
            ArrayList<SQLRepositoryColumn> columns = GetCurrentColumns();
            String[] columnNames = new String[columns.size()];
            for(int i = 0; i < columns.size(); i++){
                columnNames[i] = columns.get(i).Name;
            }
            SQLRepositoryColumn primaryKeyColumn = GetPrimaryKeyColumn();
            String where = primaryKeyColumn.Name + " = " + id;
            cursor = database.query(_tableName, columnNames, where, null, null, null, null);
            // When no row matches, moveToFirst fails and the first cursor getter throws
            // CursorIndexOutOfBoundsException, which is caught below and turned into a null
            // result.
            cursor.moveToFirst();
            T newObj = _type.newInstance();
            for(SQLRepositoryColumn column : columns){
                Field field = _fieldsForColumn.get(column);
                int index = cursor.getColumnIndex(column.Name);
                switch (column.Type) {
                    case IntegerPrimaryKey:
                    case Integer:
                        field.set(newObj, cursor.getInt(index));
                        break;
                    case String:
                        field.set(newObj, cursor.getString(index));
                        break;
                    case Date:
                        long timestamp = cursor.getLong(index);
                        if (timestamp == 0){
                            field.set(newObj, null);
                            break;
                        }
                        field.set(newObj, new Date(timestamp));
                        break;
                    case Boolean:
                        field.set(newObj, cursor.getInt(index) != 0);
                        break;
                    case Blob:
                        field.set(newObj, cursor.getBlob(index));
                        break;
                    case Double:
                        field.set(newObj, cursor.getDouble(index));
                        break;
                    default:
                        throw new RuntimeException("Unexpected column type.");
                }
            }
            return newObj;
        } catch (CursorIndexOutOfBoundsException e){
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (cursor != null)
                cursor.close();
            if (_openTransaction == null){
                database.close();
            }
        }
    }

    @Override
    public synchronized int Add(T item) {
        if (hasDataLife()){
            EnsureHasDataLifeID(item);
        }
        if (hasDataOwner()){
            EnsureHasDataOwnerID(item);
        }
        SQLiteDatabase database = getWritableDatabase();
        long identity;
        try {
            ContentValues contentValues = PopulateValueForColumn(item);
            identity = database.insert(_tableName, null, contentValues);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (_openTransaction == null){
                database.close();
            }
        }
        return (int) identity;
    }

    /**
     * The positions are computed against the current columns only once. Later InsertHelper
     * instances for the same table reuse them.
     */
    private HashMap<SQLRepositoryColumn, Integer> getColumnIndexes(DatabaseUtils.InsertHelper insertHelper){
        if (_columnIndexes == null) {
            _columnIndexes = new HashMap<>();
            for (SQLRepositoryColumn column : GetCurrentColumns()) {
                _columnIndexes.put(column, insertHelper.getColumnIndex(column.Name));
            }
        }
        return _columnIndexes;
    }

    /**
     * Every item is validated before the first insert, and the data-life and data-owner passes
     * each iterate items again, so items must support being iterated more than once. A null value
     * skips its column, leaving it unbound for that row, and the primary key is never bound, so
     * SQLite assigns it. A null Date left this way reads back as 0 and then as null, the same as
     * in the single-item Add.
     */
    public synchronized void Add(Iterable<T> items) {
        if (hasDataLife()) {
            EnsureHasDataLifeID(items);
        }
        if (hasDataOwner()) {
            EnsureHasDataOwnerID(items);
        }
        SQLiteDatabase writableDatabase = getWritableDatabase();
        DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(writableDatabase, _tableName);
        try {
            HashMap<SQLRepositoryColumn, Integer> columnIndexes = getColumnIndexes(insertHelper);
            ArrayList<SQLRepositoryColumn> columns = GetCurrentColumns();
            for (T item : items) {
                insertHelper.prepareForInsert();
                for (SQLRepositoryColumn column : columns) {
                    Field field = _fieldsForColumn.get(column);
                    Object value = field.get(item);
                    if (value == null) continue;
                    int index = columnIndexes.get(column);
                    switch (column.Type) {
                        case IntegerPrimaryKey:
                            break;
                        case Integer:
                            insertHelper.bind(index, (Integer) value);
                            break;
                        case String:
                            insertHelper.bind(index, (String) value);
                            break;
                        case Date:
                            insertHelper.bind(index, ((Date) value).getTime());
                            break;
                        case Boolean:
                            insertHelper.bind(index, (Boolean) value ? 1 : 0);
                            break;
                        case Blob:
                            insertHelper.bind(index, (byte[]) value);
                            break;
                        case Double:
                            insertHelper.bind(index, (double) value);
                            break;
                        default:
                            throw new RuntimeException("Unrecognized column type.");
                    }
                }
                // Runs one insert with the values bound for the current item.
                insertHelper.execute();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            insertHelper.close();
        }
    }

    @Override
    public synchronized void Update(T item) {
        if (hasDataLife()) {
            EnsureHasDataLifeID(item);
        }
        if (hasDataOwner()) {
            EnsureHasDataOwnerID(item);
        }

        SQLiteDatabase database = getWritableDatabase();
        try {
            SQLRepositoryColumn primaryKeyColumn = GetPrimaryKeyColumn();
            Field field = _fieldsForColumn.get(primaryKeyColumn);
            // The cast works for both int and Integer fields, because reflection returns a
            // primitive int boxed.
            Integer key = (Integer) field.get(item);
            if (key == null || key.equals(0)) {
                throw new RuntimeException("Illegal attempt to update record with no primary key.");
            }
            String where = primaryKeyColumn.Name + " = " + key;

            database.update(_tableName, PopulateValueForColumn(item), where, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (_openTransaction == null) {
                if (database != null) {
                    database.close();
                }
            }
        }
    }

    @Override
    public synchronized void Delete(T item) {
        SQLiteDatabase database = getWritableDatabase();
        SQLRepositoryColumn primaryKeyColumn = GetPrimaryKeyColumn();
        Field field = _fieldsForColumn.get(primaryKeyColumn);
        Integer key;
        try{
            key = (Integer) field.get(item);
        }
        catch(Exception e){
            throw new RuntimeException(e);
        }
        if (key == null || key.equals(0)) {
            throw new RuntimeException("Illegal attempt to delete record with no primary key.");
        }
        String where = primaryKeyColumn.Name + " = " + key;
        database.delete(_tableName, where, null);
        if (_openTransaction == null){
            database.close();
        }
    }

    public synchronized void DeleteBySQL(String sql) {
        SQLiteDatabase database = getWritableDatabase();
        DeleteBySQL(sql, database);
    }

    /**
     * Unlike GetBySQL, sql here is a bare condition without the where keyword, for example "Id =
     * 7" from DeleteByAutoNumber(7). A null condition deletes every row in the table.
     */
    public synchronized void DeleteBySQL(String sql, SQLiteDatabase database) {
        database.delete(_tableName, sql, null);
        if (_openTransaction == null){
            database.close();
        }
    }

    public synchronized void DeleteByAutoNumber(int id) {
        DeleteBySQL(GetPrimaryKeyColumn().Name + " = " + id);
    }

    /**
     * Removes every row with a single delete statement and leaves the table and its indexes in
     * place.
     */
    public synchronized void Clear(boolean compact) {
        SQLiteDatabase database = getWritableDatabase();
        database.execSQL("delete from "+ _tableName);
        if (_openTransaction == null){
            database.close();
        }
    }

    public boolean isSecureDeleteEnabled(){
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery("PRAGMA secure_delete", null);
        cursor.moveToFirst();
        int resultInt = cursor.getInt(0);
        cursor.close();
        if (_openTransaction == null){
            database.close();
        }
        return resultInt > 0;
    }

    public void disableSecureDelete(SQLiteDatabase database){
        DatabaseUtils.longForQuery(database, "PRAGMA secure_delete = false", null);
    }

    public void enableSecureDelete(SQLiteDatabase database){
        DatabaseUtils.longForQuery(database, "PRAGMA secure_delete = true", null);
    }

    @Override
    public ArrayList<T> GetAllFor(IPredicate<T> predicate) {
        ArrayList<T> allItems = GetAll();
        ArrayList<T> matches = new ArrayList<>();
        for(T item : allItems){
            if (predicate.Evaluate(item)){
                matches.add(item);
            }
        }
        return matches;
    }

    @Override
    public T GetFirstFor(IPredicate<T> predicate) {
        ArrayList<T> allItems = GetAll();
        for(T item : allItems){
            if (predicate.Evaluate(item)){
                return  item;
            }
        }
        return null;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        String tableCreateString = "create table " + _tableName + "(";
        ArrayList<SQLRepositoryColumn> columns = GetCurrentColumns();
        for (int i = 0; i < columns.size(); i++){
            SQLRepositoryColumn column = columns.get(i);
            tableCreateString += column.Name + " ";
            tableCreateString += GetSQLiteTypeFrom(column.Type);
            if (i != columns.size() - 1){
                tableCreateString += ", ";
            }
        }
        tableCreateString += ")";
        database.execSQL(tableCreateString);

        for(SQLIndex index : GetCurrentIndex()){
            database.execSQL("Create Index " + index.IndexName + " on " + _tableName + " (" + index.ColumnList + ")");
        }
    }

    /**
     * GetIndexes may return null, which yields an empty list. Unlike the column list, this list is
     * rebuilt on every call.
     */
    private ArrayList<SQLIndex> GetCurrentIndex(){
        ArrayList<SQLIndex> indexes = new ArrayList<>();
        ArrayList<SQLIndex> currentIndexes = GetIndexes();
        if (currentIndexes != null) {
            for (SQLIndex index : currentIndexes) {
                if (index.VersionIndexWasRemoved == 0) {
                    indexes.add(index);
                }
            }
        }
        return indexes;
    }

    //can be overridden to do more sophisticated operations
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Applies each version step in order. For an upgrade from 2 to 6, a column added at
        // version 3 and never removed is added at step 3. An index added at 3 and removed at 5 is
        // not created at step 3, because its removed version is nonzero, and at step 5 "IF EXISTS"
        // lets the drop pass even though the index was never made.
        ArrayList<SQLRepositoryColumn> columns = GetColumns();
        ArrayList<SQLIndex> indexes = GetIndexes();
        for (int version = (oldVersion + 1); version <= newVersion; version++) {
            for (SQLRepositoryColumn column : columns) {
                if (column.VersionColumnWasAdded == version && column.VersionColumnWasRemoved == 0)
                    database.execSQL("ALTER TABLE " + _tableName + " ADD " + column.Name + " " + GetSQLiteTypeFrom(column.Type));
            }

            if (indexes != null) {
                for (SQLIndex index : indexes) {
                    if (index.VersionIndexWasAdded == version && index.VersionIndexWasRemoved == 0) {
                        database.execSQL("Create Index " + index.IndexName + " on " + _tableName + " (" + index.ColumnList + ")");
                    }
                    if (index.VersionIndexWasRemoved == version) {
                        database.execSQL("Drop Index IF EXISTS " + index.IndexName);
                    }
                }
            }
        }
    }

    /**
     * Booleans become 0 or 1 and Dates become epoch milliseconds, both in integer columns, which
     * matches how the read paths decode them.
     */
    private String GetSQLiteTypeFrom(SQLRepositoryColumnDataType type){
        switch(type){
            case IntegerPrimaryKey:
                return "integer primary key autoincrement";
            case Integer:
            case Boolean:
            case Date:
                return "integer";
            case Double:
                return "real";
            case String:
                return "TEXT";
            case Blob:
                return "BLOB";
            default:
                throw new RuntimeException("Unexpected column type.");
        }
    }

    /**
     * The primary-key column is skipped by reference, so an insert lets SQLite assign the key and
     * an update never rewrites it. The IntegerPrimaryKey case is reached only by a second column
     * of that type that is not the primary key. The checked reflection exceptions are wrapped by
     * the callers.
     */
    private ContentValues PopulateValueForColumn(T item) throws NoSuchFieldException, IllegalAccessException {
        ContentValues values = new ContentValues();
        SQLRepositoryColumn primaryKeyColumn = GetPrimaryKeyColumn();
        for (SQLRepositoryColumn column : GetCurrentColumns())
        {
            if (column == primaryKeyColumn)
                continue;

            Field field = _fieldsForColumn.get(column);
            Object value = field.get(item);
            switch (column.Type) {
                case IntegerPrimaryKey:
                    throw new RuntimeException("Illegal attempt to update primary key.");
                case Integer:
                    values.put(column.Name, (Integer)value);
                    break;
                case String:
                    values.put(column.Name, (String) value);
                    break;
                case Date:
                    long time = 0;
                    if (value != null) {
                        time = ((Date) value).getTime();
                    }
                    values.put(column.Name, time);
                    break;
                case Boolean:
                    values.put(column.Name, ((Boolean)value) ? 1 : 0);
                    break;
                case Blob:
                    values.put(column.Name, (byte[]) value);
                    break;
                case Double:
                    values.put(column.Name, (Double) value);
                    break;
                default:
                    throw new RuntimeException("Unrecognized column type.");
            }
        }
        return values;
    }

    /**
     * Called from the constructor, through GetCurrentColumns, before the subclass's fields are
     * initialized, and called again on every onUpgrade.
     */
    public abstract ArrayList<SQLRepositoryColumn> GetColumns();

    /**
     * Defaults to null, meaning no indexes. Every caller treats null as an empty list.
     */
    protected ArrayList<SQLIndex> GetIndexes(){
        return null;
    }

    /**
     * Null means the columns have not been checked yet. Once checked, the answer is kept for this
     * instance.
     */
    private Boolean hasDataLife = null;

    /**
     * The column name is matched case-insensitively. getDataLifeField, however, looks up a public
     * field named exactly DataLifeID.
     */
    private boolean hasDataLife(){
        if (hasDataLife == null){
            hasDataLife = Linq.Contains(GetCurrentColumns(), new IPredicate<SQLRepositoryColumn>() {
                @Override
                public boolean Evaluate(SQLRepositoryColumn item) {
                    return item.Name.equalsIgnoreCase("DataLifeID");
                }
            });
        }

        return hasDataLife;
    }

    private Boolean hasDataOwner = null;

    private boolean hasDataOwner(){
        if (hasDataOwner == null){
            hasDataOwner = Linq.Contains(GetCurrentColumns(), new IPredicate<SQLRepositoryColumn>() {
                @Override
                public boolean Evaluate(SQLRepositoryColumn item) {
                    return item.Name.equalsIgnoreCase("DataOwnerID");
                }
            });
        }

        return hasDataOwner;
    }

    @Deprecated
    public void MarkAsBelongingTo(int dataOwnerID){
        if (!hasDataOwner()){
            throw new RuntimeException("DataOwnerID doesn't exist for table: '" + _tableName + "'");
        }
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("DataOwnerID", dataOwnerID);
        database.update(_tableName, values, null ,null);
        if (_openTransaction == null){
            database.close();
        }
    }

    @Deprecated
    public void MarkLifeTimeOfAll(int dataLifeID){
        if (!hasDataLife()){
            throw new RuntimeException("DataLifeID doesn't exist for table: '" + _tableName + "'");
        }
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("DataLifeID", dataLifeID);
        database.update(_tableName, values, null ,null);
        if (_openTransaction == null){
            database.close();
        }
    }

    private Field _dataLifeField;

    /**
     * The read value is cast to Integer and unboxed. A value of 0 is rejected, naming the item
     * through its toString, and the first bad item stops the check.
     */
    private void EnsureHasDataLifeID(Iterable<T> items){
        Field field = getDataLifeField();
        try {
            for(T item : items) {
                int value = (Integer)field.get(item);
                if (value == 0){
                    throw new RuntimeException("Expected DataLifeID on " + item.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Cached after the first lookup. If T has no public DataLifeID field, the NoSuchFieldException
     * is wrapped in a RuntimeException.
     */
    private Field getDataLifeField (){
        if (_dataLifeField == null) {
            try {
                _dataLifeField = _type.getField("DataLifeID");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        return _dataLifeField;
    }

    private void EnsureHasDataLifeID(T item){
        Field field = getDataLifeField();
        int value;
        try {
            value = (Integer)field.get(item);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        if (value == 0){
            throw new RuntimeException("Expected DataLifeID on " + item.toString());
        }
    }

    /**
     * Uses the bare-condition form that DeleteBySQL expects, while GetAllForDataLife below passes
     * a clause that starts with where, as GetBySQL requires.
     */
    public void DeleteAllForDataLife(int dataLifeID){
        if (!hasDataLife()){
            throw new RuntimeException("DataLifeID doesn't exist for table: '" + _tableName + "'");
        }
        DeleteBySQL("DataLifeID = " + dataLifeID);
    }

    public ArrayList<T> GetAllForDataLife(int dataLifeID){
        if (!hasDataLife()){
            throw new RuntimeException("DataLifeID doesn't exist for table: '" + _tableName + "'");
        }
        return GetBySQL("where DataLifeID = " + dataLifeID);
    }

    /**
     * Resolves the other repository's file inside this app's database directory, which requires
     * that database to exist already. Its tables can then be queried on mainDatabase as
     * attachName.table.
     */
    protected void AttachTo(SQLiteDatabase mainDatabase, SQLRepository attachedRepository, String attachName){
        File file = ContextApplication.getAppContext().getDatabasePath(attachedRepository.getDatabaseName());
        if (file == null || !file.exists()) {
            throw new RuntimeException("Cannot find database file: " + attachedRepository.getDatabaseName());
        }
        AttachTo(mainDatabase, file.toString(), attachName);
    }

    protected void AttachTo(SQLiteDatabase mainDatabase, String filePath, String attachName){
        // The path is placed between single quotes and attachName is placed unquoted after AS.
        String sql = "ATTACH DATABASE '" + filePath + "' AS " + attachName;
        mainDatabase.execSQL(sql);
    }
    private Field _dataOwnerField;

    /**
     * Has the same single pass and zero rule as the data-life check, applied to the DataOwnerID
     * field.
     */
    private void EnsureHasDataOwnerID(Iterable<T> items){
        Field field = getDataOwnerField();
        try {
            for(T item : items) {
                int value = (Integer)field.get(item);
                if (value == 0){
                    throw new RuntimeException("Expected DataOwnerID on " + item.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Cached after the first lookup, and it requires a public field named exactly DataOwnerID.
     */
    private Field getDataOwnerField (){
        if (_dataOwnerField == null) {
            try {
                _dataOwnerField = _type.getField("DataOwnerID");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        return _dataOwnerField;
    }

    private void EnsureHasDataOwnerID(T item){
        Field field = getDataOwnerField();
        int value;
        try {
            value = (Integer)field.get(item);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        if (value == 0){
            throw new RuntimeException("Expected DataOwnerID on " + item.toString());
        }
    }

    /**
     * Reads the field without synchronization, so another thread may see a value that changes
     * right after this call.
     */
    public boolean hasOpenTransaction() {
        return (_openTransaction != null);
    }

    /**
     * Loads and filters the whole table, then deletes the matches one by one through Delete.
     * Running it inside RunAsTransaction shares one handle and makes all the deletes commit or
     * roll back together.
     */
    public void DeleteBy(IPredicate<T> predicate) {
        ArrayList<T> rows= GetAllFor(predicate);
        for(T row : rows){
            Delete(row);
        }
    }
}
