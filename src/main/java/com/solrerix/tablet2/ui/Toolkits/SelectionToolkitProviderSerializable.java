/*
 * Holds the serializable state for SelectionToolkitProvider: the toolkits that require a
 * selection, and the URL that reports which of them are currently unavailable.
 */
package com.solrerix.tablet2.ui.Toolkits;

import com.solrerix.core.serialization.ArrayType;
import com.solrerix.rest.toolkits.ToolkitView;

import java.io.Serializable;
import java.util.ArrayList;

public class SelectionToolkitProviderSerializable implements Serializable {
    @ArrayType(ToolkitView.class)
    public ArrayList<ToolkitView> ToolkitsThatRequireSelection;
    public String UrlForListOfConditionallyUnavailableTools;
}
