/*
 * Keeps business objects created while offline, storing each one's property values as a serialized
 * blob together with its data URL, owner and data-life IDs. AddFor writes such a row. GetFor reads
 * the first row for the current owners whose URL matches case-insensitively, with or without a
 * "?FORMAT=JSON" suffix, and rebuilds a ModuleBusinessObject from its blob.
 */
package com.solrerix.tablet2.repositories;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.android.core.data.SQLRepositoryColumn;
import com.solrerix.android.core.data.SQLRepositoryColumnDataType;
import com.solrerix.core.HelperMethods;
import com.solrerix.rest.core.ModuleBusinessObject;
import com.solrerix.rest.core.PropertyValue;
import com.solrerix.tablet2.repositories.dataobjects.OfflineNewObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

@Singleton
public class OfflineNewObjectRepository extends SQLRepository<OfflineNewObject>
{
	private static final String DATABASE_NAME = "OfflineNewObjectRepository.db";
	/**
	 * All five columns in GetColumns are tagged version 1, matching this value.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "OfflineNewObjectRepository";

	@Inject
	public OfflineNewObjectRepository(Context context) 
	{
		super(context, DATABASE_NAME, TABLE_NAME, DATABASE_VERSION, OfflineNewObject.class);
	}

	/**
	 * Static, so GetColumns builds the list once and every instance shares it.
	 */
	private static ArrayList<SQLRepositoryColumn> _columns;
	
	/**
	 * Injected after construction; supplies the client and user-and-client owner IDs that GetFor
	 * filters on.
	 */
	@Inject
	DataOwnerRepository _ownerRepo;
	
	@Override
	public  ArrayList<SQLRepositoryColumn> GetColumns() 
	{
	    if  (_columns == null)
	    {                                    
	    	_columns = new ArrayList<SQLRepositoryColumn>();
	
	    	SQLRepositoryColumn column;
	        
	    	column = new SQLRepositoryColumn();
	    	column.IsPrimaryKey = true;
	    	column.Name = "ID";
	    	column.Property = "ID";
	    	column.Type = SQLRepositoryColumnDataType.IntegerPrimaryKey;     
	    	column.VersionColumnWasAdded = 1;
	        _columns.add(column);
	            
	        column = new SQLRepositoryColumn();
	        column.Name = "DataURL";
	   		column.Property = "DataURL";
	    	column.Type = SQLRepositoryColumnDataType.String;
	    	column.VersionColumnWasAdded = 1;
	        _columns.add(column);
	        
	        column = new SQLRepositoryColumn();
	        column.Name = "PropertyValues";
	    	column.Property = "PropertyValues";
	    	column.Type = SQLRepositoryColumnDataType.Blob;
	    	column.VersionColumnWasAdded = 1;
	        _columns.add(column);
	        
	        column = new SQLRepositoryColumn();
	        column.Name = "DataOwnerID";
		   	column.Property = "DataOwnerID";
		   	column.Type = SQLRepositoryColumnDataType.Integer;
		    column.VersionColumnWasAdded = 1;
		   	_columns.add(column);
		   	
		   	column = new SQLRepositoryColumn();
	        column.Name = "DataLifeID";
		   	column.Property = "DataLifeID";
		   	column.Type = SQLRepositoryColumnDataType.Integer;
		    column.VersionColumnWasAdded = 1;
		   	_columns.add(column);
	    }
	    
	    return _columns;
	}
	
	/**
	 * Returns whatever Add returns for the new row; the owner ID is stored as passed, so GetFor
	 * finds the row only if it equals one of the current owner IDs.
	 */
	public int AddFor(String dataUrl, ModuleBusinessObject bo, int dataLife, int dataOwner)
	{
		OfflineNewObject newObj = new OfflineNewObject();
		newObj.DataURL = dataUrl;
		try {
			newObj.PropertyValues = bo.getPropertyValuesAsBlob();
		} catch (IOException e) {
			// The checked IOException from getPropertyValuesAsBlob is rethrown unchecked, so
			// callers of AddFor see a RuntimeException wrapping it.
			throw new RuntimeException(e);
		}
		newObj.DataLifeID = dataLife;
		newObj.DataOwnerID = dataOwner;
		return Add(newObj);
	}
	
	@SuppressWarnings("unchecked")
	public ModuleBusinessObject GetFor(String dataUrl) throws IOException, ClassNotFoundException
	{
		//first try with '?FORMAT=JSON' at the end of the url
		OfflineNewObject obj = GetFirstBySQL("where upper(DataURL) = upper('" + EscapeSql(dataUrl) + "?FORMAT=JSON') and (DataOwnerID = " +
			_ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")");
		
		if (obj != null)
			return new ModuleBusinessObject((HashMap<String, PropertyValue>) HelperMethods.ConvertBlobToObject(obj.PropertyValues, true));
		
		//then try the data url without '?FORMAT=JSON' at the end
		obj = GetFirstBySQL("where upper(DataURL) = upper('" + EscapeSql(dataUrl) + "') and (DataOwnerID = " +
			_ownerRepo.GetCurrentClientAsOwner().ID + " OR DataOwnerID = " + _ownerRepo.GetCurrentUserAndClientAsOwner().ID + ")");
		
		// Null when neither form of the URL has a row for the current owners.
		return (obj != null) 
			? new ModuleBusinessObject((HashMap<String, PropertyValue>) HelperMethods.ConvertBlobToObject(obj.PropertyValues, true))
			: null;
	}

	//doubles single quotes so a value can sit inside a quoted SQL literal
	private static String EscapeSql(String value)
	{
		// O'Brien becomes O''Brien; a null dataUrl returns null, and string concatenation then
		// writes the text null into the query.
		return (value == null) ? null : value.replace("'", "''");
	}
}
