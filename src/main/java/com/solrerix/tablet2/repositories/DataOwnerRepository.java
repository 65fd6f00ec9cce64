/*
 * Keeps data owners, each a client ID with an optional user name, and resolves the owner for the
 * current session. The two Current methods read the client ID and user from the injected
 * SessionVariablesProvider and look up a matching row. If none is found they insert one, then keep
 * the result in an instance cache so later calls skip the database. A row whose UserName is null
 * stands for the client as a whole, and a named row stands for that user within the client.
 */
package com.solrerix.tablet2.repositories;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.android.core.data.SQLRepositoryColumn;
import com.solrerix.android.core.data.SQLRepositoryColumnDataType;
import com.solrerix.core.data.ClearableClientCache;
import com.solrerix.tablet2.providers.SessionVariablesProvider;
import com.solrerix.tablet2.repositories.dataobjects.DataOwner;

import java.util.ArrayList;

@Singleton
public class DataOwnerRepository extends SQLRepository<DataOwner> {

    @Inject
    public DataOwnerRepository(Context context) {
        super(context, "DataOwner.db", "DataOwners", 1, DataOwner.class);
    }

    /**
     * Static, so it is built on the first GetColumns call and then shared by every instance.
     */
    private static ArrayList<SQLRepositoryColumn> _columns;

    @Inject
    SessionVariablesProvider _sessionVars;

    @Override
    public ArrayList<SQLRepositoryColumn> GetColumns() {

        if (_columns == null) {
            _columns = new ArrayList<SQLRepositoryColumn>();

            SQLRepositoryColumn col;

            col = new SQLRepositoryColumn();
            col.IsPrimaryKey = true;
            col.Name = "ID";
            col.Property = "ID";
            col.Type = SQLRepositoryColumnDataType.IntegerPrimaryKey;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.Name = "ClientID";
            col.Property = "ClientID";
            col.Type = SQLRepositoryColumnDataType.Integer;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.Name = "UserName";
            col.Property = "UserName";
            col.Type = SQLRepositoryColumnDataType.String;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

        }
        return _columns;
    }

    private static final String DATABASE_NAME = "DataOwner.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "DataOwners";

    /**
     * Each Current method fills its cache only while Cache is null. Once filled, the cached owner
     * is returned unchanged, even if the session variables change, until something sets Cache back
     * to null.
     */
    private ClearableClientCache<DataOwner> _clientUserOwner = new ClearableClientCache<>();
    private ClearableClientCache<DataOwner> _clientOwner = new ClearableClientCache<>();

    public DataOwner GetCurrentUserAndClientAsOwner() {
        if (_clientUserOwner.Cache == null) {
            _clientUserOwner.Cache = getDataOwnerFor(_sessionVars.getCurrentClientID(), _sessionVars.getCurrentUser());
            if (_clientUserOwner.Cache == null) {
                // The new row is read back through its returned key, so the cache holds the object
                // as loaded from the table.
                int ID = Add(_sessionVars.getCurrentClientID(), _sessionVars.getCurrentUser());
                _clientUserOwner.Cache = GetByPrimaryKey(ID);
            }
        }
        return _clientUserOwner.Cache;
    }

    public DataOwner GetCurrentClientAsOwner() {
        if (_clientOwner.Cache == null) {
            _clientOwner.Cache = getDataOwnerFor(_sessionVars.getCurrentClientID());
            if (_clientOwner.Cache == null) {
                int ID = Add(_sessionVars.getCurrentClientID());
                _clientOwner.Cache = GetByPrimaryKey(ID);
            }
        }
        return _clientOwner.Cache;
    }

    /**
     * Matches the owner of this client whose UserName equals the given name, after escaping quotes
     * in it.
     */
    public DataOwner getDataOwnerFor(int clientID, String userName) {
        // Quotes are doubled so the value stays inside the SQL string literal
        String escapedUserName = userName == null ? null : userName.replace("'", "''");
        return GetFirstBySQL("where UserName = '" + escapedUserName + "' and ClientID = " + clientID);
    }

    /**
     * Finds the client-only owner, which is the row stored with a null UserName.
     */
    public DataOwner getDataOwnerFor(int clientID) {
        return GetFirstBySQL("where UserName is null and ClientID = " + clientID);
    }

    /**
     * Inserts without checking for an existing match and returns the key that Add reports. The
     * Current methods therefore look up before calling it.
     */
    public int Add(int clientID, String userName) {
        DataOwner newOwner = new DataOwner();
        newOwner.ClientID = clientID;
        newOwner.UserName = userName;
        return Add(newOwner);
    }

    public int Add(int clientID) {
        DataOwner newOwner = new DataOwner();
        newOwner.ClientID = clientID;
        // UserName is set to null explicitly, because that is the value getDataOwnerFor(int)
        // searches for.
        newOwner.UserName = null;
        return Add(newOwner);
    }

    /**
     * Only ClientID is filtered, so this returns the client-only owner together with every user
     * owner of that client.
     */
    public ArrayList<DataOwner> GetAllOwnersFor(int clientID) {
        return GetBySQL("where ClientID = " + clientID);
    }

}
