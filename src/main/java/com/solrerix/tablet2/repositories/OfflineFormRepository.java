/*
 * Caches form descriptions for offline use, one row per form keyed by its URL. Add copies
 * AutoNumber, DataUrl, ItemsUrl and ModuleId from a REST Form into an OfflineForm row stamped with
 * owner and life IDs. Lookups go through getFormBy, which matches the URL case-insensitively,
 * first with a "?FORMAT=JSON" suffix and then bare, limited to rows owned by the current client or
 * the current user-and-client owner. hasFormAlready and GetDefaultFormFor build on getFormBy, and
 * GetDefaultFormFor asks OfflineModuleViewRepository for a module's default form URL.
 */
package com.solrerix.tablet2.repositories;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.android.core.data.SQLIndex;
import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.android.core.data.SQLRepositoryColumn;
import com.solrerix.android.core.data.SQLRepositoryColumnDataType;
import com.solrerix.rest.forms.Form;
import com.solrerix.tablet2.repositories.dataobjects.OfflineForm;
import com.solrerix.tablet2.repositories.dataobjects.OfflineModuleView;

import java.util.ArrayList;

@Singleton
public class OfflineFormRepository extends SQLRepository<OfflineForm> {

    /**
     * Static cache filled once by GetColumns and shared by all instances.
     */
    private static ArrayList<SQLRepositoryColumn> _columns;

    private static final String TABLE_NAME = "OfflineFormRepo";
    private static final String DATABASE_NAME = "OfflineFormRepo.db";
    private static final int DATABASE_VERSION = 4;
    /**
     * Both repositories are field-injected and so are not yet set while the constructor runs; the
     * lookup methods depend on them.
     */
    @Inject DataOwnerRepository _ownerRepo;
    @Inject OfflineModuleViewRepository _offlineModuleViewRepository;

    /**
     * Eight columns: ID, FormURL, AutoNumber, DataUrl, ItemsUrl and ModuleId at version 1,
     * DataOwnerID at 2 and DataLifeID at 3.
     */
    @Override
    public ArrayList<SQLRepositoryColumn> GetColumns() {
        if (_columns == null) {
            _columns = new ArrayList<SQLRepositoryColumn>();


            SQLRepositoryColumn idColumn = new SQLRepositoryColumn();
            idColumn.IsPrimaryKey = true;
            idColumn.Name = "ID";
            idColumn.Property = "ID";
            idColumn.Type = SQLRepositoryColumnDataType.IntegerPrimaryKey;
            idColumn.VersionColumnWasAdded = 1;

            _columns.add(idColumn);

            SQLRepositoryColumn urlCol = new SQLRepositoryColumn();
            urlCol.Name = "FormURL";
            urlCol.Property = "FormURL";
            urlCol.Type = SQLRepositoryColumnDataType.String;
            urlCol.VersionColumnWasAdded = 1;

            _columns.add(urlCol);

            SQLRepositoryColumn an = new SQLRepositoryColumn();
            an.Name = "AutoNumber";
            an.Property = "AutoNumber";
            an.Type = SQLRepositoryColumnDataType.Integer;
            an.VersionColumnWasAdded = 1;

            _columns.add(an);

            SQLRepositoryColumn dataUrl = new SQLRepositoryColumn();
            dataUrl.Name = "DataUrl";
            dataUrl.Property = "DataUrl";
            dataUrl.Type = SQLRepositoryColumnDataType.String;
            dataUrl.VersionColumnWasAdded = 1;

            _columns.add(dataUrl);

            SQLRepositoryColumn itemUrl = new SQLRepositoryColumn();
            itemUrl.Name = "ItemsUrl";
            itemUrl.Property = "ItemsUrl";
            itemUrl.Type = SQLRepositoryColumnDataType.String;
            itemUrl.VersionColumnWasAdded = 1;

            _columns.add(itemUrl);

            SQLRepositoryColumn moduleId = new SQLRepositoryColumn();
            moduleId.Name = "ModuleId";
            moduleId.Property = "ModuleId";
            moduleId.Type = SQLRepositoryColumnDataType.Integer;
            moduleId.VersionColumnWasAdded = 1;

            _columns.add(moduleId);

            SQLRepositoryColumn ownerColumn = new SQLRepositoryColumn();
            ownerColumn.Name = "DataOwnerID";
            ownerColumn.Property = "DataOwnerID";
            ownerColumn.Type = SQLRepositoryColumnDataType.Integer;
            ownerColumn.VersionColumnWasAdded = 2;

            _columns.add(ownerColumn);

            SQLRepositoryColumn dataLifeColumn = new SQLRepositoryColumn();
            dataLifeColumn.Name = "DataLifeID";
            dataLifeColumn.Property = "DataLifeID";
            dataLifeColumn.Type = SQLRepositoryColumnDataType.Integer;
            dataLifeColumn.VersionColumnWasAdded = 3;

            _columns.add(dataLifeColumn);
        }

        return _columns;
    }

