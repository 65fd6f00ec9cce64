/*
 * Top-level payload of the offline data request, pairing business records with dataset
 * descriptors.
 */
package com.solrerix.rest.offline;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrerix.core.serialization.ArrayType;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OfflineData implements Serializable {

    @ArrayType(OfflineBO.class)
    public ArrayList<OfflineBO> BusinessObjects;

    @ArrayType(OfflineDataset.class)
    public ArrayList<OfflineDataset> DataSets;

    /**
     * Both lists start empty, so a response that leaves out either key still gives non-null lists.
     */
    public OfflineData(){
        BusinessObjects = new ArrayList<>();
        DataSets = new ArrayList<>();
    }
}
