/*
 * Keeps a table of URLs, each tagged with an owner ID and a data life ID. GetFor finds a URL for
 * the current client or user-and-client owner, preferring a stored ?FORMAT=JSON form. Add stores a
 * new row and returns it with its ID set.
 */
package com.solrerix.tablet2.repositories;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.android.core.data.SQLIndex;
import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.android.core.data.SQLRepositoryColumn;
import com.solrerix.android.core.data.SQLRepositoryColumnDataType;
import com.solrerix.tablet2.repositories.dataobjects.OfflineDataURL;

import java.util.ArrayList;

@Singleton
public class OfflineDataURLRepository extends SQLRepository<OfflineDataURL> {

    private final static String DATABASE_NAME = "OfflineDataURL.db";
    /**
     * Version 4 matches the index added last, IndexDataLife.
     */
    private final static int DATABASE_VERSION = 4;
    private static final String TABLE_NAME = "OfflineDataURL";

    /**
     * Cached statically and built on the first GetColumns call, then reused.
     */
    private static ArrayList<SQLRepositoryColumn> _columns;
    @Override
    public ArrayList<SQLRepositoryColumn> GetColumns(){
        if (_columns == null) {
            _columns = new ArrayList<>();

            SQLRepositoryColumn col = new SQLRepositoryColumn();
            col.IsPrimaryKey = true;
            col.Name = "ID";
            col.Property = "ID";
            col.Type = SQLRepositoryColumnDataType.IntegerPrimaryKey;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.Name = "URL";
            col.Property = "URL";
            col.Type = SQLRepositoryColumnDataType.String;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.Name = "DataOwnerID";
            col.Property = "DataOwnerID";
            col.Type = SQLRepositoryColumnDataType.Integer;
            col.VersionColumnWasAdded = 2;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.Name = "DataLifeID";
            col.Property = "DataLifeID";
            col.Type = SQLRepositoryColumnDataType.Integer;
            col.VersionColumnWasAdded = 3;
            _columns.add(col);
        }
        return _columns;
    }

    @Override
    protected ArrayList<SQLIndex> GetIndexes() {
        ArrayList<SQLIndex> ret = new ArrayList<>();

        SQLIndex idx = new SQLIndex();
        // indexOwner starts at version 2, the same version that adds the DataOwnerID column.
        idx.VersionIndexWasAdded = 2;
        idx.IndexName = "indexOwner";
        idx.ColumnList = "DataOwnerID";
        ret.add(idx);

        idx = new SQLIndex();
        idx.VersionIndexWasAdded = 4;
        idx.IndexName = "IndexDataLife";
        idx.ColumnList = "DataLifeID";
        ret.add(idx);

        return ret;
    }

    @Inject
    @SuppressWarnings("CanBeFinal")
    DataOwnerRepository _ownerRepo;

    @Inject
    public OfflineDataURLRepository(Context context) {
        super(context, DATABASE_NAME, TABLE_NAME, DATABASE_VERSION, OfflineDataURL.class);
    }

    /**
     * A null URL returns null before any query runs. Each query takes the first row of the list,
     * and null comes back only when neither URL form matches.
     */
    public OfflineDataURL GetFor(String url) {
        if (url == null) return null;
        // Upper-casing matches upper(URL), so the comparison ignores case. Doubling single quotes
        // keeps the URL inside the SQL literal.
        String escapedUrl = url.toUpperCase().replace("'", "''");
        String query = "where upper(URL) = '" + escapedUrl + "?FORMAT=JSON' and (DataOwnerID = "+ _ownerRepo.GetCurrentClientAsOwner().ID +
                        " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")";
        ArrayList<OfflineDataURL> ret  = GetBySQL(query);
        if (ret.size() > 0) return ret.get(0);

        query = "where upper(URL) = '" + escapedUrl + "' and (DataOwnerID = " + _ownerRepo.GetCurrentClientAsOwner().ID +
                        " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")";
        ret  = GetBySQL(query);
        if (ret.size() > 0) return ret.get(0);

        return null;
    }

    /**
     * There is no existence check here, unlike the Add in OfflineDataSetEntryRepository, so
     * calling it twice stores two rows.
     */
    public OfflineDataURL Add(String url, int dataOwnerID, int dataLifeID) {
        OfflineDataURL ret = new OfflineDataURL();
        ret.URL = url;
        ret.DataOwnerID = dataOwnerID;
        ret.DataLifeID = dataLifeID;
        // The int returned by the base Add becomes the object's ID, and the same object is
        // returned to the caller.
        ret.ID = Add(ret);
        return ret;
    }

}
