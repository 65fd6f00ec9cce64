/*
 * Declares a deprecated local table of map layer records keyed by _id, holding a client ID, user
 * name and checked state per row. All storage and querying come from SQLRepository. This class
 * only supplies the database name, table name, schema version and column list. The list is built
 * on first use and cached in a static field, so every instance shares it.
 */
package com.solrerix.tablet2.gis.repositories;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.android.core.data.SQLRepositoryColumn;
import com.solrerix.android.core.data.SQLRepositoryColumnDataType;
import com.solrerix.tablet2.gis.MapLayer;

import java.util.ArrayList;

@Singleton
@Deprecated
public class LayerSQLRepository extends SQLRepository<MapLayer>
{
    //region PrivateMembers

    private static final String TABLE_NAME = "layers";
    private static final String DATABASE_NAME = "layers.db";
    /**
     * Every column in GetColumns is tagged version 1, equal to this value, so the schema has no
     * column newer than its first version.
     */
    private static final int DATABASE_VERSION = 1;

    private static ArrayList<SQLRepositoryColumn> _columns;

    //endregion PrivateMembers

    //region Constructor

    @Inject
    public LayerSQLRepository(Context context)
    {
        super(context, DATABASE_NAME, TABLE_NAME, DATABASE_VERSION, MapLayer.class);
    }

    //endregion Constructor

    //region PublicMethods

    @Override
    public ArrayList<SQLRepositoryColumn> GetColumns()
    {
        // The list is built only while the static cache is empty; each later call on any instance
        // returns that same list.
        if (_columns == null)
        {
            _columns = new ArrayList<>();
            SQLRepositoryColumn col = new SQLRepositoryColumn();
            col.IsPrimaryKey = true;
            col.Name = "_id";
            // _id is bound to the ID property as the integer primary key, the only key column in
            // this table.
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

            col = new SQLRepositoryColumn();
            col.IsPrimaryKey = false;
            col.Name = "checked_state";
            col.Property = "CheckedState";
            col.Type = SQLRepositoryColumnDataType.Boolean;
            col.VersionColumnWasAdded = 1;
            // checked_state holds the Boolean CheckedState property; the four columns here make up
            // the whole row layout.
            _columns.add(col);
        }

        return _columns;
    }

    //endregion PublicMethods
}
