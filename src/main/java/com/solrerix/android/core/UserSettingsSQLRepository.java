/*
 * Stores per-user, per-client UserSettings in a SQLite table through the SQLRepository base, and
 * serves them to the REST layer as its settings provider. GetColumns describes the table's
 * columns, tagging each with the schema version that added or removed it, measured against the
 * database version passed to the base constructor. Lookups match on user name plus client ID and
 * replace a stored zero colour with the constructor's defaults. EnsureUserSettingsForCurrentUser
 * creates a missing row seeded from the client's stored REST settings. Dependencies are
 * field-injected, so they are usable only after construction, not inside the constructor.
 */
package com.solrerix.android.core;

import android.content.Context;
import android.graphics.Color;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.android.core.data.SQLRepositoryColumn;
import com.solrerix.android.core.data.SQLRepositoryColumnDataType;
import com.solrerix.core.data.IRepository;
import com.solrerix.rest.ICurrentUserProvider;
import com.solrerix.rest.IUserSettingsProvider;
import com.solrerix.rest.communication.ICurrentRestClientProvider;
import com.solrerix.rest.communication.RestClientSettings;

import java.util.ArrayList;

@Singleton
public class UserSettingsSQLRepository extends SQLRepository<UserSettings> implements IUserSettingsProvider
{
	private static final String DATABASE_NAME = "UserSettings.db";
	/**
	 * Must be raised together with any new column's VersionColumnWasAdded; 7 matches the newest
	 * column, NavigatorType.
	 */
	private static final int DATABASE_VERSION = 7;
	private static final String TABLE_NAME = "UserSettings";

	/**
	 * Field-injected providers that GetFirstForClientAndUser uses to find the active client and
	 * user.
	 */
	@Inject
	private transient ICurrentRestClientProvider _currentRESTClientProvide;
	@Inject
	private transient ICurrentUserProvider _currentUserProvider;
	/**
	 * Client settings repository; it supplies default values when a new user's settings row is
	 * created.
	 */
	@Inject
	IRepository<RestClientSettings> _settingsRepo;

	@Inject
	public UserSettingsSQLRepository(Provider<Context> context)
	{
		// The base class receives the Context resolved from the provider at construction time,
		// plus the file name, table name, version and row type.
		super(context.get(), DATABASE_NAME, TABLE_NAME, DATABASE_VERSION, UserSettings.class);
	}

	/**
	 * Static, so the column list is built once per process and shared by every instance.
	 */
	private static ArrayList<SQLRepositoryColumn> _columns;

	@Override
	public ArrayList<SQLRepositoryColumn> GetColumns()
	{
		if(_columns == null)
		{
			_columns = new ArrayList<>();

			SQLRepositoryColumn column1 = new SQLRepositoryColumn();
			column1.IsPrimaryKey = true;
			column1.Name = "AutoNumber";
			// Property names the UserSettings field that each column maps to.
			column1.Property = "AutoNumber";
			column1.Type = SQLRepositoryColumnDataType.IntegerPrimaryKey;
			column1.VersionColumnWasAdded = 1;
			_columns.add(column1);

			SQLRepositoryColumn column2 = new SQLRepositoryColumn();
			column2.Name = "DefaultPageSize";
			column2.Property = "DefaultPageSize";
			column2.Type = SQLRepositoryColumnDataType.Integer;
			column2.VersionColumnWasAdded = 1;
			_columns.add(column2);

			SQLRepositoryColumn column4 = new SQLRepositoryColumn();
			column4.Name = "ShowInMapSearchPriority";
			column4.Property = "ShowInMapSearchPriority";
			column4.Type = SQLRepositoryColumnDataType.Integer;
			column4.VersionColumnWasAdded = 1;
			_columns.add(column4);

			SQLRepositoryColumn column5 = new SQLRepositoryColumn();
			column5.Name = "DefaultCategory";
			column5.Property = "DefaultCategory";
			column5.Type = SQLRepositoryColumnDataType.String;
			column5.VersionColumnWasAdded = 1;
			_columns.add(column5);

			SQLRepositoryColumn column6 = new SQLRepositoryColumn();
			column6.Name = "EnableFullLogging";
			column6.Property = "EnableFullLogging";
			column6.Type = SQLRepositoryColumnDataType.Boolean;
			column6.VersionColumnWasAdded = 1;
			_columns.add(column6);

			SQLRepositoryColumn column7 = new SQLRepositoryColumn();
			column7.Name = "UserName";
			column7.Property = "UserName";
			column7.Type = SQLRepositoryColumnDataType.String;
			column7.VersionColumnWasAdded = 1;
			_columns.add(column7);

			SQLRepositoryColumn column8 = new SQLRepositoryColumn();
			column8.Name = "ClientName";
			column8.Property = "ClientName";
			column8.Type = SQLRepositoryColumnDataType.String;
			column8.VersionColumnWasAdded = 1;
			// Present from version 1 and dropped at version 2, the same version that adds
			// ClientID.
			column8.VersionColumnWasRemoved = 2;
			_columns.add(column8);

			SQLRepositoryColumn column9 = new SQLRepositoryColumn();
			column9.Name = "ClientID";
			column9.Property = "ClientID";
			column9.Type = SQLRepositoryColumnDataType.Integer;
			column9.VersionColumnWasAdded = 2;
			_columns.add(column9);

			SQLRepositoryColumn column10 = new SQLRepositoryColumn();
			column10.Name = "TrackLocation";
			column10.Property = "TrackLocation";
			column10.Type = SQLRepositoryColumnDataType.Boolean;
			column10.VersionColumnWasAdded = 3;
			_columns.add(column10);

			SQLRepositoryColumn column11 = new SQLRepositoryColumn();
			column11.Name = "SelectionColor";
			column11.Property = "SelectionColor";
			column11.Type = SQLRepositoryColumnDataType.Integer;
			column11.VersionColumnWasAdded = 5;
			_columns.add(column11);

			SQLRepositoryColumn column12 = new SQLRepositoryColumn();
			column12.Name = "CompletionColor";
			column12.Property = "CompletionColor";
			column12.Type = SQLRepositoryColumnDataType.Integer;
			column12.VersionColumnWasAdded = 5;
			_columns.add(column12);

			SQLRepositoryColumn column13 = new SQLRepositoryColumn();
			column13.Name = "PlottedColor";
			column13.Property = "PlottedColor";
			column13.Type = SQLRepositoryColumnDataType.Integer;
			column13.VersionColumnWasAdded = 6;
			_columns.add(column13);

			SQLRepositoryColumn navigatorType = new SQLRepositoryColumn();
			navigatorType.Name = "NavigatorType";
			navigatorType.Property = "NavigatorType";
			navigatorType.Type = SQLRepositoryColumnDataType.Integer;
			navigatorType.VersionColumnWasAdded = 7;
			_columns.add(navigatorType);
		}

		return _columns;
	}

