/*
 * Persists module view descriptions from ModuleView into a local table of OfflineModuleView rows
 * and reads them back for the current data owners. AddView stores one view keyed by its own URL,
 * and AddChildViews stores a batch keyed by the parent collection URL. The lookups match those
 * URLs case-insensitively, trying both with and without a "?FORMAT=JSON" suffix. Every read and
 * the delete filter on two owner IDs from DataOwnerRepository, the client owner and the
 * user-and-client owner, so rows saved under any other owner ID are not returned or removed.
 * GetColumns and GetIndexes describe the schema the SQLRepository base class works from.
 */
package com.solrerix.tablet2.repositories;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.android.core.data.SQLIndex;
import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.android.core.data.SQLRepositoryColumn;
import com.solrerix.android.core.data.SQLRepositoryColumnDataType;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.core.ModuleProvider;
import com.solrerix.rest.views.ModuleView;
import com.solrerix.tablet2.repositories.dataobjects.OfflineModuleView;

import java.io.IOException;
import java.util.ArrayList;

@Singleton
public class OfflineModuleViewRepository extends SQLRepository<OfflineModuleView>
{
	private static final String DATABASE_NAME = "OfflineModuleViewRepo.db";
	/**
	 * Equals the highest VersionColumnWasAdded in GetColumns (ReportsURL at 11); each column and
	 * the index carry the schema version that introduced them.
	 */
	private static final int DATABASE_VERSION = 11;
	private static final String TABLE_NAME = "ModuleViewRepo";
	/**
	 * Static, so the column list built by the first GetColumns call is shared by every instance of
	 * this repository.
	 */
	private static ArrayList<SQLRepositoryColumn> _columns;

	@Inject
	public OfflineModuleViewRepository(Context context)
	{
		super(context, DATABASE_NAME, TABLE_NAME, DATABASE_VERSION, OfflineModuleView.class);
	}

	//Dependancy Injections
	@Inject
	ModuleProvider _moduleProvider;
    /**
     * Guice injects these fields after the constructor has run, so they cannot be used inside it;
     * _ownerRepo supplies the two owner IDs used in every WHERE clause below.
     */
    @Inject
    DataOwnerRepository _ownerRepo;
	
