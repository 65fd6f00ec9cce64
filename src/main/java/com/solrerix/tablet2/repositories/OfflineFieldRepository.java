/*
 * Caches form field definitions on the device, one row per field, keyed by the URL they were
 * fetched from and by data owner and data-life IDs. AddFields copies each FormFieldDetail into an
 * OfflineField and stores it, with the whole loop passed to RunAsTransaction. getFieldsBy returns
 * the fields for a URL, trying the ?FORMAT=JSON form first. GetFieldFor attaches the form
 * repository's database as FORMREPO and uses a subquery to reach fields from a form URL. Every
 * read is limited to rows owned by either of the two owner IDs from the injected
 * DataOwnerRepository, so reads need field injection to have finished.
 */
package com.solrerix.tablet2.repositories;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.android.core.data.SQLIndex;
import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.android.core.data.SQLRepositoryColumn;
import com.solrerix.android.core.data.SQLRepositoryColumnDataType;
import com.solrerix.rest.forms.FormFieldDetail;
import com.solrerix.tablet2.repositories.dataobjects.OfflineField;

import java.util.ArrayList;

@Singleton
public class OfflineFieldRepository extends SQLRepository<OfflineField> {

    private static final String DATABASE_NAME = "OfflineFieldRepo.db";
    private static final int DATABASE_VERSION = 5;
    private static final String TABLE_NAME = "OfflineFieldRepo";

    @Inject
    public OfflineFieldRepository(Context context) {
        super(context, DATABASE_NAME, TABLE_NAME, DATABASE_VERSION, OfflineField.class);
    }

    /**
     * Built on the first GetColumns call and then shared by all instances, since it is static.
     */
    private static ArrayList<SQLRepositoryColumn> _columns;

