package com.solrerix.tablet2.gis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrerix.core.serialization.ArrayType;

import java.io.Serializable;
import java.util.ArrayList;

/// <summary>
/// Represents a 1:1 relationship between an asset unit (FL09) and a map service layer.
/// </summary>
@JsonIgnoreProperties(ignoreUnknown = true)
public class MapServiceDetailLayer implements Serializable
{
	/**
	 * Jackson binds JSON properties to these public fields by name, and unknown properties are
	 * ignored.
	 */
	static final long serialVersionUID = 1;

	public int ID;
	public int ServiceID;
	public String LayerName;
	public int LayerIndex;
	public String Url;
	/// <summary>
	/// Set to null when the application should pick the id field name itself.
	/// </summary>
	public String IdFieldNameField;
	public int AssetInventoryId;
	/// <summary>
	/// FL09's with main inspection type for gis.
	/// </summary>
	@ArrayType(InspectionType.class)
	public ArrayList<InspectionType> InspectionTypes;
	/// <summary>
	/// FL03s description, or for layers a description. Used to match a layer or service list selection with the inspection type.
	/// </summary>
	public String AssetInventoryDescription;
	/// <summary>
	/// The common id field name is the key field on the layer view that can match up either Streets.StreetSegID or Parcels.MasterParcel.
	/// </summary>
	public String CommonIdFieldName;
	/// <summary>
	/// The common id for streets 'StreetId - # String', and for parcels: 'MasterParcel - # Long'
	/// </summary>
	public boolean CommonIdIsString;
	/// <summary>
	/// Alias name for the common id field name.
	/// </summary>
	public String AliasNameForCommonIdField;
	/// <summary>
	/// The AssetType we should use to create work orders for the service for either streets or parcels.  This would be a category code
	/// </summary>
	public String DefaultCategoryCode;
	/// <summary>
	/// The AssetType we should use to create work orders for the service for either streets or parcels.  This would be an actual field name to use.
	/// </summary>
	public String FieldNameForDefaultCategoryCode;
	/// <summary>
	/// Alias name of the field named by FieldNameForDefaultCategoryCode.
	/// </summary>
	public String AliasNameForDefaultCategoryCode;
	/// <summary>
	/// Alias name of the field named by IdFieldNameField.
	/// </summary>
	public String AliasNameForIdField;
	public int ClientID;
	public int ModuleId;

	public String toString()
	{
		// A null part prints as "null", for example "Streets - null".
		return AssetInventoryDescription + " - " + AliasNameForCommonIdField;
	}
}
