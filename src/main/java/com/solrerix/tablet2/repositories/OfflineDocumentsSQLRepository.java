/*
 * Keeps records of documents held on the device in one SQLite table, through the generic
 * SQLRepository base, and looks them up by object key, by upload state and by name. GetColumns and
 * GetIndexes describe the schema to the base class, and the column list is built once and held in
 * a static field shared by every instance. The name checks count only rows whose DataOwnerID is
 * one of the two owner IDs read from the injected DataOwnerRepository. They can therefore run only
 * after field injection has filled _ownerRepo.
 */
package com.solrerix.tablet2.repositories;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.solrerix.android.core.data.SQLIndex;
import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.android.core.data.SQLRepositoryColumn;
import com.solrerix.android.core.data.SQLRepositoryColumnDataType;
import com.solrerix.tablet2.repositories.dataobjects.OfflineDocument;

import java.util.ArrayList;

@Singleton
public class OfflineDocumentsSQLRepository extends SQLRepository<OfflineDocument> {

    private static final String DATABASE_NAME = "OfflineDocuments.db";
    private static final int DATABASE_VERSION = 5;
    private static final String TABLE_NAME = "OfflineDocuments";

    @Inject
    public OfflineDocumentsSQLRepository(Provider<Context> contextProvider) {
        super(contextProvider.get(), DATABASE_NAME, TABLE_NAME, DATABASE_VERSION, OfflineDocument.class);
    }

    /**
     * Built on the first GetColumns call and reused after that; because it is static, every
     * instance shares it and it is not rebuilt while the class stays loaded.
     */
    private static ArrayList<SQLRepositoryColumn> _columns;

    @Override
    public ArrayList<SQLRepositoryColumn> GetColumns() {

        if (_columns == null) {
            _columns = new ArrayList<>();

            SQLRepositoryColumn column = new SQLRepositoryColumn();
            column.IsPrimaryKey = true;
            column.Name = "AutoNumber";
            column.Property = "AutoNumber";
            column.Type = SQLRepositoryColumnDataType.IntegerPrimaryKey;
            column.VersionColumnWasAdded = 1;
            _columns.add(column);

            column = new SQLRepositoryColumn();
            column.Name = "ObjectKeyID";
            column.Property = "ObjectKeyID";
            column.Type = SQLRepositoryColumnDataType.Integer;
            column.VersionColumnWasAdded = 1;
            _columns.add(column);

            column = new SQLRepositoryColumn();
            column.Name = "Path";
            column.Property = "Path";
            column.Type = SQLRepositoryColumnDataType.String;
            column.VersionColumnWasAdded = 1;
            _columns.add(column);

            column = new SQLRepositoryColumn();
            column.Name = "Name";
            column.Property = "Name";
            column.Type = SQLRepositoryColumnDataType.String;
            column.VersionColumnWasAdded = 1;
            _columns.add(column);

            column = new SQLRepositoryColumn();
            column.Name = "URL";
            column.Property = "URL";
            column.Type = SQLRepositoryColumnDataType.String;
            column.VersionColumnWasAdded = 1;
            _columns.add(column);

            column = new SQLRepositoryColumn();
            column.Name = "HasBeenUploaded";
            column.Property = "HasBeenUploaded";
            column.Type = SQLRepositoryColumnDataType.Boolean;
            // VersionColumnWasAdded tags each column with a schema version; the highest used here
            // is 4, which is below DATABASE_VERSION of 5.
            column.VersionColumnWasAdded = 2;
            _columns.add(column);

            column = new SQLRepositoryColumn();
            column.Name = "DataOwnerID";
            column.Property = "DataOwnerID";
            column.Type = SQLRepositoryColumnDataType.Integer;
            column.VersionColumnWasAdded = 3;
            _columns.add(column);

            column = new SQLRepositoryColumn();
            column.Name = "DataLifeID";
            column.Property = "DataLifeID";
            column.Type = SQLRepositoryColumnDataType.Integer;
            column.VersionColumnWasAdded = 4;
            _columns.add(column);
        }

        return _columns;
    }

