/*
 * Persists REST client connection settings in a SQLite table defined for the SQLRepository base
 * class, one row per configured client. Settings include scheme, host, application path, page size
 * and location tracking flags. The column list carries the schema history: each column names the
 * version it arrived in, and two also name the version they were dropped in. The two helper
 * methods treat any row whose Host equals the fixed EvalHost value as the evaluation client. One
 * reports whether some other client exists, and the other deletes the evaluation rows.
 */
package com.solrerix.tablet2.repositories;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.android.core.data.SQLRepositoryColumn;
import com.solrerix.android.core.data.SQLRepositoryColumnDataType;
import com.solrerix.rest.communication.RestClientSettings;

import java.util.ArrayList;

@Singleton
public class RestClientSettingsSQLRepository extends SQLRepository<RestClientSettings>
{
    private static final String DATABASE_NAME = "ClientSettings.db";
    /**
     * Equals the highest version tag in the column list, DeviceIdentifier at 7.
     */
    private static final int DATABASE_VERSION = 7;
    private static final String TABLE_NAME = "ClientSettings";
    /**
     * Compared with each stored Host by exact, case-sensitive equals in both helper methods.
     */
    private static String EvalHost = "eval-server.example";

    /**
     * Built on the first GetColumns call and shared by every instance of the repository.
     */
    private static ArrayList<SQLRepositoryColumn> _columns;

    @Inject
    public RestClientSettingsSQLRepository(Provider<Context> context)
    {
        super(context.get(), DATABASE_NAME, TABLE_NAME, DATABASE_VERSION, RestClientSettings.class);
    }

