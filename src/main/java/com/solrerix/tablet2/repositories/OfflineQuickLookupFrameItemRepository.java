/*
 * Keeps quick lookup frame items for offline use in their own SQLite-backed table, with the
 * schema, index, versioning and query plumbing inherited from SQLRepository. GetColumns and
 * GetIndexes describe the table to the base class, and each column and index carries the version
 * in which it was added. Add copies a QuickLookupFrameItem into an OfflineQuickLookupFrameItem and
 * stamps it with the offline-session data life and the current user-and-client owner.
 * GetAllForCurrentUser and GetBy read rows back, accepting either the current client owner or the
 * current user-and-client owner, so rows written by Add are visible to both queries.
 */
package com.solrerix.tablet2.repositories;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.android.core.data.SQLIndex;
import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.android.core.data.SQLRepositoryColumn;
import com.solrerix.android.core.data.SQLRepositoryColumnDataType;
import com.solrerix.rest.dashboard.quicklookup.QuickLookupFrameItem;
import com.solrerix.tablet2.repositories.dataobjects.OfflineQuickLookupFrameItem;

import java.util.ArrayList;

/**
 * This class stores offline quick lookup frame items.
 */
@Singleton
public class OfflineQuickLookupFrameItemRepository extends SQLRepository<OfflineQuickLookupFrameItem> {

	private static final String DATABASE_NAME = "OfflineQuickLookupFrameItem.db"; 
	private static final int DATABASE_VERSION = 2;
	private static final String TABLE_NAME = "OfflineQuickLookupFrameItem";
	/**
	 * Static cache of the column definitions, shared by every instance of this class and built on
	 * the first GetColumns call.
	 */
	private static ArrayList<SQLRepositoryColumn> _columns;
	
	/**
	 * The injected repositories supply the data life and owner ids that Add stamps on rows and
	 * that the queries filter on.
	 */
	@Inject
	DataLifeRepository _lifeRepo;
	
	@Inject
	DataOwnerRepository _ownerRepo;
	
	@Inject
	OfflineDashboardPluginRepository _pluginRepo;
	
	@Inject
	public OfflineQuickLookupFrameItemRepository(Context ctx) {
		super(ctx, DATABASE_NAME, TABLE_NAME, DATABASE_VERSION, OfflineQuickLookupFrameItem.class);
	}
	
	@Override
	public ArrayList<SQLRepositoryColumn> GetColumns() {
		// The list is built only once; later calls return the same list object, so a caller that
		// changes it changes what every later call sees.
		if (_columns == null) {
			_columns = new ArrayList<SQLRepositoryColumn>();
			SQLRepositoryColumn col1 = new SQLRepositoryColumn();
			col1.IsPrimaryKey = true;
			col1.Name = "ID";
			col1.Property = "ID";
			// ID is the integer primary key, and it is the only column marked IsPrimaryKey.
			col1.Type = SQLRepositoryColumnDataType.IntegerPrimaryKey;
			col1.VersionColumnWasAdded = 1;
			_columns.add(col1);
			SQLRepositoryColumn col2 = new SQLRepositoryColumn();
			col2.Name = "AutoNumber";
			col2.Property = "AutoNumber";
			col2.Type = SQLRepositoryColumnDataType.Integer;
			col2.VersionColumnWasAdded = 1;
			_columns.add(col2);
			SQLRepositoryColumn col3 = new SQLRepositoryColumn();
			col3.Name = "PluginURL";
			col3.Property = "PluginURL";
			col3.Type = SQLRepositoryColumnDataType.String;
			col3.VersionColumnWasAdded = 1;
			_columns.add(col3);
			SQLRepositoryColumn col4 = new SQLRepositoryColumn();
			col4.Name = "PluginID";
			col4.Property = "PluginID";
			col4.Type = SQLRepositoryColumnDataType.Integer;
			col4.VersionColumnWasAdded = 1;
			_columns.add(col4);
			SQLRepositoryColumn col5 = new SQLRepositoryColumn();
			col5.Name = "Caption";
			col5.Property = "Caption";
			col5.Type = SQLRepositoryColumnDataType.String;
			col5.VersionColumnWasAdded = 1;
			_columns.add(col5);
			SQLRepositoryColumn col6 = new SQLRepositoryColumn();
			col6.Name = "ModuleID";
			col6.Property = "ModuleID";
			col6.Type = SQLRepositoryColumnDataType.Integer;
			col6.VersionColumnWasAdded = 1;
			_columns.add(col6);
			SQLRepositoryColumn col7 = new SQLRepositoryColumn();
			col7.Name = "DataUrl";
			col7.Property = "DataUrl";
			col7.Type = SQLRepositoryColumnDataType.String;
			col7.VersionColumnWasAdded = 1;
			_columns.add(col7);
			SQLRepositoryColumn col8 = new SQLRepositoryColumn();
			col8.Name = "DataLifeID";
			col8.Property = "DataLifeID";
			col8.Type = SQLRepositoryColumnDataType.Integer;
			col8.VersionColumnWasAdded = 1;
			_columns.add(col8);
			SQLRepositoryColumn col9 = new SQLRepositoryColumn();
			col9.Name = "DataOwnerID";
			col9.Property = "DataOwnerID";
			col9.Type = SQLRepositoryColumnDataType.Integer;
			col9.VersionColumnWasAdded = 1;
			_columns.add(col9);
			SQLRepositoryColumn col10 = new SQLRepositoryColumn();
			col10.Name = "ViewDefinitionUrl";
			col10.Property = "ViewDefinitionUrl";
			col10.Type = SQLRepositoryColumnDataType.String;
			// Only this column is tagged 2, which matches DATABASE_VERSION; every other column is
			// tagged 1.
			col10.VersionColumnWasAdded = 2;
			_columns.add(col10);
		}
		return _columns;
	}
	
