/*
 * Stores ModuleInfo records in a repository backed by the moduleinfo.db database at schema version
 * 2, table module, with Guice keeping one instance per injector. GetColumns maps each column name
 * to a ModuleInfo field and tags it with the schema version that added it. The first six columns
 * come from version 1, and IsMenu plus the three URLs come from version 2.
 */
package com.solrerix.tablet2.ui.modules;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.android.core.data.SQLRepositoryColumn;
import com.solrerix.android.core.data.SQLRepositoryColumnDataType;

import java.util.ArrayList;

@Singleton
public class ModuleInfoSQLRepository extends SQLRepository<ModuleInfo> {

	private static final String DATABASE_NAME = "moduleinfo.db";
	/**
	 * Kept equal to the highest VersionColumnWasAdded in GetColumns, which is 2.
	 */
	private static final int DATABASE_VERSION = 2;

	private static final String TABLE_NAME = "module";

	/**
	 * Static cache, built on the first GetColumns call; every later call on any instance returns
	 * the same list.
	 */
	private static ArrayList<SQLRepositoryColumn> _columns;

	@Inject
	public ModuleInfoSQLRepository(Context context) {
		super(context, DATABASE_NAME, TABLE_NAME, DATABASE_VERSION, ModuleInfo.class);
	}

	@Override
	public ArrayList<SQLRepositoryColumn> GetColumns() {
		if (_columns == null) {
			_columns = new ArrayList<>();

			SQLRepositoryColumn col = new SQLRepositoryColumn();
			// _id is the integer primary key and maps to ID.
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

			col = new SQLRepositoryColumn();
			col.IsPrimaryKey = false;
			col.Name = "module_id";
			col.Property = "ModuleID";
			col.Type = SQLRepositoryColumnDataType.Integer;
			col.VersionColumnWasAdded = 1;
			_columns.add(col);

			col = new SQLRepositoryColumn();
			col.IsPrimaryKey = false;
			col.Name = "module_name";
			col.Property = "ModuleName";
			col.Type = SQLRepositoryColumnDataType.String;
			col.VersionColumnWasAdded = 1;
			_columns.add(col);

			col = new SQLRepositoryColumn();
			col.IsPrimaryKey = false;
			// The leading underscore keeps this column name from clashing with the SQL keyword
			// ORDER.
			col.Name = "_order";
			col.Property = "Order";
			col.Type = SQLRepositoryColumnDataType.Integer;
			col.VersionColumnWasAdded = 1;
			_columns.add(col);

			col = new SQLRepositoryColumn();
			col.IsPrimaryKey = false;
			col.Name = "_isMenu";
			col.Property = "IsMenu";
			col.Type = SQLRepositoryColumnDataType.Boolean;
			// Version 2 additions start here. A version 1 table lacks this column and the three
			// URL columns below.
			col.VersionColumnWasAdded = 2;
			_columns.add(col);

			col = new SQLRepositoryColumn();
			col.IsPrimaryKey = false;
			col.Name = "_dataUrl";
			col.Property = "DataUrl";
			col.Type = SQLRepositoryColumnDataType.String;
			col.VersionColumnWasAdded = 2;
			_columns.add(col);

			col = new SQLRepositoryColumn();
			col.IsPrimaryKey = false;
			col.Name = "_formUrl";
			col.Property = "FormUrl";
			col.Type = SQLRepositoryColumnDataType.String;
			col.VersionColumnWasAdded = 2;
			_columns.add(col);

			col = new SQLRepositoryColumn();
			col.IsPrimaryKey = false;
			col.Name = "_viewUrl";
			col.Property = "ViewUrl";
			col.Type = SQLRepositoryColumnDataType.String;
			col.VersionColumnWasAdded = 2;
			_columns.add(col);
		}
		return _columns;
	}
}
