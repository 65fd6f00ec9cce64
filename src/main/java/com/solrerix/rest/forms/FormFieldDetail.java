/*
 * Describes one form field as read from JSON: its names, component type, lookup and mask settings,
 * layout position and size, and optional numeric range. The is* predicates all go through
 * isComponentType, which compares ComponentType exactly; each one accepts either a component name
 * or a numeric code string. isDate and isTime also look at FieldName and Mask, and isTime depends
 * on isDate. toString gives a compact layout summary for logging.
 */
package com.solrerix.rest.forms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FormFieldDetail implements Serializable 
{
	/**
	 * Fixed serialization id, so serialized instances stay compatible across builds as long as
	 * this value is unchanged.
	 */
	static final long serialVersionUID = 2474580218005521859L;
	
	public boolean ReadOnly;
	public boolean Required;
	public boolean AffectsOtherProperties;

	public String FieldName;
	public String PropertyName;
	public String DisplayName;
	public String ComponentType;
	public String FieldType;
	public String SpecialCategoryFilteredLookup;
	public String LookupDefinitionVerb;
	public String LookupDefinitionUrl;
	public String LookupUrl;
	public String Mask;
	public String DefaultValue;
	public boolean DefaultValueToNow;
	public String TypePropertyForCode;
	public String PropertiesToDisplayInsteadOfThisProperty;
	public int Width;
	public int EstimatedHeight;
	public int EstimatedWidth;
	public int XPosition;
	public int YPosition;
	public int AutoNumber;
	
	/**
	 * Boxed Double, so a range bound that is absent from the JSON stays null instead of becoming
	 * 0.
	 */
	public Double MinRange;
	public Double MaxRange;

	public boolean Hidden;
	
	@Override
	public String toString()
	{
		// Prints the display name with position and estimated size. For example, "Status" at 10,20
		// with height 30 and width 100 gives "Status {X:10 Y:20 H:30 W:100}".
		return this.DisplayName + " {X:" + this.XPosition + " Y:" + this.YPosition + " H:" + this.EstimatedHeight + " W:" + this.EstimatedWidth + "}";
	}
	
	public boolean isText()
	{
		// Each type check accepts two spellings of the same component, here "TextFieldComponent"
		// or "3".
		return isComponentType("TextFieldComponent") || isComponentType("3");
	}
	
	public boolean isBuilding()
	{
		return isComponentType("BuildingComponent") || isComponentType("9");
	}
	
	public boolean isDateOrTime()
	{
		return isComponentType("DateTimeComponent") || isComponentType("2");
	}
	
	public boolean isDate()
	{
		boolean returnValue = false;
		
		// A date-time component counts as a date when its FieldName contains "DT". Otherwise any
		// field whose mask is exactly "mm/dd/yyyy" or "dd/mm/yyyy" counts as a date, even if it is
		// not a date-time component.
		if (isDateOrTime() && this.FieldName.contains("DT"))
		{
			returnValue = true;
		}
		else if ((Mask != null) && (Mask.equals("mm/dd/yyyy") || Mask.equals("dd/mm/yyyy")))
		{
			returnValue = true;
		}
		
		return returnValue;
	}

	public boolean isTime()
	{
		// A date-time component that isDate rejects is treated as a time. For example,
		// "DateTimeComponent" with FieldName "START_TM" and a null Mask gives true.
		return isDateOrTime() && (!isDate());
	}
	
	public boolean isBoolean()
	{
		return isComponentType("BooleanComponent") || isComponentType("17");
	}
	
	public boolean isNumeric()
	{
		return isComponentType("NumberComponent") || isComponentType("1");
	}
	
	public boolean isMemo()
	{
		return isComponentType("MemoComponent") || isComponentType("4");
	}
	
	public boolean isCodeType()
	{
		return isComponentType("CodeTypeComponent") || isComponentType("5");
	}
	
	public boolean isTimeCode()
	{
		return isComponentType("TimeCodeComponent") || isComponentType("31");
	}
	
	public boolean isStreet()
	{
		return isComponentType("StreetComponent") || isComponentType("10");
	}
	
	public boolean isValueLookup()
	{
		return isComponentType("ValueLookupComponent") || isComponentType("6");
	}
	public boolean isProjectNumber()
	{
		return isComponentType("ProjectNumberComponent") || isComponentType("33");
	}
	public boolean isAccountNumber()
	{
		return isComponentType("AccountNumberComponent") || isComponentType("32");
	}
	
	public boolean isWorkAsset()
	{
		return isComponentType("WorkAssetComponent") || isComponentType("16");
	}
	
	public boolean isWorkFlow()
	{
		// Matches thirteen component types, each by name or by its code, and returns true on the
		// first match.
		return isComponentType("SupervisorComponent") || isComponentType("13") || 
			   isComponentType("ProblemComponent") || isComponentType("15") || 
			   isComponentType("ActionComponent") || isComponentType("23") || 
			   isComponentType("CauseComponent") || isComponentType("14") || 
			   isComponentType("AssignerComponent") || isComponentType("22") || 
			   isComponentType("CrewComponent") || isComponentType("24") || 
			   isComponentType("LeadWorkerComponent") || isComponentType("21") || 
			   isComponentType("ClassificationComponent") || isComponentType("25") || 
			   isComponentType("EmployeeComponent") || isComponentType("26") ||
			   isComponentType("ContractorComponent") || isComponentType("27") || 
			   isComponentType("FluidComponent") || isComponentType("29") || 
			   isComponentType("MaterialComponent") || isComponentType("30") || 
			   isComponentType("EquipmentComponent") || isComponentType("28");
	}
	
	public boolean isCategory()
	{
		return isComponentType("CategoryComponent") || isComponentType("12");
	}
	
	public boolean isLabel()
	{
		return isComponentType("LabelComponent") || isComponentType("7");
	}
	
	public boolean isBehavior()
	{
		return isComponentType("BehaviorComponent") || isComponentType("11");
	}
	
	public boolean isBreak()
	{
		return isComponentType("BreakComponent") || isComponentType("8");
	}
	
	public boolean isComponentType(String type)
	{
		boolean result = false;
		
		// A null ComponentType never matches. The comparison is case-sensitive, so
		// "textfieldcomponent" is not a text field.
		if ((this.ComponentType != null) && this.ComponentType.equals(type))
		{
			result = true;
		}
		return result;
	}
	
	public boolean isFileUploadComponent()
	{
		// Matches the name "FileUpload" exactly as written, or the code "34".
		return isComponentType("FileUpload") || isComponentType("34");
	}
	
	public boolean isImageFieldComponent()
	{
		return isComponentType("ImageFieldComponent") || isComponentType("35");
	}

	public boolean isIntersectionComponent()
	{
		return isComponentType("IntersectionComponent") || isComponentType("36");
	}

	public boolean isSignature()
	{
		return isComponentType("SignatureComponent") || isComponentType("39");
	}
}
