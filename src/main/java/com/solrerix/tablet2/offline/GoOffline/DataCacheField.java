/*
 * Jackson-mapped form field detail for cached offline data, carrying coded lookup values, category
 * lookups, a two-dimensional string table and header information; unknown JSON properties are
 * ignored.
 */
package com.solrerix.tablet2.offline.GoOffline;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrerix.core.serialization.Array2DType;
import com.solrerix.core.serialization.ArrayType;
import com.solrerix.rest.forms.FormFieldDetail;
import com.solrerix.rest.lookups.CategoryCodedValue;
import com.solrerix.rest.lookups.CodedValue;
import com.solrerix.rest.lookups.HeaderInformation;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DataCacheField extends FormFieldDetail
{
    @ArrayType(CodedValue.class)
    public ArrayList<CodedValue> CodeTypeLookupValues;
    @ArrayType(CategoryCodedValue.class)
    public ArrayList<CategoryCodedValue> CategoryCodeLookupValues;
    /**
     * The element type is given by annotation because Java erases the generic parameters of the
     * nested lists at runtime.
     */
    @Array2DType(String.class)
    public ArrayList<ArrayList<String>> Values;
    public HeaderInformation Headers;
}
