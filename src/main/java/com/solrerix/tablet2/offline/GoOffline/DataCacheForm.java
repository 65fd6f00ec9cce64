/*
 * Form subclass whose Fields list holds DataCacheField entries, with the ArrayType annotation
 * naming the element class; unknown JSON properties are ignored.
 */
package com.solrerix.tablet2.offline.GoOffline;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrerix.core.serialization.ArrayType;
import com.solrerix.rest.forms.Form;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DataCacheForm extends Form
{
	@ArrayType(DataCacheField.class)
	public ArrayList<DataCacheField> Fields;
}