    /**
     * New list per call: an index on DataOwnerID, the column every lookup here filters on, and one
     * on DataLifeID.
     */
    @Override
    protected ArrayList<SQLIndex> GetIndexes() {
        ArrayList<SQLIndex> indexes = new ArrayList<SQLIndex>();

        SQLIndex index = new SQLIndex();
        index.VersionIndexWasAdded = 2;
        index.IndexName = "indexByOwner";
        index.ColumnList = "DataOwnerID";
        indexes.add(index);

        SQLIndex index2 = new SQLIndex();
        index2.VersionIndexWasAdded = 4;
        index2.IndexName = "IndexDataLife";
        index2.ColumnList = "DataLifeID";
        indexes.add(index2);

        return indexes;
    }

    @Inject
    public OfflineFormRepository(Context context) {
        super(context, DATABASE_NAME, TABLE_NAME, DATABASE_VERSION, OfflineForm.class);
    }

    /**
     * True when getFormBy finds a row under either URL form for the current owners.
     */
    public boolean hasFormAlready(String url) {
        return getFormBy(url) != null;
    }

    /**
     * url must not be null, since toUpperCase is called on it directly.
     */
    public OfflineForm getFormBy(String url) {

        // Try the URL with the JSON format suffix first, then the bare URL
        OfflineForm offlineForm = GetFirstBySQL("where upper(FormURL) = '"+ url.toUpperCase().replace("'", "''") + "?FORMAT=JSON' and (DataOwnerID = "+ _ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = "+ _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")");
        if (offlineForm != null) return offlineForm;

        // Reached only when no suffixed row exists for these owners; returns the bare-URL match or
        // whatever GetFirstBySQL gives when there is none.
        return GetFirstBySQL("where upper(FormURL) = '"+ url.toUpperCase().replace("'", "''") + "' and (DataOwnerID = "+ _ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = "+ _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")");
    }

    /**
     * All forms for the current client or user-and-client owner, with no ORDER BY, so the order is
     * not fixed.
     */
    public ArrayList<OfflineForm> getByDataOwner() {
        return GetBySQL("where (DataOwnerID = "+ _ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = "+ _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")");
    }

    /**
     * The final Add(newForm) resolves to the base-class insert, because its argument is an
     * OfflineForm. FormURL is stored as given, and getFormBy later matches it with or without the
     * "?FORMAT=JSON" suffix.
     */
    public void Add(Form form, String formUrl, int ownerID, int lifeID) {
        OfflineForm newForm = new OfflineForm();
        newForm.FormURL = formUrl;
        newForm.DataOwnerID = ownerID;
        newForm.DataLifeID = lifeID;
        CopyForm(newForm, form);
        Add(newForm);
    }

    /**
     * Copies only the four form properties the table stores besides URL, owner, life and ID.
     */
    private void CopyForm(OfflineForm newForm, Form form) {
        newForm.AutoNumber = form.AutoNumber;
        newForm.DataUrl = form.DataUrl;
        newForm.ItemsUrl = form.ItemsUrl;
        newForm.ModuleId = form.ModuleId;
    }

    /**
     * Returns null when the module has no default view or that view has no form URL; otherwise it
     * resolves the URL through getFormBy, so the form must also belong to the current owners.
     */
    public OfflineForm GetDefaultFormFor(int moduleId) {
        OfflineModuleView defaultViewFor = _offlineModuleViewRepository.getDefaultViewFor(moduleId);

        if (defaultViewFor == null || defaultViewFor.FormUrl == null) {
            return null;
        }

        return getFormBy(defaultViewFor.FormUrl);
    }
}