	@Override
	public  ArrayList<SQLRepositoryColumn> GetColumns() {
		// Lazy build: the first call fills the list and later calls return the same list object,
		// so the order of the adds below is the column order every time.
		if (_columns == null)
		{
			_columns = new ArrayList<SQLRepositoryColumn>();

			SQLRepositoryColumn lColumn;
			lColumn = new SQLRepositoryColumn();
			// ID is the only column marked as primary key; the others set only Name, Property,
			// Type and version.
			lColumn.IsPrimaryKey = true;
			lColumn.Name = "ID";
			lColumn.Property = "ID";
			lColumn.Type = SQLRepositoryColumnDataType.IntegerPrimaryKey;
			lColumn.VersionColumnWasAdded = 1;
			_columns.add(lColumn);

			// UrlForThisView was added at version 6 although it sits second, so list position does
			// not follow the version numbers.
			lColumn = new SQLRepositoryColumn();
			lColumn.Name = "UrlForThisView";
			lColumn.Property = "UrlForThisView";
			lColumn.Type = SQLRepositoryColumnDataType.String;
			lColumn.VersionColumnWasAdded = 6;
			_columns.add(lColumn);

			lColumn = new SQLRepositoryColumn();
			lColumn.Name = "AutoNumber";
			lColumn.Property = "AutoNumber";
			lColumn.Type = SQLRepositoryColumnDataType.Integer;
			lColumn.VersionColumnWasAdded = 1;
			_columns.add(lColumn);

			lColumn = new SQLRepositoryColumn();
			lColumn.Name = "CanAdd";
			lColumn.Property = "CanAdd";
			lColumn.Type = SQLRepositoryColumnDataType.Boolean;
			lColumn.VersionColumnWasAdded = 1;
			_columns.add(lColumn);

			lColumn = new SQLRepositoryColumn();
			lColumn.Name = "CanAttachDocuments";
			lColumn.Property = "CanAttachDocuments";
			lColumn.Type = SQLRepositoryColumnDataType.Boolean;
			lColumn.VersionColumnWasAdded = 1;
			_columns.add(lColumn);

			lColumn = new SQLRepositoryColumn();
			lColumn.Name = "CanCreateRequest";
			lColumn.Property = "CanCreateRequest";
			lColumn.Type = SQLRepositoryColumnDataType.Boolean;
			lColumn.VersionColumnWasAdded = 1;
			_columns.add(lColumn);
			
			lColumn = new SQLRepositoryColumn();
			lColumn.Name = "CanCreateWorkOrder";
			lColumn.Property = "CanCreateWorkOrder";
			lColumn.Type = SQLRepositoryColumnDataType.Boolean;
			lColumn.VersionColumnWasAdded = 1;
			_columns.add(lColumn);
			
			lColumn = new SQLRepositoryColumn();
			lColumn.Name = "CanDelete";
			lColumn.Property = "CanDelete";
			lColumn.Type = SQLRepositoryColumnDataType.Boolean;
			lColumn.VersionColumnWasAdded = 1;
			_columns.add(lColumn);
			
			lColumn = new SQLRepositoryColumn();
			lColumn.Name = "CanFilter";
			lColumn.Property = "CanFilter";
			lColumn.Type = SQLRepositoryColumnDataType.Boolean;
			lColumn.VersionColumnWasAdded = 1;
			_columns.add(lColumn);
			
			lColumn = new SQLRepositoryColumn();
			lColumn.Name = "CanViewInMap";
			lColumn.Property = "CanViewInMap";
			lColumn.Type = SQLRepositoryColumnDataType.Boolean;
			lColumn.VersionColumnWasAdded = 1;
			_columns.add(lColumn);
			
			lColumn = new SQLRepositoryColumn();
			lColumn.Name = "DataUrl";
			lColumn.Property = "DataUrl";
			lColumn.Type = SQLRepositoryColumnDataType.String;
			lColumn.VersionColumnWasAdded = 1;
			_columns.add(lColumn);
			
			lColumn = new SQLRepositoryColumn();
			lColumn.Name = "ColumnsUrl";
			lColumn.Property = "ColumnsUrl";
			lColumn.Type = SQLRepositoryColumnDataType.String;
			lColumn.VersionColumnWasAdded = 1;
			_columns.add(lColumn);
			
			lColumn = new SQLRepositoryColumn();
			lColumn.Name = "FormUrl";
			lColumn.Property = "FormUrl";
			lColumn.Type = SQLRepositoryColumnDataType.String;
			lColumn.VersionColumnWasAdded = 1;
			_columns.add(lColumn);
			
			lColumn = new SQLRepositoryColumn();
			lColumn.Name = "ItemsUrl";
			lColumn.Property = "ItemsUrl";
			lColumn.Type = SQLRepositoryColumnDataType.String;
			lColumn.VersionColumnWasAdded = 1;
			_columns.add(lColumn);
			
			lColumn = new SQLRepositoryColumn();
			lColumn.Name = "Label";
			lColumn.Property = "Label";
			lColumn.Type = SQLRepositoryColumnDataType.String;
			lColumn.VersionColumnWasAdded = 1;
			_columns.add(lColumn);
			
			lColumn = new SQLRepositoryColumn();
			lColumn.Name = "ModuleId";
			lColumn.Property = "ModuleId";
			lColumn.Type = SQLRepositoryColumnDataType.Integer;
			lColumn.VersionColumnWasAdded = 1;
			_columns.add(lColumn);
			
			lColumn = new SQLRepositoryColumn();
			lColumn.Name = "ParentCollectionURL";
			lColumn.Property = "ParentCollectionURL";
			lColumn.Type = SQLRepositoryColumnDataType.String;
			lColumn.VersionColumnWasAdded = 1;
			_columns.add(lColumn);
			
			lColumn = new SQLRepositoryColumn();
			lColumn.Name = "DataOwnerID";
			lColumn.Property = "DataOwnerID";
			lColumn.Type = SQLRepositoryColumnDataType.Integer;
			// DataOwnerID, added at version 2, is the column every query and the delete in this
			// class filter on.
			lColumn.VersionColumnWasAdded = 2;
			_columns.add(lColumn);
			
			lColumn = new SQLRepositoryColumn();
			lColumn.Name = "DataLifeID";
			lColumn.Property = "DataLifeID";
			lColumn.Type = SQLRepositoryColumnDataType.Integer;
			lColumn.VersionColumnWasAdded = 3;
			_columns.add(lColumn);
			
			lColumn = new SQLRepositoryColumn();
			lColumn.Name = "CanOpenInANewView";
			lColumn.Property = "CanOpenInANewView";
			lColumn.Type = SQLRepositoryColumnDataType.Boolean;
			lColumn.VersionColumnWasAdded = 7;
			_columns.add(lColumn);
			
			// The two Blob columns hold the serialized data that CopyView produces with
			// HelperMethods.ConvertToBlob.
			lColumn = new SQLRepositoryColumn();
			lColumn.Name = "AvailableSignatures"; 
			lColumn.Property = "AvailableSignatures";
			lColumn.Type = SQLRepositoryColumnDataType.Blob;
			lColumn.VersionColumnWasAdded = 8;
			_columns.add(lColumn);
			
			lColumn = new SQLRepositoryColumn();
			lColumn.Name = "CanHaveSignature";
			lColumn.Property = "CanHaveSignature";
			lColumn.Type = SQLRepositoryColumnDataType.Boolean;
			lColumn.VersionColumnWasAdded = 9;
			_columns.add(lColumn);
			
			lColumn = new SQLRepositoryColumn();
			lColumn.Name = "OfflineReports"; 
			lColumn.Property = "OfflineReports";
			lColumn.Type = SQLRepositoryColumnDataType.Blob;
			lColumn.VersionColumnWasAdded = 10;
			_columns.add(lColumn);
			
			lColumn = new SQLRepositoryColumn();
			lColumn.Name = "CanViewReports";
			lColumn.Property = "CanViewReports";
			lColumn.Type = SQLRepositoryColumnDataType.Boolean;
			lColumn.VersionColumnWasAdded = 10;
			_columns.add(lColumn);
			
			lColumn = new SQLRepositoryColumn();
			lColumn.Name = "ReportsURL";
			lColumn.Property = "ReportsURL";
			lColumn.Type = SQLRepositoryColumnDataType.String;
			lColumn.VersionColumnWasAdded = 11;
			_columns.add(lColumn);
		}
		return _columns;
	}
	