    @Override
    public ArrayList<SQLRepositoryColumn> GetColumns() {

        if (_columns == null) {
            _columns = new ArrayList<>();

            SQLRepositoryColumn column = new SQLRepositoryColumn();
            column.IsPrimaryKey = true;
            column.Name = "ID";
            column.Property = "ID";
            column.Type = SQLRepositoryColumnDataType.IntegerPrimaryKey;
            column.VersionColumnWasAdded = 1;
            _columns.add(column);

            // Special- we will always key off this column:
            column = new SQLRepositoryColumn();
            // getFieldsBy compares this value upper-cased, while GetFieldFor compares it exactly
            // against the form table's ItemsUrl.
            column.Name = "FieldsURL";
            column.Property = "FieldsURL";
            column.Type = SQLRepositoryColumnDataType.String;
            column.VersionColumnWasAdded = 1;
            _columns.add(column);


            column = new SQLRepositoryColumn();
            column.Name = "AffectsOtherProperties";
            column.Property = "AffectsOtherProperties";
            column.Type = SQLRepositoryColumnDataType.Boolean;
            column.VersionColumnWasAdded = 1;
            _columns.add(column);

            // A plain Integer copied from the source field, not the key; ID is the primary key of
            // this table.
            column = new SQLRepositoryColumn();
            column.Name = "AutoNumber";
            column.Property = "AutoNumber";
            column.Type = SQLRepositoryColumnDataType.Integer;
            column.VersionColumnWasAdded = 1;
            _columns.add(column);

            column = new SQLRepositoryColumn();
            column.Name = "ComponentType";
            column.Property = "ComponentType";
            column.Type = SQLRepositoryColumnDataType.String;
            column.VersionColumnWasAdded = 1;
            _columns.add(column);

            column = new SQLRepositoryColumn();
            column.Name = "DefaultValue";
            column.Property = "DefaultValue";
            column.Type = SQLRepositoryColumnDataType.String;
            column.VersionColumnWasAdded = 1;
            _columns.add(column);


            column = new SQLRepositoryColumn();
            column.Name = "DisplayName";
            column.Property = "DisplayName";
            column.Type = SQLRepositoryColumnDataType.String;
            column.VersionColumnWasAdded = 1;
            _columns.add(column);


            column = new SQLRepositoryColumn();
            column.Name = "EstimatedHeight";
            column.Property = "EstimatedHeight";
            column.Type = SQLRepositoryColumnDataType.Integer;
            column.VersionColumnWasAdded = 1;
            _columns.add(column);


            column = new SQLRepositoryColumn();
            column.Name = "EstimatedWidth";
            column.Property = "EstimatedWidth";
            column.Type = SQLRepositoryColumnDataType.Integer;
            column.VersionColumnWasAdded = 1;
            _columns.add(column);


            column = new SQLRepositoryColumn();
            column.Name = "FieldName";
            column.Property = "FieldName";
            column.Type = SQLRepositoryColumnDataType.String;
            column.VersionColumnWasAdded = 1;
            _columns.add(column);

            column = new SQLRepositoryColumn();
            column.Name = "FieldType";
            column.Property = "FieldType";
            column.Type = SQLRepositoryColumnDataType.String;
            column.VersionColumnWasAdded = 1;
            _columns.add(column);

            column = new SQLRepositoryColumn();
            column.Name = "LookupDefinitionUrl";
            column.Property = "LookupDefinitionUrl";
            column.Type = SQLRepositoryColumnDataType.String;
            column.VersionColumnWasAdded = 1;
            _columns.add(column);

            column = new SQLRepositoryColumn();
            column.Name = "LookupDefinitionVerb";
            column.Property = "LookupDefinitionVerb";
            column.Type = SQLRepositoryColumnDataType.String;
            column.VersionColumnWasAdded = 1;
            _columns.add(column);

            column = new SQLRepositoryColumn();
            column.Name = "LookupUrl";
            column.Property = "LookupUrl";
            column.Type = SQLRepositoryColumnDataType.String;
            column.VersionColumnWasAdded = 1;
            _columns.add(column);


            column = new SQLRepositoryColumn();
            column.Name = "Mask";
            column.Property = "Mask";
            column.Type = SQLRepositoryColumnDataType.String;
            column.VersionColumnWasAdded = 1;
            _columns.add(column);


            column = new SQLRepositoryColumn();
            column.Name = "PropertiesToDisplayInsteadOfThisProperty";
            column.Property = "PropertiesToDisplayInsteadOfThisProperty";
            column.Type = SQLRepositoryColumnDataType.String;
            column.VersionColumnWasAdded = 1;
            _columns.add(column);

            column = new SQLRepositoryColumn();
            column.Name = "PropertyName";
            column.Property = "PropertyName";
            column.Type = SQLRepositoryColumnDataType.String;
            column.VersionColumnWasAdded = 1;
            _columns.add(column);


            column = new SQLRepositoryColumn();
            column.Name = "ReadOnly";
            column.Property = "ReadOnly";
            column.Type = SQLRepositoryColumnDataType.Boolean;
            column.VersionColumnWasAdded = 1;
            _columns.add(column);


            column = new SQLRepositoryColumn();
            column.Name = "Required";
            column.Property = "Required";
            column.Type = SQLRepositoryColumnDataType.Boolean;
            column.VersionColumnWasAdded = 1;
            _columns.add(column);

            column = new SQLRepositoryColumn();
            column.Name = "SpecialCategoryFilteredLookup";
            column.Property = "SpecialCategoryFilteredLookup";
            column.Type = SQLRepositoryColumnDataType.String;
            column.VersionColumnWasAdded = 1;
            _columns.add(column);


            column = new SQLRepositoryColumn();
            column.Name = "TypePropertyForCode";
            column.Property = "TypePropertyForCode";
            column.Type = SQLRepositoryColumnDataType.String;
            column.VersionColumnWasAdded = 1;
            _columns.add(column);

            column = new SQLRepositoryColumn();
            column.Name = "Width";
            column.Property = "Width";
            column.Type = SQLRepositoryColumnDataType.Integer;
            column.VersionColumnWasAdded = 1;
            _columns.add(column);


            column = new SQLRepositoryColumn();
            column.Name = "XPosition";
            column.Property = "XPosition";
            column.Type = SQLRepositoryColumnDataType.Integer;
            column.VersionColumnWasAdded = 1;
            _columns.add(column);


            column = new SQLRepositoryColumn();
            column.Name = "YPosition";
            column.Property = "YPosition";
            column.Type = SQLRepositoryColumnDataType.Integer;
            column.VersionColumnWasAdded = 1;
            _columns.add(column);


            // DataOwnerID (version 2), DataLifeID (version 3) and DefaultValueToNow (version 5)
            // are the later additions; version 4 adds no column, only the IndexDataLife index.
            column = new SQLRepositoryColumn();
            column.Name = "DataOwnerID";
            column.Property = "DataOwnerID";
            column.Type = SQLRepositoryColumnDataType.Integer;
            column.VersionColumnWasAdded = 2;
            _columns.add(column);


            column = new SQLRepositoryColumn();
            column.Name = "DataLifeID";
            column.Property = "DataLifeID";
            column.Type = SQLRepositoryColumnDataType.Integer;
            column.VersionColumnWasAdded = 3;
            _columns.add(column);


            column = new SQLRepositoryColumn();
            column.Name = "DefaultValueToNow";
            column.Property = "DefaultValueToNow";
            column.Type = SQLRepositoryColumnDataType.Boolean;
            column.VersionColumnWasAdded = 5;
            _columns.add(column);

        }

        return _columns;
    }

