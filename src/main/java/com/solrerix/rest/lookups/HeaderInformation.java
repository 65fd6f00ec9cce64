package com.solrerix.rest.lookups;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HeaderInformation {
    public String Headers; // a comma separated list of strings to represent the headers
    public String HeaderToPullValueFrom; // a string or null representing the header we will pull the input value from

    /**
     * Builds a new list on every call, and a null Headers gives an empty list. For example, "Code,
     * Name" gives ["Code", "Name"].
     */
    public ArrayList<String> getHeaders() {
        if (Headers == null) {
            return new ArrayList<>();
        }
        String[] split = Headers.split(",");
        ArrayList<String> result = new ArrayList<>();
        for (String s : split) {
            result.add(s.trim());
        }
        return result;
    }

    /**
     * Returns -1 when no header is named or when the name is not among the trimmed headers. The
     * match is case-sensitive.
     */
    public int getIndexOfHeaderToPullValueFrom() {
        if (HeaderToPullValueFrom == null) {
            return -1;
        }
        return  getHeaders().indexOf(HeaderToPullValueFrom.trim());
    }
}
