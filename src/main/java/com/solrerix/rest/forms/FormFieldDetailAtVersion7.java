/*
 * Older field description with nearly the same properties, lacking the range, hidden and
 * default-to-now fields. Its type checks match component names only, never numeric codes. All
 * predicates go through isComponentType; isTime relies on isDate, which also reads FieldName and
 * Mask. It also offers a helper that scales the estimated width.
 */
package com.solrerix.rest.forms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FormFieldDetailAtVersion7  implements Serializable 
{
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
	public String TypePropertyForCode;
	public String PropertiesToDisplayInsteadOfThisProperty;
	public int Width;
	public int EstimatedHeight;
	public int EstimatedWidth;
	public int XPosition;
	public int YPosition;
	public int AutoNumber;
	
	@Override
	public String toString()
	{
		return this.DisplayName + " {X:" + this.XPosition + " Y:" + this.YPosition + " H:" + this.EstimatedHeight + " W:" + this.EstimatedWidth + "}";
	}
	
	//scales the estimated width by the given factor
	public int GetEstimatedWidthDivision(double div)
	{
		// The cast truncates toward zero. For example, EstimatedWidth 200 with div 0.33 gives
		// 66.0, so the result is 66.
		return (int) (this.EstimatedWidth * div);
	}
	
	public boolean isText()
	{
		// Only the name form is accepted here. A ComponentType of "3" does not count as text.
		return isComponentType("TextFieldComponent");
	}
	
	public boolean isBuilding()
	{
		return isComponentType("BuildingComponent");
	}
	
	public boolean isDateOrTime()
	{
		return isComponentType("DateTimeComponent");
	}
	
	public boolean isDate()
	{
		boolean returnValue = false;
		
		// This uses the same date rule as the newer class. FieldName containing "DT" decides for
		// date-time components, and otherwise one of the two date masks decides.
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
		// True only for a date-time component that is not classified as a date.
		return isDateOrTime() && (!isDate());
	}
	
	public boolean isBoolean()
	{
		return isComponentType("BooleanComponent");
	}
	
	public boolean isNumeric()
	{
		return isComponentType("NumberComponent");
	}
	
	public boolean isMemo()
	{
		return isComponentType("MemoComponent");
	}
	
	public boolean isCodeType()
	{
		return isComponentType("CodeTypeComponent");
	}
	
	public boolean isTimeCode()
	{
		return isComponentType("TimeCodeComponent");
	}
	
	public boolean isStreet()
	{
		return isComponentType("StreetComponent");
	}
	
	public boolean isValueLookup()
	{
		return isComponentType("ValueLookupComponent");
	}
	public boolean isProjectNumber()
	{
		return isComponentType("ProjectNumberComponent");
	}
	public boolean isAccountNumber()
	{
		return isComponentType("AccountNumberComponent");
	}
	
	public boolean isWorkAsset()
	{
		return isComponentType("WorkAssetComponent");
	}
	
	public boolean isWorkFlow()
	{
		// Matches the same thirteen workflow component names as the newer class, without their
		// codes.
		return isComponentType("SupervisorComponent") || isComponentType("ProblemComponent") || isComponentType("ActionComponent") || isComponentType("CauseComponent") || isComponentType("AssignerComponent") || isComponentType("CrewComponent") || isComponentType("LeadWorkerComponent") || isComponentType("ClassificationComponent") || isComponentType("EmployeeComponent") || isComponentType("ContractorComponent") || isComponentType("FluidComponent") || isComponentType("MaterialComponent") || isComponentType("EquipmentComponent");
	}
	
	public boolean isCategory()
	{
		return isComponentType("CategoryComponent");
	}
	
	public boolean isLabel()
	{
		return isComponentType("LabelComponent");
	}
	
	public boolean isBehavior()
	{
		return isComponentType("BehaviorComponent");
	}
	
	public boolean isBreak()
	{
		return isComponentType("BreakComponent");
	}
	
	public boolean isComponentType(String type)
	{
		boolean result = false;
		
		// Null ComponentType yields false. Matching is exact and case-sensitive.
		if ((this.ComponentType != null) && this.ComponentType.equals(type))
		{
			result = true;
		}
		return result;
	}
}
