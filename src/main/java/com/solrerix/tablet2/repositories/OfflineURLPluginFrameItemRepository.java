/*
 * Keeps URL plugin frame items for offline use in their own SQLite-backed table, with the schema
 * declared through GetColumns and GetIndexes and the storage and queries inherited from
 * SQLRepository. Add builds an OfflineURLPluginFrameItem from a plugin url and a PluginChildItem,
 * stamps it with the offline-session data life and the current user-and-client owner, and inserts
 * it. GetAllForCurrentUser and GetBy read rows back, accepting either the current client owner or
 * the current user-and-client owner. GetBy tries the plugin url with "?FORMAT=JSON" appended
 * before trying it alone.
 */
package com.solrerix.tablet2.repositories;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.android.core.data.SQLIndex;
import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.android.core.data.SQLRepositoryColumn;
import com.solrerix.android.core.data.SQLRepositoryColumnDataType;
import com.solrerix.rest.dashboard.PluginChildItem;
import com.solrerix.tablet2.repositories.dataobjects.OfflineURLPluginFrameItem;

import java.util.ArrayList;

/**
 * This class stores offline URL plugin frame items.
 */
@Singleton
public class OfflineURLPluginFrameItemRepository extends SQLRepository<OfflineURLPluginFrameItem> {

	private static final String DATABASE_NAME = "OfflineURLPluginFrameItem.db"; 
	private static final int DATABASE_VERSION = 4;
	private static final String TABLE_NAME = "OfflineURLPluginFrameItem";
	/**
	 * Static cache of the column definitions, built on the first GetColumns call and shared by all
	 * instances.
	 */
	private static ArrayList<SQLRepositoryColumn> _columns;
	
	@Inject
	DataLifeRepository _lifeRepo;
	
	@Inject
	DataOwnerRepository _ownerRepo;
	
	@Inject
	OfflineDashboardPluginRepository _pluginRepo;
	
	@Inject
	public OfflineURLPluginFrameItemRepository(Context ctx) {
		super(ctx, DATABASE_NAME, TABLE_NAME, DATABASE_VERSION, OfflineURLPluginFrameItem.class);
	}
	
	@Override
	public ArrayList<SQLRepositoryColumn> GetColumns() {
		// The columns are added in the order ID, PluginURL, URLAddress, URLTitle, DataUrl,
		// DataLifeID, DataOwnerID, and every one is tagged version 1.
		if (_columns == null) {
			_columns = new ArrayList<SQLRepositoryColumn>();
			SQLRepositoryColumn col1 = new SQLRepositoryColumn();
			col1.IsPrimaryKey = true;
			col1.Name = "ID";
			col1.Property = "ID";
			col1.Type = SQLRepositoryColumnDataType.IntegerPrimaryKey;
			col1.VersionColumnWasAdded = 1;
			_columns.add(col1);
			// The variable numbers do not follow the list order; only the order of the add calls
			// sets the column order.
			SQLRepositoryColumn col3 = new SQLRepositoryColumn();
			col3.Name = "PluginURL";
			col3.Property = "PluginURL";
			col3.Type = SQLRepositoryColumnDataType.String;
			col3.VersionColumnWasAdded = 1;
			_columns.add(col3);
			SQLRepositoryColumn col4 = new SQLRepositoryColumn();
			col4.Name = "URLAddress";
			col4.Property = "URLAddress";
			col4.Type = SQLRepositoryColumnDataType.String;
			col4.VersionColumnWasAdded = 1;
			_columns.add(col4);
			SQLRepositoryColumn col5 = new SQLRepositoryColumn();
			col5.Name = "URLTitle";
			col5.Property = "URLTitle";
			col5.Type = SQLRepositoryColumnDataType.String;
			col5.VersionColumnWasAdded = 1;
			_columns.add(col5);
			SQLRepositoryColumn col2 = new SQLRepositoryColumn();
			col2.Name = "DataUrl";
			col2.Property = "DataUrl";
			col2.Type = SQLRepositoryColumnDataType.String;
			col2.VersionColumnWasAdded = 1;
			_columns.add(col2);
			SQLRepositoryColumn col6 = new SQLRepositoryColumn();
			col6.Name = "DataLifeID";
			col6.Property = "DataLifeID";
			col6.Type = SQLRepositoryColumnDataType.Integer;
			col6.VersionColumnWasAdded = 1;
			_columns.add(col6);
			SQLRepositoryColumn col7 = new SQLRepositoryColumn();
			col7.Name = "DataOwnerID";
			col7.Property = "DataOwnerID";
			col7.Type = SQLRepositoryColumnDataType.Integer;
			col7.VersionColumnWasAdded = 1;
			_columns.add(col7);
		}
		return _columns;
	}
	