    @Override
    protected ArrayList<SQLIndex> GetIndexes() {
        ArrayList<SQLIndex> ret = new ArrayList<>();

        SQLIndex index = new SQLIndex();
        // Pairs the owner ID with FieldsURL, the two values that every read here filters on
        // together.
        index.VersionIndexWasAdded = 2;
        index.IndexName = "indexURLByOwner";
        index.ColumnList = "DataOwnerID, FieldsURL";
        ret.add(index);

        index = new SQLIndex();
        index.VersionIndexWasAdded = 4;
        index.IndexName = "IndexDataLife";
        index.ColumnList = "DataLifeID";
        ret.add(index);


        return ret;
    }
    /**
     * Both repositories are field-injected after construction. GetFieldFor needs _formRepo for its
     * attached table, and every read needs _ownerRepo for the owner filter.
     */
    @Inject
    OfflineFormRepository _formRepo;
    @Inject
    DataOwnerRepository _ownerRepo;

    /**
     * Every field is stored with the same URL, owner ID and data-life ID, and the whole loop is
     * the lambda handed to RunAsTransaction. An empty list passes a lambda that inserts nothing.
     */
    public void AddFields(final String fieldsURL, final ArrayList<FormFieldDetail> fields, final int dataOwnerId, final int dataLifeId) {
        RunAsTransaction(() -> {
            for (FormFieldDetail field : fields) {
                AddField(fieldsURL, field, dataOwnerId, dataLifeId);
            }

        });
    }

    /**
     * Sets the three values supplied by the caller, copies the rest from the source, and returns
     * whatever Add gives back for the new row.
     */
    public int AddField(String fieldsURL, FormFieldDetail field, int dataOwnerId, int dataLifeId) {
        OfflineField ret = new OfflineField();
        ret.FieldsURL = fieldsURL;
        ret.DataOwnerID = dataOwnerId;
        ret.DataLifeID = dataLifeId;
        CopyField(field, ret);
        return Add(ret);
    }

