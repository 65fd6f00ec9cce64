/*
 * Jackson-mapped module view for offline caching, holding its columns, an embedded DataCacheForm,
 * a URL and nested child views of this same type; unknown JSON properties are ignored.
 */
package com.solrerix.tablet2.offline.GoOffline;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrerix.core.serialization.ArrayType;
import com.solrerix.rest.views.ModuleView;
import com.solrerix.rest.views.ViewColumnDetail;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DataCacheView extends ModuleView
{
	@ArrayType(ViewColumnDetail.class)
    public ArrayList<ViewColumnDetail> Columns;
	public DataCacheForm Form;
	public String Url;
	@ArrayType(DataCacheView.class)
    public ArrayList<DataCacheView> ChildViews;
}
