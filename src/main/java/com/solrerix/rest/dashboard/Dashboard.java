/*
 * Jackson-bound record for one dashboard, with a number, a name and a list of DashboardFrame
 * items; JSON properties without a matching field are skipped on read.
 */
package com.solrerix.rest.dashboard;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrerix.core.serialization.ArrayType;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Dashboard implements Serializable {

    public int AutoNumber;
    public String Name;
    @Deprecated
    public short Sequence;
    @Deprecated
    public int PreferenceID;
    @ArrayType(DashboardFrame.class)
    public ArrayList<DashboardFrame> Items;
    public String ItemsUrl;

    @Override
    public String toString() {
        // Returns Name as is, so it is null when Name is unset.
        return Name;
    }
}