	@Override
	protected ArrayList<SQLIndex> GetIndexes()
	{
		// Builds a new list on each call; the single index, on DataLifeID, came in at schema
		// version 4.
		ArrayList<SQLIndex> indexes = new ArrayList<SQLIndex>();
		SQLIndex index = new SQLIndex();
		index.VersionIndexWasAdded = 4;
		index.IndexName = "IndexDataLife";
		index.ColumnList = "DataLifeID";
		indexes.add(index);
		return indexes;
	}

	/**
	 * Stores one view with contextUrl as UrlForThisView and ParentCollectionURL left unset;
	 * UrlForThisView is the key getViewBy, getDefaultViews and hasDefaultViews look up, and the
	 * owner and data-life IDs are stored as given.
	 */
	public void AddView(String contextUrl, ModuleView tmp, int dataOwnerID, int dataLifeID) throws IOException
	{
		OfflineModuleView view = new OfflineModuleView();
		view.UrlForThisView = contextUrl;
		view.DataOwnerID = dataOwnerID;
		view.DataLifeID = dataLifeID;
		// CopyView does not touch the key fields set above, and an IOException from its blob
		// conversion propagates before Add is reached.
		CopyView(tmp, view);
		Add(view);
	}

	public void AddChildViews(ArrayList<ModuleView> views, String contextUrl, int dataOwnerID, int dataLifeID) throws IOException
	{
		// Collected first so the whole batch reaches the base class in one Add call; an empty or
		// all-null input still calls Add, with an empty list.
		ArrayList<OfflineModuleView> finalViews = new ArrayList<OfflineModuleView>();
		
		for (ModuleView view : views)
		{
			if (view == null)
				continue;
			
			OfflineModuleView tmp = new OfflineModuleView();
			// Children are keyed by ParentCollectionURL rather than UrlForThisView, which is the
			// column getChildViewsBy queries.
			tmp.ParentCollectionURL = contextUrl;
			tmp.DataOwnerID = dataOwnerID;
			tmp.DataLifeID = dataLifeID;
			CopyView(view, tmp);
			finalViews.add(tmp);
		}
		
		Add(finalViews);
	}
	
