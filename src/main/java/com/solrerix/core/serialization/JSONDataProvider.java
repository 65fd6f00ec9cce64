package com.solrerix.core.serialization;

import java.util.ArrayList;

/**
 * Supplies the element names and their values, which JSONSerializer collects into a map and writes
 * as one JSON object.
 */
public abstract class JSONDataProvider<T> {
    /**
     * @return
     *      An array of the names of the properties to serialize.
     */
    public abstract ArrayList<String> getElementsToSerialize();

    /**
     *
     * @param element
     *      The element to retrieve.
     * @return
     *      The value for the given element name returned by getElementsToSerialize.
     */
    public abstract Object getValueForElement(String element);

    /**
     * @return
     *  The node to root this data in.
     */
    public abstract String getRootNode();

    /**
     * @return
     *      whether or not to sort the elements being serialized.
     */
    public boolean shouldSort(){
        return true;
    }
}