    @Override
    public ArrayList<SQLRepositoryColumn> GetColumns()
    {
        if (_columns == null)
        {
            _columns = new ArrayList<>();
            // The primary key is named AutoNumber rather than ID, and its Property maps to
            // AutoNumber on RestClientSettings.
            SQLRepositoryColumn autoNumberColumn = new SQLRepositoryColumn();
            autoNumberColumn.IsPrimaryKey = true;
            autoNumberColumn.Name = "AutoNumber";
            autoNumberColumn.Property = "AutoNumber";
            autoNumberColumn.Type = SQLRepositoryColumnDataType.IntegerPrimaryKey;
            autoNumberColumn.VersionColumnWasAdded = 1;
            _columns.add(autoNumberColumn);

            SQLRepositoryColumn portColumn = new SQLRepositoryColumn();
            portColumn.Name = "Port";
            portColumn.Property = "Port";
            portColumn.Type = SQLRepositoryColumnDataType.Integer;
            portColumn.VersionColumnWasAdded = 1;
            // Tagged as removed in version 5 yet still listed, so the definition keeps the
            // column's full history rather than dropping the entry.
            portColumn.VersionColumnWasRemoved = 5;
            _columns.add(portColumn);

            SQLRepositoryColumn schemeColumn = new SQLRepositoryColumn();
            schemeColumn.Name = "Scheme";
            schemeColumn.Property = "Scheme";
            schemeColumn.Type = SQLRepositoryColumnDataType.String;
            schemeColumn.VersionColumnWasAdded = 1;
            _columns.add(schemeColumn);

            SQLRepositoryColumn nameColumn = new SQLRepositoryColumn();
            nameColumn.Name = "Name";
            nameColumn.Property = "Name";
            nameColumn.Type = SQLRepositoryColumnDataType.String;
            nameColumn.VersionColumnWasAdded = 1;
            _columns.add(nameColumn);

            SQLRepositoryColumn hostColumn = new SQLRepositoryColumn();
            hostColumn.Name = "Host";
            hostColumn.Property = "Host";
            hostColumn.Type = SQLRepositoryColumnDataType.String;
            hostColumn.VersionColumnWasAdded = 1;
            _columns.add(hostColumn);

            SQLRepositoryColumn applicationPathColumn = new SQLRepositoryColumn();
            applicationPathColumn.Name = "ApplicationPath";
            applicationPathColumn.Property = "ApplicationPath";
            applicationPathColumn.Type = SQLRepositoryColumnDataType.String;
            applicationPathColumn.VersionColumnWasAdded = 1;
            _columns.add(applicationPathColumn);

            SQLRepositoryColumn connTimeoutColumn = new SQLRepositoryColumn();
            connTimeoutColumn.Name = "ConnectionTimeout";
            connTimeoutColumn.Property = "ConnectionTimeout";
            connTimeoutColumn.Type = SQLRepositoryColumnDataType.Integer;
            connTimeoutColumn.VersionColumnWasAdded = 1;
            // Removed in version 4, one version before Port; both entries stay in the list with
            // their add and remove versions.
            connTimeoutColumn.VersionColumnWasRemoved = 4;
            _columns.add(connTimeoutColumn);

            SQLRepositoryColumn defaultSizeCol = new SQLRepositoryColumn();
            defaultSizeCol.Name = "DefaultPageSize";
            defaultSizeCol.Property = "DefaultPageSize";
            defaultSizeCol.Type = SQLRepositoryColumnDataType.Integer;
            defaultSizeCol.VersionColumnWasAdded = 1;
            _columns.add(defaultSizeCol);

            SQLRepositoryColumn showInMapSearchPriority = new SQLRepositoryColumn();
            showInMapSearchPriority.Name = "ShowInMapSearchPriority";
            showInMapSearchPriority.Property = "ShowInMapSearchPriority";
            showInMapSearchPriority.Type = SQLRepositoryColumnDataType.Integer;
            showInMapSearchPriority.VersionColumnWasAdded = 1;
            _columns.add(showInMapSearchPriority);

            SQLRepositoryColumn defaultCategoryColumn = new SQLRepositoryColumn();
            defaultCategoryColumn.Name = "DefaultCategory";
            defaultCategoryColumn.Property = "DefaultCategory";
            defaultCategoryColumn.Type = SQLRepositoryColumnDataType.String;
            defaultCategoryColumn.VersionColumnWasAdded = 1;
            _columns.add(defaultCategoryColumn);

            SQLRepositoryColumn enableFullLoggingColumn = new SQLRepositoryColumn();
            enableFullLoggingColumn.Name = "EnableFullLogging";
            enableFullLoggingColumn.Property = "EnableFullLogging";
            enableFullLoggingColumn.Type = SQLRepositoryColumnDataType.Boolean;
            // Columns arrive across versions 2, 3, 6 and 7; version 5 adds nothing here and only
            // removes Port.
            enableFullLoggingColumn.VersionColumnWasAdded = 2;
            _columns.add(enableFullLoggingColumn);

            SQLRepositoryColumn lastUserColumn = new SQLRepositoryColumn();
            lastUserColumn.Name = "LastUserForClient";
            lastUserColumn.Property = "LastUserForClient";
            lastUserColumn.Type = SQLRepositoryColumnDataType.String;
            lastUserColumn.VersionColumnWasAdded = 3;
            _columns.add(lastUserColumn);

            SQLRepositoryColumn isLastColumn = new SQLRepositoryColumn();
            isLastColumn.Name = "IsLastClientSelected";
            isLastColumn.Property = "IsLastClientSelected";
            isLastColumn.Type = SQLRepositoryColumnDataType.Boolean;
            isLastColumn.VersionColumnWasAdded = 3;
            _columns.add(isLastColumn);

            SQLRepositoryColumn locationTracking = new SQLRepositoryColumn();
            locationTracking.Name = "LocationTrackingEnabled";
            locationTracking.Property = "LocationTrackingEnabled";
            locationTracking.Type = SQLRepositoryColumnDataType.Boolean;
            locationTracking.VersionColumnWasAdded = 6;
            _columns.add(locationTracking);

            SQLRepositoryColumn canEditLocation = new SQLRepositoryColumn();
            canEditLocation.Name = "CanEditLocationTracking";
            canEditLocation.Property = "CanEditLocationTracking";
            canEditLocation.Type = SQLRepositoryColumnDataType.Boolean;
            canEditLocation.VersionColumnWasAdded = 6;
            _columns.add(canEditLocation);

            SQLRepositoryColumn deviceIdentifierColumn = new SQLRepositoryColumn();
            deviceIdentifierColumn.Name = "DeviceIdentifier";
            deviceIdentifierColumn.Property = "DeviceIdentifier";
            deviceIdentifierColumn.Type = SQLRepositoryColumnDataType.String;
            deviceIdentifierColumn.VersionColumnWasAdded = 7;
            _columns.add(deviceIdentifierColumn);
        }
        return _columns;
    }

    /**
     * Returns true as soon as one saved client has a Host other than EvalHost; an empty table, or
     * one holding only evaluation rows, gives false.
     */
    public boolean HasCustomClient(){
        ArrayList<RestClientSettings> clients = GetAll();
        if(clients.size() > 0){
            for(RestClientSettings client: clients){
                // Calls equals on the stored Host, so each row needs a non-null Host.
                if(!client.Host.equals(EvalHost))
                    return true;
            }
        }

        return false;
    }

    /**
     * Deletes every saved row whose Host equals EvalHost exactly and keeps all others; an empty
     * table makes it a no-op.
     */
    public void RemoveEvalClient()
    {
        ArrayList<RestClientSettings> clients = GetAll();

        for (RestClientSettings client : clients)
        {
            if (client.Host.equals(EvalHost))
                Delete(client);
        }
    }

}
