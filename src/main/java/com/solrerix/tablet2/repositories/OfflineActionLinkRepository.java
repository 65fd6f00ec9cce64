/*
 * Stores copies of ActionLink objects in a local table, grouped by data URL ID. SaveByDataURL
 * copies each ActionLink into an OfflineActionLink row, optionally replacing the data URL's
 * earlier set. The Get methods pick single links back out by data URL, operation, name and
 * document flag, returning the first match or null. The schema is versioned: in version 3 the
 * OfflineObjectKeyID column and its index are dropped and the DataURLID column and a DataURLID
 * index are added.
 */
package com.solrerix.tablet2.repositories;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.android.core.data.SQLIndex;
import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.android.core.data.SQLRepositoryColumn;
import com.solrerix.android.core.data.SQLRepositoryColumnDataType;
import com.solrerix.rest.core.ActionLink;
import com.solrerix.tablet2.repositories.dataobjects.OfflineActionLink;

import java.util.ArrayList;

@Singleton
@Deprecated
public class OfflineActionLinkRepository extends SQLRepository<OfflineActionLink> {

    @Inject
    public OfflineActionLinkRepository(Context context) {
        // Version 3 is the highest version used by any column or index declared below.
        super(context, "OfflineActionLink.db", "OfflineActionLink", 3, OfflineActionLink.class);
    }

    private static ArrayList<SQLRepositoryColumn> _columns;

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
            col.Name = "OfflineObjectKeyID";
            col.Property = "OfflineObjectKeyID";
            col.Type = SQLRepositoryColumnDataType.Integer;
            col.VersionColumnWasAdded = 1;
            // Marked as removed in version 3, the same version in which DataURLID is added.
            col.VersionColumnWasRemoved = 3;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.Name = "DataURLID";
            col.Property = "DataURLID";
            col.Type = SQLRepositoryColumnDataType.Integer;
            col.VersionColumnWasAdded = 3;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            // IsChild and Document are Boolean columns, and the queries below compare them to 0
            // and 1.
            col.Name = "IsChild";
            col.Property = "IsChild";
            col.Type = SQLRepositoryColumnDataType.Boolean;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.Name = "ModuleID";
            col.Property = "ModuleID";
            col.Type = SQLRepositoryColumnDataType.Integer;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.Name = "Name";
            col.Property = "Name";
            col.Type = SQLRepositoryColumnDataType.String;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.Name = "Operation";
            col.Property = "Operation";
            col.Type = SQLRepositoryColumnDataType.String;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.Name = "Url";
            col.Property = "Url";
            col.Type = SQLRepositoryColumnDataType.String;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);

            col = new SQLRepositoryColumn();
            col.Name = "Document";
            col.Property = "Document";
            col.Type = SQLRepositoryColumnDataType.Boolean;
            col.VersionColumnWasAdded = 1;
            _columns.add(col);
        }
        return _columns;
    }

    private static final String DATABASE_NAME = "OfflineActionLink.db";
    private static final int DATABASE_VERSION = 3;
    private static final String TABLE_NAME = "OfflineActionLink";


    @Override
    protected ArrayList<SQLIndex> GetIndexes() {

        // A new list is built on every call instead of being cached. indexChildren covered
        // OfflineObjectKeyID from version 2 until 3, and indexDataURL covers DataURLID from
        // version 3, the column every lookup below filters on except GetFirstLinkWithURL.
        ArrayList<SQLIndex> result = new ArrayList<>();
        SQLIndex ndx;

        ndx = new SQLIndex();
        ndx.VersionIndexWasAdded = 2;
        ndx.VersionIndexWasRemoved = 3;
        ndx.IndexName = "indexChildren";
        ndx.ColumnList = "OfflineObjectKeyID";
        result.add(ndx);

        ndx = new SQLIndex();
        ndx.VersionIndexWasAdded = 3;
        ndx.IndexName = "indexDataURL";
        ndx.ColumnList = "DataURLID";
        result.add(ndx);

        return result;
    }

    /**
     * With clearExisting true, the data URL's existing links are deleted first, so the call
     * replaces them; with false, saving the same links twice leaves two copies. DeleteBySQL
     * receives the bare condition, whereas the Get methods pass a clause that starts with where.
     */
    public void SaveByDataURL(int dataURLID, ArrayList<ActionLink> actionLinks, boolean clearExisting) {
        if (clearExisting) {
            DeleteBySQL("DataURLID = " + dataURLID);
        }

        ArrayList<OfflineActionLink> newLinks = new ArrayList<>();
        for (ActionLink link : actionLinks) {
            OfflineActionLink newLink = new OfflineActionLink();
            // Each copy starts with ID 0. Only the fields assigned here are carried over from the
            // ActionLink.
            newLink.ID = 0;
            newLink.DataURLID = dataURLID;
            newLink.IsChild = link.IsChild;
            newLink.ModuleID = link.ModuleID;
            newLink.Name = link.Name;
            newLink.Operation = link.Operation;
            newLink.Url = link.Url;
            newLink.Document = link.Document;
            newLinks.add(newLink);
        }
        // All copies go to a single Add call; an empty actionLinks list yields an empty list here.
        Add(newLinks);
    }

    public ArrayList<OfflineActionLink> GetForDataURL(int dataUrlID) {
        return GetBySQL("where DataURLID = " + dataUrlID);
    }

    public OfflineActionLink GetFirstLinkWithURL(String url) {
        // Quotes are doubled so the value stays inside the SQL string literal
        String escapedUrl = url == null ? null : url.replace("'", "''");
        return GetFirstBySQL("where upper(Url) = upper('" + escapedUrl + "')");
    }

    public OfflineActionLink GetViewLinkFor(int moduleID, int dataUrlID) {
        // Selects the non-child, non-document GET link named View for one module within the data
        // URL. If several rows match, the first one the query returns is used.
        ArrayList<OfflineActionLink> result = GetBySQL("where DataURLID = " + dataUrlID + " AND IsChild = 0 AND upper(Operation) = 'GET' AND upper(Name) = 'VIEW' AND Document = 0 AND ModuleID = " + moduleID);
        if (result.size() > 0) return result.get(0);
        return null;
    }

    /**
     * Document links of the POST kind are told apart only by Name: UPLOAD DOCUMENT here and ADD
     * DOCUMENT in GetDocumentAddWebLinkFor, both with Document = 1.
     */
    public OfflineActionLink GetDocumentAddLinkFor(int dataUrlID) {
        ArrayList<OfflineActionLink> result = GetBySQL("where upper(Operation) = 'POST' AND upper(Name) = 'UPLOAD DOCUMENT' AND Document = 1 AND DataURLID = " + dataUrlID);
        if (result.size() > 0) return result.get(0);
        return null;
    }

    /**
     * Uses the same filter as GetDocumentAddLinkFor except that the name must be ADD DOCUMENT.
     */
    public OfflineActionLink GetDocumentAddWebLinkFor(int dataUrlID) {
        ArrayList<OfflineActionLink> result = GetBySQL("where upper(Operation) = 'POST' AND upper(Name) = 'ADD DOCUMENT' AND Document = 1 AND DataURLID = " + dataUrlID);
        if (result.size() > 0) return result.get(0);
        return null;
    }

    /**
     * Has no name filter, so any GET document link for the data URL can match, and the first one
     * the query returns wins.
     */
    public OfflineActionLink GetDocumentViewLinkFor(int dataUrlID) {
        ArrayList<OfflineActionLink> result = GetBySQL("where upper(Operation) = 'GET' AND Document = 1 AND DataURLID = " + dataUrlID);
        if (result.size() > 0) return result.get(0);
        return null;
    }



}
