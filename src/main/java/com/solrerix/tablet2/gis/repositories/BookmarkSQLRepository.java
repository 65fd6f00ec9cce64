/*
 * Keeps map bookmarks as rows of a local table through the shared SQLRepository base, which is
 * given the database name, table name, schema version and Bookmark class. GetColumns describes how
 * each Bookmark property maps to a column and which schema version added it. GetByMapID narrows
 * stored rows to the current session's client and user for one map. Add converts a bookmark's
 * extent to Web Mercator, marks it so, and only then passes it to the base class to save.
 */
package com.solrerix.tablet2.gis.repositories;

import android.content.Context;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.android.core.data.SQLRepositoryColumn;
import com.solrerix.android.core.data.SQLRepositoryColumnDataType;
import com.solrerix.tablet2.gis.Bookmark;
import com.solrerix.tablet2.providers.SessionVariablesProvider;

import java.util.ArrayList;

@Singleton
public class BookmarkSQLRepository extends SQLRepository<Bookmark>
{
    //region PrivateMembers

    private static final String TABLE_NAME = "favorites";
    private static final String DATABASE_NAME = "favorites.db";
    /**
     * Version 2 matches the highest VersionColumnWasAdded in GetColumns, which belongs to the
     * is_mercator column.
     */
    private static final int DATABASE_VERSION = 2;

    @Inject SessionVariablesProvider _sessionVars;
    /**
     * Filled on the first GetColumns call and, being static, shared by every instance; later calls
     * return the same list object.
     */
    private static ArrayList<SQLRepositoryColumn> _columns;
    /**
     * Every extent saved through Add is projected into this reference, so stored bounds share one
     * coordinate system.
     */
    public static final SpatialReference WEB_MERCATOR = SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE);

    //endregion PrivateMembers

    //region Constructor

    @Inject
    public BookmarkSQLRepository(Context context)
    {
        super(context, DATABASE_NAME, TABLE_NAME, DATABASE_VERSION, Bookmark.class);
    }

    //endregion Constructor

    //region PublicMethods

    @Override
    public ArrayList<SQLRepositoryColumn> GetColumns()
    {
        if (_columns == null)
        {
            _columns = new ArrayList<>();

            SQLRepositoryColumn col = new SQLRepositoryColumn();
            col.IsPrimaryKey = true;
            col.Name = "_id";
            col.Property = "ID";
            col.Type = SQLRepositoryColumnDataType.IntegerPrimaryKey;
            // Each column records the schema version that introduced it; all columns here except
            // is_mercator carry version 1.
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.Name = "name";
            col.Property = "BookmarkName";
            col.Type = SQLRepositoryColumnDataType.String;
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
            col.Name = "is_mercator";
            col.Property = "IsMercator";
            col.Type = SQLRepositoryColumnDataType.Boolean;
            // The only version 2 column, matching DATABASE_VERSION; Add sets it true for each
            // bookmark it saves.
            col.VersionColumnWasAdded = 2;
            _columns.add(col);
        }

        return _columns;
    }

    public ArrayList<Bookmark> GetByMapID(int mapID)
    {
        // Session values are read for each row as the filter runs, so results follow the client
        // and user current at call time, and all three conditions must hold. equals is called on
        // the stored UserName, so rows are expected to carry a non-null user name.
        return GetAllFor(item -> item.ClientID == _sessionVars.getCurrentClientID()
                && item.UserName.equals(_sessionVars.getCurrentUser())
                && item.MapID == mapID);
    }

    public void Add(Bookmark instance, SpatialReference spatialReference)
    {
        // Projects the bookmark's envelope from the caller's reference into Web Mercator; the cast
        // relies on the projected result being an Envelope.
        Envelope env = (Envelope)GeometryEngine.project(instance.GetEnvelope(), spatialReference, WEB_MERCATOR);
        instance.XMin = env.getXMin();
        instance.YMin = env.getYMin();
        instance.XMax = env.getXMax();
        instance.YMax = env.getYMax();
        // Bounds and flag are written onto the passed Bookmark itself before super.Add, so the
        // saved row and the caller's object both hold the projected values, not the original ones.
        instance.IsMercator = true;

        super.Add(instance);
    }

    //endregion PublicMethods
}