	@Override
	protected ArrayList<SQLIndex> GetIndexes() {
		// A new list is returned on each call, with a single DataLifeID index tagged version 1.
		ArrayList<SQLIndex> indexes = new ArrayList<SQLIndex>();
		SQLIndex index1 = new SQLIndex();
		index1.VersionIndexWasAdded = 1;
		index1.IndexName = "IndexDataLife";
		index1.ColumnList = "DataLifeID";
		indexes.add(index1);
		return indexes;
	}
	
	/**
	 * Only the url address and title are taken from the item; the plugin url comes from the
	 * caller, and the life and owner ids are fetched at call time.
	 */
	public int Add(String pluginUrl, PluginChildItem item) {
		OfflineURLPluginFrameItem obj = new OfflineURLPluginFrameItem();
		obj.PluginURL = pluginUrl;
		obj.URLAddress = item.URLAddress;
		obj.URLTitle = item.URLTitle;
		// Associate a data life and owner
		obj.DataLifeID = _lifeRepo.GetLifeForOfflineSession().ID;
		obj.DataOwnerID = _ownerRepo.GetCurrentUserAndClientAsOwner().ID;
		// No Add(T) override exists here, so this calls the base SQLRepository insert directly and
		// returns its int result.
		return Add(obj);
	}
	
	public ArrayList<OfflineURLPluginFrameItem> GetAllForCurrentUser() {
		// The where clause matches rows owned by the client alone or by the user and client, so
		// rows stamped by Add are included.
		return GetBySQL("where (DataOwnerID = " + _ownerRepo.GetCurrentClientAsOwner().ID 
				+ " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")");
	}
	
	/**
	 * Looks up a plugin frame by plugin url, case-insensitively, first with "?FORMAT=JSON" appended
	 * to the url and then by the url alone.
	 */
	public OfflineURLPluginFrameItem GetBy(String pluginUrl) {
		
		// Both owner ids are read once, so the suffixed query and the fallback query filter on the
		// same pair.
		int user = _ownerRepo.GetCurrentUserAndClientAsOwner().ID;
		int client = _ownerRepo.GetCurrentClientAsOwner().ID;
		
		// Quotes are doubled so the url stays inside the SQL string literal.
		String url = pluginUrl.toUpperCase().replace("'", "''");
		
		// First check for a match with the "?FORMAT=JSON" suffix.
		OfflineURLPluginFrameItem obj = GetFirstBySQL("where upper(PluginURL) = '" + url + "?FORMAT=JSON" 
				+ "' and (DataOwnerID = " + client + " OR DataOwnerID = " + user + ")");
		
		// If nothing was found, check the url as given.
		if(obj == null){
			// Example: for pluginUrl "x'y" the first query compares with 'X''Y?FORMAT=JSON' and
			// this one with 'X''Y'. A null pluginUrl throws NullPointerException before any query
			// runs.
			obj = GetFirstBySQL("where upper(PluginURL) = '" + url 
					+ "' and (DataOwnerID = " + client + " OR DataOwnerID = " + user + ")");
		}
			
		// Null is returned when neither query finds a row.
		return obj;
	}
}