	/**
	 * Make sure the current user has a UserSettings (if combination of UserName and ClientID doesn't exist, then create one).
	 */
	public void EnsureUserSettingsForCurrentUser(String userName, int clientID)
	{
		// Runs only when no row matches this user and client; an existing row is left untouched,
		// so repeated calls add nothing.
		if(!DoesUserExist(userName, clientID))
		{
			// Finds the REST client settings whose AutoNumber equals clientID; if none exists, the
			// new row keeps the UserSettings constructor defaults.
			RestClientSettings client = _settingsRepo.GetFirstFor(x -> x.AutoNumber == clientID);

			UserSettings us = new UserSettings();
			us.UserName = userName;
			us.ClientID = clientID;

			if(client != null)
			{
				us.DefaultCategory = client.DefaultCategory;
				us.DefaultPageSize = client.DefaultPageSize;
				us.EnableFullLogging = client.EnableFullLogging;
				us.ShowInMapSearchPriority = client.ShowInMapSearchPriority;
			}

			this.Add(us);
		}
	}

	public boolean DoesUserExist(String userName, int clientID)
	{
		return GetBy(userName, clientID) != null;
	}

	public UserSettings GetBy(String userName, int clientID)
	{
		UserSettings retVal = null;

		// A null userName yields null without querying, so DoesUserExist reports false for it.
		if(userName != null)
		{
			ArrayList<UserSettings> us = this.GetAllFor(x -> x.UserName != null && x.UserName.equals(userName) && x.ClientID == clientID);

			if(us.size() > 0)
			{
				// When several rows match, the first one returned by GetAllFor wins. A stored
				// colour of 0 is swapped for the same default the constructor uses; for example, a
				// PlottedColor of 0 becomes Color.RED.
				retVal = us.get(0);
				// Default values for columns added after the first version of the table
				if(retVal.PlottedColor == 0)
					retVal.PlottedColor = Color.RED;
				if(retVal.CompletionColor == 0)
					retVal.CompletionColor = Color.GREEN;
				if(retVal.SelectionColor == 0)
					retVal.SelectionColor = Color.BLUE;
				if(retVal.NavigatorType == 0)
					retVal.NavigatorType = 0;
			}
		}

		return retVal;
	}

	@Override
	public boolean getEnableFullLogging(String userName, int clientID)
	{
		UserSettings u = GetBy(userName, clientID);

		// With no settings row, full logging is reported as off.
		if(u == null)
			return false;

		return u.EnableFullLogging;
	}

	/**
	 * Returns the settings for the current client and user.
	 */
	public UserSettings GetFirstForClientAndUser()
	{
		// Matches the current REST client's AutoNumber and the current user's name, both resolved
		// through the injected providers for each row tested.
		UserSettings retVal = this.GetFirstFor(x -> x.ClientID == _currentRESTClientProvide.getCurrentRestClient().AutoNumber && _currentUserProvider.getCurrentUser().equals(x.UserName));
        // Default values for columns added after the first version of the table
        if (retVal.PlottedColor == 0)
            retVal.PlottedColor = Color.RED;
        if (retVal.CompletionColor == 0)
            retVal.CompletionColor = Color.GREEN;
        if(retVal.SelectionColor == 0)
            retVal.SelectionColor = Color.BLUE;
		if(retVal.NavigatorType == 0)
			retVal.NavigatorType = 0;
        return retVal;
	}
}