    @Override
    protected ArrayList<SQLIndex> GetIndexes() {
        ArrayList<SQLIndex> ret = new ArrayList<>();

        SQLIndex index = new SQLIndex();
        // Version 5 adds only this index on DataLifeID, matching DATABASE_VERSION; no column
        // carries version 5.
        index.VersionIndexWasAdded = 5;
        index.IndexName = "IndexDataLife";
        index.ColumnList = "DataLifeID";
        ret.add(index);


        return ret;
    }

    /**
     * True when the count is at least one, so a key with no rows gives 0 and therefore false.
     */
    public boolean HasDocumentsFor(int objectKeyID) {
        return GetCountOfDocumentsFor(objectKeyID) > 0;
    }

    public int GetCountOfDocumentsFor(int objectKeyID) {
        return GetCount("select count(*) from OfflineDocuments where ObjectKeyID = " + objectKeyID);
    }

    /**
     * Field-injected, so it is still null inside the constructor and is filled in afterwards; both
     * name checks below read it.
     */
    @Inject
    DataOwnerRepository _ownerRepo;

    public ArrayList<OfflineDocument> GetAllFor(int objectKeyID) {
        return GetBySQL("where ObjectKeyID = " + objectKeyID);
    }


    /**
     * Matches rows whose HasBeenUploaded value is stored as 0; GetCountOfDocumentsReadyForUpload
     * counts the same set without loading the rows.
     */
    public ArrayList<OfflineDocument> GetAllDocumentsReadyForUpload() {
        return GetBySQL("where HasBeenUploaded = 0");
    }

    public int GetCountOfDocumentsReadyForUpload() {
        return GetCount("select count(*) from OfflineDocuments where HasBeenUploaded = 0");
    }

    /**
     * Takes only the bare condition, without the where keyword that the GetBySQL arguments carry.
     */
    public void DeleteAllDocumentsFor(int objectKeyID) {
        DeleteBySQL("ObjectKeyID = " + objectKeyID);
    }

    /**
     * An AutoNumber of 0 is treated as having no stored row to exclude, so every matching row
     * counts; otherwise the document's own row is left out. Example: a document with AutoNumber 7
     * named Report is not flagged by its own row 7, only by another row with the same name and
     * key.
     */
    public boolean HasDuplicateNameWith(OfflineDocument doc) {
        if (doc.AutoNumber == 0) {
            return HasDuplicateNameWith(doc.ObjectKeyID, doc.Name);
        } else {
            return HasDuplicateNameWith(doc.ObjectKeyID, doc.Name, doc.AutoNumber);
        }
    }


    /**
     * String.valueOf turns a null name into the text null, so a null name is searched as that
     * word. Example: O'Brien becomes O''Brien inside the literal.
     */
    public boolean HasDuplicateNameWith(int objectKeyID, String name) {
        // Quotes are doubled so the name is taken literally inside the SQL string literal
        String safeName = String.valueOf(name).replace("'", "''");
        int count = GetCount("select count(*) from OfflineDocuments where Name = '" + safeName + "' AND ObjectKeyID = " + objectKeyID + " and (DataOwnerID = " + _ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")");
        return count > 0;
    }


    /**
     * Same count as the two-argument form plus AutoNumber <> autoNumberToNotHit, so the row being
     * edited never counts against itself.
     */
    public boolean HasDuplicateNameWith(int objectKeyID, String name, int autoNumberToNotHit) {
        // Quotes are doubled so the name is taken literally inside the SQL string literal
        String safeName = String.valueOf(name).replace("'", "''");
        int count = GetCount("select count(*) from OfflineDocuments where Name = '" + safeName + "' AND ObjectKeyID = " + objectKeyID + " AND AutoNumber <> " + autoNumberToNotHit + " and (DataOwnerID = " + _ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")");
        return count > 0;
    }

}
