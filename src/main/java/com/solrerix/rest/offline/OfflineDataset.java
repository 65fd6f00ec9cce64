/*
 * Describes one dataset in the offline payload: a module id, a data URL and its record ids stored
 * as a comma-separated string.
 */
package com.solrerix.rest.offline;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrerix.core.enumeration.Linq;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OfflineDataset implements Serializable {
    public int ModuleID;
    public String RecordIds;
    public String DataUrl;

    /**
     * Spaces are stripped before splitting, so "1, 2,3" gives [1, 2, 3]. A null or empty string
     * gives an empty list, and a non-numeric entry makes Integer.parseInt throw
     * NumberFormatException.
     */
    public ArrayList<Integer> getRecordIds(){
        if(RecordIds == null || TextUtils.isEmpty(RecordIds)){
            return new ArrayList<>();
        }

        return Linq.Select(Arrays.asList(RecordIds.replace(" ", "").split(",")), x -> Integer.parseInt(x));
    }
}