    /**
     * Copies every stored column except ID, FieldsURL, DataOwnerID and DataLifeID; the last three
     * are set by AddField, and the key ID is not set here. A column added to GetColumns needs a
     * line here too, or new rows keep the OfflineField default for it.
     */
    private void CopyField(FormFieldDetail source, OfflineField target) {
        target.AffectsOtherProperties = source.AffectsOtherProperties;
        target.AutoNumber = source.AutoNumber;
        target.ComponentType = source.ComponentType;
        target.DefaultValue = source.DefaultValue;
        target.DefaultValueToNow = source.DefaultValueToNow;
        target.DisplayName = source.DisplayName;
        target.EstimatedHeight = source.EstimatedHeight;
        target.EstimatedWidth = source.EstimatedWidth;
        target.FieldName = source.FieldName;
        target.FieldType = source.FieldType;
        target.LookupDefinitionUrl = source.LookupDefinitionUrl;
        target.LookupDefinitionVerb = source.LookupDefinitionVerb;
        target.LookupUrl = source.LookupUrl;
        target.Mask = source.Mask;
        target.PropertiesToDisplayInsteadOfThisProperty = source.PropertiesToDisplayInsteadOfThisProperty;
        target.PropertyName = source.PropertyName;
        target.ReadOnly = source.ReadOnly;
        target.Required = source.Required;
        target.SpecialCategoryFilteredLookup = source.SpecialCategoryFilteredLookup;
        target.TypePropertyForCode = source.TypePropertyForCode;
        target.Width = source.Width;
        target.XPosition = source.XPosition;
        target.YPosition = source.YPosition;
    }

    /**
     * Example: for api/Fields the first query compares upper(FieldsURL) with
     * API/FIELDS?FORMAT=JSON, and only if that finds nothing does the second compare it with
     * API/FIELDS. A null url throws NullPointerException at toUpperCase.
     */
    public ArrayList<OfflineField> getFieldsBy(String url) {

        // Quotes are doubled so the URL is taken literally inside the SQL string literal
        String safeUrl = url.toUpperCase().replace("'", "''");

        // Allow for hits on field URLs stored with ?format=json:
        ArrayList<OfflineField> retThis = GetBySQL("where upper(FieldsURL) = '" + safeUrl + "?FORMAT=JSON' and (DataOwnerID = " + _ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")");
        // A non-empty suffix match is returned at once, so rows stored under both forms never mix
        // in one result.
        if (retThis.size() > 0) {
            return retThis;
        }

        // Otherwise look up the plain URL:
        return GetBySQL("where upper(FieldsURL) = '" + safeUrl + "' and (DataOwnerID = " + _ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")");
    }
    /**
     * Synchronized on this singleton, so concurrent calls, including the AttachTo step on the
     * readable database, run one at a time.
     */
    public synchronized OfflineField GetFieldFor(String mainOrActionUrl, String fieldName) {

        // Returns null before touching the database when either argument is missing.
        if (mainOrActionUrl == null || fieldName == null) return null;

        // The form table lives in the other repository's database file; attaching it under the
        // alias FORMREPO lets one query read from both.
        AttachTo(getReadableDatabase(), this._formRepo, "FORMREPO");

        // The table name qualifies the subquery's columns, and FORMREPO plus the same name
        // identifies the attached table they come from.
        String table = _formRepo.get_tableName();
        // Both owner IDs are turned into text once and reused in the subquery and in the outer
        // condition.
        String ownerID = String.valueOf(_ownerRepo.GetCurrentClientAsOwner().ID);
        String userAndOwnerID = String.valueOf(_ownerRepo.GetCurrentUserAndClientAsOwner().ID);


        // Quotes are doubled so the values are taken literally inside the SQL string literals
        mainOrActionUrl = mainOrActionUrl.toUpperCase().replace("'", "''");
        fieldName = fieldName.toUpperCase().replace("'", "''");


        // The subquery picks the ItemsUrl of each form row whose upper-cased FormURL matches and
        // which belongs to either owner. Fields then qualify when their FieldsURL equals one of
        // those values exactly, with no case folding, their upper-cased PropertyName matches, and
        // they belong to either owner themselves. Example: a form at x/Form with ItemsUrl x/Items
        // returns the first field stored under x/Items with that property name.
        return GetFirstBySQL("where FieldsURL in " +
                "(Select " + table + ".ItemsUrl from FORMREPO." + this._formRepo.get_tableName() + " where upper(" + table + ".FormURL) = '" + mainOrActionUrl + "' and " +
                "(" + table + ".DataOwnerID = " + ownerID + " OR " + table + ".DataOwnerID = " + userAndOwnerID + "))" +
                " and upper(PropertyName) = '" + fieldName + "' and (DataOwnerID = " + ownerID + " OR " + "DataOwnerID = " + userAndOwnerID + ")");
    }

}
