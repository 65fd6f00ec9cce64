/*
 * Data types that a repository column can be declared with.
 */
package com.solrerix.android.core.data;

public enum SQLRepositoryColumnDataType {
	Integer,
	String,
	IntegerPrimaryKey,
	Double,
	Boolean,
	Date,
	Blob
}