	public ArrayList<OfflineModuleView> getChildViewsBy(String contextUrl)
	{
		// Case-insensitive match on the suffixed form: contextUrl "api/views/5" compares
		// upper(ParentCollectionURL) with 'API/VIEWS/5?FORMAT=JSON'. contextUrl must not be null,
		// because toUpperCase runs before EscapeSql.
		ArrayList<OfflineModuleView> matches = GetBySQL("where upper(ParentCollectionURL) = '" + EscapeSql(contextUrl.toUpperCase()) + "?FORMAT=JSON' and (DataOwnerID = " +
				_ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")");
		
		// Only when the suffixed form finds nothing is the plain contextUrl compared, and that
		// comparison applies no upper() on either side.
		if (matches.size() > 0)
			return matches;
		else
			return GetBySQL("where ParentCollectionURL = '" + EscapeSql(contextUrl) + "' and (DataOwnerID = " +
				_ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")");
	}

	private void CopyView(ModuleView tempView, OfflineModuleView offlineView) throws IOException
	{
		offlineView.AutoNumber = tempView.AutoNumber;
		offlineView.CanAdd = tempView.CanAdd;
		offlineView.CanAttachDocuments = tempView.CanAttachDocuments;
		offlineView.CanCreateRequest = tempView.CanCreateRequest;
		offlineView.CanCreateWorkOrder = tempView.CanCreateWorkOrder;
		offlineView.CanDelete = tempView.CanDelete;
		offlineView.CanFilter = tempView.CanFilter;
		offlineView.CanViewInMap = tempView.CanViewInMap;
		offlineView.DataUrl = tempView.DataUrl;
		offlineView.ColumnsUrl = tempView.ColumnsUrl;
		offlineView.FormUrl = tempView.FormUrl;
		offlineView.ItemsUrl = tempView.ItemsUrl;
		offlineView.Label = tempView.Label;
		offlineView.ModuleId = tempView.ModuleId;
		offlineView.CanHaveSignature = tempView.CanHaveSignature;
		// The two list-like fields are serialized to blobs; an IOException here propagates out
		// through AddView and AddChildViews.
		offlineView.AvailableSignatures = HelperMethods.ConvertToBlob(tempView.AvailableSignatures, true);
		offlineView.OfflineReports = HelperMethods.ConvertToBlob(tempView.OfflineReports, true);
		offlineView.CanViewReports = tempView.CanViewReports;
		offlineView.ReportsURL = tempView.ReportsURL;
	}

	public OfflineModuleView getDefaultViewFor(Integer moduleId)
	{
		// Returns null when the provider has no default URL for moduleId; otherwise it runs the
		// same two-step lookup as getViewBy.
		String defaultUrl = _moduleProvider.getDefaultViewURLFor(moduleId);
		return (defaultUrl != null) ? getViewBy(defaultUrl) : null;
	}
	
