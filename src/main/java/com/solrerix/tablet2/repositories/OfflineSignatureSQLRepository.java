/*
 * Stores signatures captured offline in a SQLite-backed table, with the schema declared through
 * GetColumns and GetIndexes and the storage and queries inherited from SQLRepository. Add stamps
 * each signature with the offline-session data life and the current user-and-client owner before
 * inserting it. Rows are grouped by ObjectKeyID: GetAllFor reads a group and
 * DeleteAllSignaturesFor removes it. The upload helpers count or list rows whose HasBeenUploaded
 * flag is 0. No read or delete here filters by owner.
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
import com.solrerix.tablet2.repositories.dataobjects.OfflineSignature;

import java.util.ArrayList;

@Singleton
public class OfflineSignatureSQLRepository extends SQLRepository<OfflineSignature> {

	private static final String DATABASE_NAME = "offlineSignatures.db";
	private static final int DATABASE_VERSION = 5;
	private static final String TABLE_NAME = "OfflineSignatures";
	/**
	 * Static cache of the column definitions, shared by all instances and built on the first
	 * GetColumns call.
	 */
	private static ArrayList<SQLRepositoryColumn> _columns;
	
	@Inject
	DataLifeRepository _lifeRepo;
	
	@Inject
	DataOwnerRepository _ownerRepo;

	
	@Inject
	public OfflineSignatureSQLRepository(Provider<Context> ctx) {
		// The provider is read once, and the resulting Context is handed to the base class
		// together with the file, table, version and row class.
		super(ctx.get(), DATABASE_NAME, TABLE_NAME, DATABASE_VERSION, OfflineSignature.class);
	}
	
	@Override
	public ArrayList<SQLRepositoryColumn> GetColumns() {

		if (_columns == null) {
			_columns = new ArrayList<SQLRepositoryColumn>();
			
			SQLRepositoryColumn col1 = new SQLRepositoryColumn();
			col1.IsPrimaryKey = true;
			col1.Name = "AutoNumber";
			col1.Property = "AutoNumber";
			col1.Type = SQLRepositoryColumnDataType.IntegerPrimaryKey; 
			col1.VersionColumnWasAdded = 1;
			_columns.add(col1);
			
			SQLRepositoryColumn col2 = new SQLRepositoryColumn();
			// ObjectKeyID is the key that GetAllFor and DeleteAllSignaturesFor group signatures
			// by.
			col2.Name = "ObjectKeyID";
			col2.Property = "ObjectKeyID";
			col2.Type = SQLRepositoryColumnDataType.Integer;
			col2.VersionColumnWasAdded = 1;
			_columns.add(col2);
			
			SQLRepositoryColumn col3 = new SQLRepositoryColumn();
			col3.Name = "DataOwnerID";
			col3.Property = "DataOwnerID";
			col3.Type = SQLRepositoryColumnDataType.Integer;
			col3.VersionColumnWasAdded = 1;
			_columns.add(col3);
			
			SQLRepositoryColumn col4 = new SQLRepositoryColumn();
			col4.Name = "DataLifeID";
			col4.Property = "DataLifeID";
			col4.Type = SQLRepositoryColumnDataType.Integer;
			col4.VersionColumnWasAdded = 1;
			_columns.add(col4);
			
			SQLRepositoryColumn col5 = new SQLRepositoryColumn();
			col5.Name = "PostURL";
			col5.Property = "PostURL";
			col5.Type = SQLRepositoryColumnDataType.String;
			col5.VersionColumnWasAdded = 1;
			_columns.add(col5);
			
			SQLRepositoryColumn col6 = new SQLRepositoryColumn();
			col6.Name = "HasBeenUploaded";
			col6.Property = "HasBeenUploaded";
			col6.Type = SQLRepositoryColumnDataType.Boolean;
			col6.VersionColumnWasAdded = 1;
			_columns.add(col6);
			
			SQLRepositoryColumn col7 = new SQLRepositoryColumn();
			col7.Name = "SignatureImage";
			col7.Property = "SignatureImage";
			col7.Type = SQLRepositoryColumnDataType.String;
			col7.VersionColumnWasAdded = 1;
			_columns.add(col7);
			
			SQLRepositoryColumn col8 = new SQLRepositoryColumn();
			col8.Name = "CollectionDateTime";
			col8.Property = "CollectionDateTime";
			col8.Type = SQLRepositoryColumnDataType.String;
			col8.VersionColumnWasAdded = 1;
			_columns.add(col8);
			
			SQLRepositoryColumn col9 = new SQLRepositoryColumn();
			col9.Name = "Name";
			col9.Property = "Name";
			col9.Type = SQLRepositoryColumnDataType.String;
			col9.VersionColumnWasAdded = 2;	// added in version 2
			_columns.add(col9);
			
			SQLRepositoryColumn col10 = new SQLRepositoryColumn();
			col10.Name = "CollectionDate";
			col10.Property = "CollectionDate";
			col10.Type = SQLRepositoryColumnDataType.String;
			col10.VersionColumnWasAdded = 3; // added in version 3
			_columns.add(col10);
			
			SQLRepositoryColumn col11 = new SQLRepositoryColumn();
			col11.Name = "CollectionTime";
			col11.Property = "CollectionTime";
			col11.Type = SQLRepositoryColumnDataType.String;
			col11.VersionColumnWasAdded = 3; // added in version 3
			_columns.add(col11);
			
			SQLRepositoryColumn col12 = new SQLRepositoryColumn();
			col12.Name = "Label";
			col12.Property = "Label";
			col12.Type = SQLRepositoryColumnDataType.String;
			col12.VersionColumnWasAdded = 4; // added in version 4			
			_columns.add(col12);
		}
		return _columns;
	}
	
	@Override
	protected ArrayList<SQLIndex> GetIndexes() {
		// A new list is built on each call, with one index on DataLifeID tagged version 1 and none
		// on ObjectKeyID.
		ArrayList<SQLIndex> indexes = new ArrayList<SQLIndex>();
		SQLIndex index1 = new SQLIndex();
		index1.VersionIndexWasAdded = 1;
		index1.IndexName = "IndexDataLife";
		index1.ColumnList = "DataLifeID";
		indexes.add(index1);
		return indexes;
	}
	
	public int GetCountOfSignaturesReadyForUpload() {
		// A full SELECT statement naming the table is passed here, while GetBySQL takes only a
		// where clause.
		return GetCount("select count(*) from " + TABLE_NAME + " where HasBeenUploaded = 0");
	}
	
	public ArrayList<OfflineSignature> GetAllFor(int objectKeyID) {
		// The int is concatenated directly into the clause, so no quoting is needed, and the
		// result covers all owners.
		return GetBySQL("where ObjectKeyID = " + objectKeyID);
	}
	
	public ArrayList<OfflineSignature> GetAllSignaturesReadyForUpload() {
		return GetBySQL("where HasBeenUploaded = 0");
	}
	
	/**
	 * The life and owner ids are fetched at insert time and overwrite whatever the caller put on
	 * obj before the base insert runs.
	 */
	@Override
	public int Add(OfflineSignature obj) {
		// Associate a data life and owner
		obj.DataLifeID = _lifeRepo.GetLifeForOfflineSession().ID;
		obj.DataOwnerID = _ownerRepo.GetCurrentUserAndClientAsOwner().ID;
		return super.Add(obj);
	}
	
	public void DeleteAllSignaturesFor(int objectKeyID) {
		// DeleteBySQL is given the condition without the word "where", unlike GetBySQL, so keep
		// these forms apart when editing either call.
		DeleteBySQL("ObjectKeyID = " + objectKeyID);
	}
}
