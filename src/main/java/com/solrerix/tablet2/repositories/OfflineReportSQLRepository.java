/*
 * Stores ReportRun records for offline use in a SQLite-backed table, whose schema is declared
 * through GetColumns and GetIndexes and whose storage and queries come from SQLRepository. Add
 * stamps each report with the offline-session data life and the current user-and-client owner
 * before inserting it. GetCountOfReportsReadyForUpload and GetAllReportsReadyForUpload select rows
 * whose HasBeenUploaded flag is 0, and they are not filtered by owner. The columns are tagged with
 * the versions 1 to 3, and 3 matches DATABASE_VERSION.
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
import com.solrerix.rest.core.ReportRun;

import java.util.ArrayList;

/**
 * One shared instance per injector, so the static column cache and the database handle from the
 * base class serve every caller.
 */
@Singleton
public class OfflineReportSQLRepository extends SQLRepository<ReportRun> {

	private static final String DATABASE_NAME = "offlineReports.db";
	private static final int DATABASE_VERSION = 3;
	private static final String TABLE_NAME = "OfflineReports";
	/**
	 * Static cache of the column definitions, filled on the first GetColumns call and returned
	 * unchanged afterwards.
	 */
	private static ArrayList<SQLRepositoryColumn> _columns;
	
	@Inject
	DataLifeRepository _lifeRepo;
	
	@Inject
	DataOwnerRepository _ownerRepo;

	
	@Inject
	public OfflineReportSQLRepository(Provider<Context> ctx) {
		// The Context is taken from the provider once, at construction, and handed to the base
		// class together with the file name, table name, version and row class.
		super(ctx.get(), DATABASE_NAME, TABLE_NAME, DATABASE_VERSION, ReportRun.class);
	}
	
	@Override
	public ArrayList<SQLRepositoryColumn> GetColumns() {

		if (_columns == null) {
			_columns = new ArrayList<SQLRepositoryColumn>();
			
			SQLRepositoryColumn col1 = new SQLRepositoryColumn();
			col1.IsPrimaryKey = true;
			// AutoNumber is the integer primary key, so rows are identified by this number rather
			// than by ReportId.
			col1.Name = "AutoNumber";
			col1.Property = "AutoNumber";
			col1.Type = SQLRepositoryColumnDataType.IntegerPrimaryKey; 
			col1.VersionColumnWasAdded = 1;
			_columns.add(col1);
			
			SQLRepositoryColumn col2 = new SQLRepositoryColumn();
			col2.Name = "PostURL";
			col2.Property = "PostURL";
			col2.Type = SQLRepositoryColumnDataType.String;
			col2.VersionColumnWasAdded = 1;
			_columns.add(col2);
			
			SQLRepositoryColumn col3 = new SQLRepositoryColumn();
			col3.Name = "ReportId";
			col3.Property = "ReportId";
			col3.Type = SQLRepositoryColumnDataType.String;
			col3.VersionColumnWasAdded = 1;
			_columns.add(col3);
			
			SQLRepositoryColumn col4 = new SQLRepositoryColumn();
			col4.Name = "SelectedIDs";
			col4.Property = "SelectedIDs";
			col4.Type = SQLRepositoryColumnDataType.String;
			col4.VersionColumnWasAdded = 1;
			_columns.add(col4);
			
			SQLRepositoryColumn col5 = new SQLRepositoryColumn();
			col5.Name = "HasBeenUploaded";
			col5.Property = "HasBeenUploaded";
			col5.Type = SQLRepositoryColumnDataType.Boolean;
			col5.VersionColumnWasAdded = 1;
			_columns.add(col5);
			
			SQLRepositoryColumn col6 = new SQLRepositoryColumn();
			col6.Name = "DataOwnerID";
			col6.Property = "DataOwnerID";
			col6.Type = SQLRepositoryColumnDataType.Integer;
			col6.VersionColumnWasAdded = 1;
			_columns.add(col6);
			
			SQLRepositoryColumn col7 = new SQLRepositoryColumn();
			col7.Name = "DataLifeID";
			col7.Property = "DataLifeID";
			col7.Type = SQLRepositoryColumnDataType.Integer;
			col7.VersionColumnWasAdded = 1;
			_columns.add(col7);
			
			SQLRepositoryColumn col8 = new SQLRepositoryColumn();
			col8.Name = "Sort";
			col8.Property = "Sort";
			col8.Type = SQLRepositoryColumnDataType.String;
			col8.VersionColumnWasAdded = 1;
			_columns.add(col8);
			
			SQLRepositoryColumn col9 = new SQLRepositoryColumn();
			col9.Name = "EmailList";
			col9.Property = "EmailList";
			col9.Type = SQLRepositoryColumnDataType.String;
			col9.VersionColumnWasAdded = 1;
			_columns.add(col9);
			
			SQLRepositoryColumn col10 = new SQLRepositoryColumn();
			col10.Name = "SubjectLine";
			col10.Property = "SubjectLine";
			col10.Type = SQLRepositoryColumnDataType.String;
			col10.VersionColumnWasAdded = 1;
			_columns.add(col10);
			
			SQLRepositoryColumn col11 = new SQLRepositoryColumn();
			col11.Name = "IsMobile";
			col11.Property = "IsMobile";
			col11.Type = SQLRepositoryColumnDataType.String;
			col11.VersionColumnWasAdded = 1;
			_columns.add(col11);
			
			SQLRepositoryColumn col12 = new SQLRepositoryColumn();
			col12.Name = "NewOfflineIDs";
			col12.Property = "NewOfflineIDs";
			col12.Type = SQLRepositoryColumnDataType.String;
			// NewOfflineIDs is tagged version 2 and ReportName below is tagged version 3; every
			// other column is tagged 1.
			col12.VersionColumnWasAdded = 2;
			_columns.add(col12);
			
			SQLRepositoryColumn col13 = new SQLRepositoryColumn();
			col13.Name = "ReportName";
			col13.Property = "ReportName";
			col13.Type = SQLRepositoryColumnDataType.String;
			col13.VersionColumnWasAdded = 3;
			_columns.add(col13);
						
		}
		return _columns;
	}
	
	public int GetCountOfReportsReadyForUpload() {
		// GetCount is given a complete SELECT statement that names the table, whereas GetBySQL
		// below is given only a where clause.
		return GetCount("select count(*) from " + TABLE_NAME + " where HasBeenUploaded = 0");
	}
	
	public ArrayList<ReportRun> GetAllReportsReadyForUpload() {
		// Returns every report not yet flagged as uploaded, whoever its owner is.
		return GetBySQL("where HasBeenUploaded = 0");
	}
	
	/**
	 * Any DataLifeID or DataOwnerID the caller set on obj is overwritten before the base insert,
	 * and the same obj is changed in place.
	 */
	@Override
	public int Add(ReportRun obj) {
		// Associate a data life and owner
		obj.DataLifeID = _lifeRepo.GetLifeForOfflineSession().ID;
		obj.DataOwnerID = _ownerRepo.GetCurrentUserAndClientAsOwner().ID;
		return super.Add(obj);
	}
	
	@Override
	protected ArrayList<SQLIndex> GetIndexes() {
		// A new list is returned on each call, holding a single DataLifeID index tagged version 1.
		ArrayList<SQLIndex> indexes = new ArrayList<SQLIndex>();
		SQLIndex index1 = new SQLIndex();
		index1.VersionIndexWasAdded = 1;
		index1.IndexName = "IndexDataLife";
		index1.ColumnList = "DataLifeID";
		indexes.add(index1);
		return indexes;
	}
}