	public OfflineModuleView getViewBy(String contextUrl)
	{
		// Tries the "?FORMAT=JSON" form first, then the bare URL, upper-casing both sides each
		// time; a null from the first query triggers the second, whose null is returned if it also
		// finds nothing.
		OfflineModuleView match = GetFirstBySQL("where upper(UrlForThisView) = '" + EscapeSql(contextUrl.toUpperCase()) + "?FORMAT=JSON' and (DataOwnerID = " +
				_ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")");
		if (match != null)
			return match;
		else
			return GetFirstBySQL("where upper(UrlForThisView) = '" + EscapeSql(contextUrl.toUpperCase()) + "' and (DataOwnerID = " +
				_ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")");
	}
	
	/**
	 * Returns the stored rows for the provider's default view URLs, matched first as given and
	 * then with the suffix appended.
	 */
	public ArrayList<OfflineModuleView> getDefaultViews()
	{
		ArrayList<String> defaults = _moduleProvider.getAllDefaultViewURLsAsUpper();
		// Join puts "', '" between entries and the outer quotes close the ends, so URLs A and B
		// give 'A', 'B' for the IN list.
		String defaultsInPhrase = "'" + Linq.Join(defaults, "', '") + "'";
		
		//first check without adding in the '?FORMAT=JSON'
		ArrayList<OfflineModuleView> original = GetBySQL("where upper(UrlForThisView) in (" + defaultsInPhrase + ") and (DataOwnerID = " + 
			_ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")");
		// Any plain-URL match is returned as is; the suffixed query runs only when there is none,
		// so the result never mixes the two forms.
		if (original.size() > 0)
			return original;
		
		//append '?format=json' onto each url and do the check again
		_moduleProvider.getAllDefaultViewURLsAsUpper();
		// Rewrites the entries of the list fetched at the top of the method in place, so A becomes
		// A?FORMAT=JSON.
		for (int i = 0; i < defaults.size(); i++)
			defaults.set(i, defaults.get(i) + "?FORMAT=JSON");
		defaultsInPhrase = "'" + Linq.Join(defaults, "', '") + "'";
		return GetBySQL("where upper(UrlForThisView) in (" + defaultsInPhrase + ") and (DataOwnerID = " + 
			_ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")");
	}
	
	public boolean hasDefaultViews()
	{
		// Same two-step check as getDefaultViews, but it stops at the first matching row and
		// builds a separate suffixed list, leaving defaults unchanged.
		ArrayList<String> defaults = _moduleProvider.getAllDefaultViewURLsAsUpper();
		String defaultsInPhrase = "'" + Linq.Join(defaults, "', '") + "'";
		
		OfflineModuleView original = GetFirstBySQL("where upper(UrlForThisView) in (" + defaultsInPhrase + ") and (DataOwnerID = " + 
			_ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")");
		if (original != null)
			return true;
		
		//check again with '?FORMAT=JSON' appended onto each url
		ArrayList<String> suffixed = new ArrayList<String>();
		for (String url : defaults)
			suffixed.add(url + "?FORMAT=JSON");
		defaultsInPhrase = "'" + Linq.Join(suffixed, "', '") + "'";
		return GetFirstBySQL("where upper(UrlForThisView) in (" + defaultsInPhrase + ") and (DataOwnerID = " + 
			_ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")") != null;
	}

	//gets all ModuleViews owned by the current client or by the current user of that client
	public ArrayList<OfflineModuleView> getByDataOwner()
	{
		return GetBySQL("where (DataOwnerID = " + _ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")");
	}
	
	public void DeleteAllForDataOwner()
	{
		// DeleteBySQL is given the bare condition with no leading "where", unlike the GetBySQL
		// calls.
		DeleteBySQL("(DataOwnerID = " + _ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")");
	}

	//doubles single quotes so a value can sit inside a quoted SQL literal
	private static String EscapeSql(String value)
	{
		// A value such as O'Brien becomes O''Brien; null comes back as null.
		return (value == null) ? null : value.replace("'", "''");
	}
}