	@Override
	protected ArrayList<SQLIndex> GetIndexes() {
		// A fresh list is built on each call, holding a single index on DataLifeID tagged version
		// 1.
		ArrayList<SQLIndex> indexes = new ArrayList<SQLIndex>();
		SQLIndex index1 = new SQLIndex();
		index1.VersionIndexWasAdded = 1;
		index1.IndexName = "IndexDataLife";
		index1.ColumnList = "DataLifeID";
		indexes.add(index1);
		return indexes;
	}
	
	/**
	 * The life and owner ids are looked up on every call, so rows take the session and user that
	 * are current at the moment of insertion.
	 */
	public int Add(String pluginUrl, QuickLookupFrameItem listItem) {
		OfflineQuickLookupFrameItem obj = new OfflineQuickLookupFrameItem();
		obj.PluginURL = pluginUrl;
		
		// Associate a data life and owner
		obj.DataLifeID = _lifeRepo.GetLifeForOfflineSession().ID;
		obj.DataOwnerID = _ownerRepo.GetCurrentUserAndClientAsOwner().ID;
		
		// The remaining fields are copied one to one from the REST item, including
		// ViewDefinitionUrl, which is the column added in version 2.
		obj.ModuleID = listItem.ModuleID;
		obj.AutoNumber = listItem.AutoNumber;
		obj.DataUrl = listItem.DataUrl;
		obj.PluginID = listItem.PluginID;
		obj.Caption = listItem.Caption;
		obj.ViewDefinitionUrl = listItem.ViewDefinitionUrl;
		// This class does not override Add(T), so this goes straight to the base SQLRepository
		// insert, and its int result is passed back to the caller.
		return Add(obj);
	}
	
	public ArrayList<OfflineQuickLookupFrameItem> GetAllForCurrentUser() {
		// The owner ids are ints concatenated into the where clause, so no quoting is needed, and
		// the clause accepts rows owned by the client alone or by the user and client.
		return GetBySQL("where (DataOwnerID = " + _ownerRepo.GetCurrentClientAsOwner().ID 
				+ " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")");
	}
	
	/**
	 * Looks up an item by plugin url, case-insensitively, first with "?FORMAT=JSON" appended
	 * to the url and then by the url alone.
	 */
	public OfflineQuickLookupFrameItem GetBy(String pluginUrl) {
		
		// Both owner ids are read once up front, so both queries below filter on the same pair.
		int user = _ownerRepo.GetCurrentUserAndClientAsOwner().ID;
		int client = _ownerRepo.GetCurrentClientAsOwner().ID;
		
		// Quotes are doubled so the url stays inside the SQL string literal.
		String url = pluginUrl.toUpperCase().replace("'", "''");
		
		// First attempt a match with the "?FORMAT=JSON" suffix.
		OfflineQuickLookupFrameItem obj = GetFirstBySQL("where upper(PluginURL) = '" + url + "?FORMAT=JSON"
				+ "' and (DataOwnerID = " + client + " OR DataOwnerID = " + user + ")");
		
		// If nothing was found, attempt to match the url as given.
		if(obj == null){
			// Example: for pluginUrl "a'b" the first query compares with 'A''B?FORMAT=JSON' and
			// this one with 'A''B'. A null pluginUrl throws NullPointerException before any query
			// runs.
			obj = GetFirstBySQL("where upper(PluginURL) = '" + url
					+ "' and (DataOwnerID = " + client + " OR DataOwnerID = " + user + ")");
		}
			
		// Returns null when neither the suffixed url nor the plain url matches a row for these
		// owners.
		return obj;
	}
		
}
