/*
 * Model for a document record from the server. Jackson ignores unknown properties, and
 * JSONSerializerIgnore keeps the two last-modified fields out of outgoing JSON.
 */
package com.solrerix.rest.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrerix.core.serialization.JSONSerializerIgnore;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Document implements Serializable {

    public boolean ObjectCanBeDeleted;
    public boolean ObjectCanBeEdited;
    public int AutoNumber;
    public String Description;
    public String PropertiesThatAreDynamicallyReadonly;
    public String BrokenRulesDisplayString;
    public String DataUrl;
    public boolean IsWebpage;
    public String Path;
    public String UserFriendlyUniqueValue;
    @JSONSerializerIgnore
    public String LastModifiedDate;
    @JSONSerializerIgnore
    public String LastModifiedTime;

    @Override
    public String toString()
    {
        // The stored timestamp must be year-month-day, a literal T, then hour:minute:second with
        // no zone, and it is parsed in the default time zone.
        DateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        Date date = null;
        try {
            date = simpleDate.parse(LastModifiedDate);
            // The date is reformatted as month/day/year after a dash, so the text reads as the
            // description followed by the date.
            return Description + " - " + new SimpleDateFormat("MM/dd/yyyy").format(date);
        }
        catch(ParseException pe)
        {
            return Description;
        }
        catch(Throwable t)
        {
            // Any other failure, such as a null LastModifiedDate, also falls back to the plain
            // description.
            return Description;
        }
    }
}
