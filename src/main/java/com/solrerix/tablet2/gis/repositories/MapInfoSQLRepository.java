/*
 * Keeps per-user map state in a local table through SQLRepository: the map ID, a saved extent, the
 * base map ID and a list of deactivated layers. GetColumns maps each MapInfo property to a column
 * and tags it with the schema version that added it. GetFirstForClientAndUser returns the first
 * row belonging to the session's current client and user. The column list is built on first use
 * and cached in a static field shared by all instances.
 */
package com.solrerix.tablet2.gis.repositories;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.android.core.data.SQLRepositoryColumn;
import com.solrerix.android.core.data.SQLRepositoryColumnDataType;
import com.solrerix.tablet2.gis.MapInfo;
import com.solrerix.tablet2.providers.SessionVariablesProvider;

import java.util.ArrayList;

@Singleton
public class MapInfoSQLRepository extends SQLRepository<MapInfo>
{
    //region PrivateMembers

    private @Inject transient SessionVariablesProvider _sessionVariablesProvider;

    private static final String TABLE_NAME = "mapinfo";
    private static final String DATABASE_NAME = "mapinfo.db";
    /**
     * Version 3 matches the newest column, deactived_layers; base_map_id came with version 2 and
     * the rest with version 1.
     */
    private static final int DATABASE_VERSION = 3;

    private static ArrayList<SQLRepositoryColumn> _columns;

    //endregion PrivateMembers

    //region Constructor

    @Inject
    public MapInfoSQLRepository(Context context)
    {
        super(context, DATABASE_NAME, TABLE_NAME, DATABASE_VERSION, MapInfo.class);
    }

    //endregion Constructor

    //region PublicMethods

    @Override
    public ArrayList<SQLRepositoryColumn> GetColumns()
    {
        // The list is built only while the static cache is empty; each later call on any instance
        // reuses it.
        if (_columns == null)
        {
            _columns = new ArrayList<>();
            SQLRepositoryColumn col = new SQLRepositoryColumn();
            col.IsPrimaryKey = true;
            col.Name = "_id";
            col.Property = "ID";
            col.Type = SQLRepositoryColumnDataType.IntegerPrimaryKey;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.IsPrimaryKey = false;
            col.Name = "client_id";
            col.Property = "ClientID";
            col.Type = SQLRepositoryColumnDataType.Integer;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.IsPrimaryKey = false;
            col.Name = "user_name";
            col.Property = "UserName";
            col.Type = SQLRepositoryColumnDataType.String;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            // map_id, the four extent bounds and base_map_id are the same kinds of values the
            // bookmark table keeps per row, apart from base_map_id.
            col = new SQLRepositoryColumn();
            col.IsPrimaryKey = false;
            col.Name = "map_id";
            col.Property = "MapID";
            col.Type = SQLRepositoryColumnDataType.Integer;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.IsPrimaryKey = false;
            col.Name = "x_min";
            col.Property = "XMin";
            col.Type = SQLRepositoryColumnDataType.Double;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.IsPrimaryKey = false;
            col.Name = "y_min";
            col.Property = "YMin";
            col.Type = SQLRepositoryColumnDataType.Double;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.IsPrimaryKey = false;
            col.Name = "x_max";
            col.Property = "XMax";
            col.Type = SQLRepositoryColumnDataType.Double;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.IsPrimaryKey = false;
            col.Name = "y_max";
            col.Property = "YMax";
            col.Type = SQLRepositoryColumnDataType.Double;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.IsPrimaryKey = false;
            col.Name = "base_map_id";
            col.Property = "BaseMapID";
            col.Type = SQLRepositoryColumnDataType.Integer;
            // Tagged version 2, so it is newer than the ID, owner and extent columns that all
            // carry version 1.
            col.VersionColumnWasAdded = 2;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            // Name and Property are spelled differently here: Name is the table column and
            // Property the MapInfo member it fills, so each must be kept as written to stay
            // matched.
            col.Name = "deactived_layers";
            col.Property = "DeactivatedLayers";
            col.Type = SQLRepositoryColumnDataType.String;
            col.VersionColumnWasAdded = 3;
            _columns.add(col);
        }

        return _columns;
    }

    public MapInfo GetFirstForClientAndUser()
    {
        // Unlike the bookmark filter, equals is called on the session user, so a row with a null
        // UserName fails to match instead of throwing, while a null session user would throw. The
        // first row meeting both conditions is returned.
        return GetFirstFor(item -> item.ClientID == _sessionVariablesProvider.getCurrentClientID()
                && _sessionVariablesProvider.getCurrentUser().equals(item.UserName));
    }

    //endregion PublicMethods
}
