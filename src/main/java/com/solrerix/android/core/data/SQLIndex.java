package com.solrerix.android.core.data;

/**
 * Plain holder; the two version fields bound when this index exists.
 */
public class SQLIndex {
	/** The index name. */
	public String IndexName;
	/** The list of columns in the index. */
	public String ColumnList;
	/** The version that the index was introduced. */
	public int VersionIndexWasAdded;
	/** The version that the index was removed. */
	public int VersionIndexWasRemoved;
}
