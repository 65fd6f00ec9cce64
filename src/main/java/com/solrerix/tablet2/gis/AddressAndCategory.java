/*
 * Address record used as a module business object. It is filled either from a street-line
 * attribute map in a constructor or from geocoder-style attributes in ParseAddress. Each parsed
 * part is kept both in a public field and, through setPropertyValue, as a named property on the
 * base object. The public constructors run RoboInject before anything else, and toString joins
 * Building and Street.
 */
package com.solrerix.tablet2.gis;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.rest.communication.ICurrentRestClientProvider;
import com.solrerix.rest.core.ModuleBusinessObject;

import java.io.Serializable;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AddressAndCategory extends ModuleBusinessObject implements Serializable{

    @Inject
    ICurrentRestClientProvider _RESTClientProvider;

    public String Building;
    public String Street;
    public String City;
    public String State;
    public String Zip;
    public String Match_addr;
    private String _defaultCategory;

    public boolean IsFromShowInMap = false;

    public String CategoryCode;

    /**
     * Creates an instance with no injection and no default category, so ParseAddress would set
     * CategoryCode to null.
     */
    private AddressAndCategory()
    {

    }
    public AddressAndCategory(Context alocatedContext, String defaultCategory)
    {
        AndroidHelperMethods.RoboInject(alocatedContext,this);
        // Kept for ParseAddress, which copies it into CategoryCode.
        _defaultCategory = defaultCategory;
    }

    public AddressAndCategory(Context alocatedContext, Map<String, String> attributes,String Street_key,String categorySelected) {
        AndroidHelperMethods.RoboInject(alocatedContext,this);
        // Street_key chooses which attribute holds the street line; a null key falls back to
        // "Street".
        if(Street_key!=null)
        {
            Street =  attributes.get(Street_key);
        }
        else
        {
            Street =  attributes.get("Street");
        }

        if(Street != null && !Street.isEmpty())
        {
            // Splits on single spaces. If the first piece parses as an int, it becomes Building
            // and is left out of Street. Example: "120 Main St" gives Building "120" and Street
            // "Main St " (with a trailing space), while "Main St" gives Street "Main St ".
            String[] pieces = Street.split(" ");
            // This tests the whole string's length, so a one-character line such as "5" is never
            // taken as a Building.
            if(Street.length()> 1)
            {
                if(isNumeric(pieces[0]))
                    Building = pieces[0];
            }
            Street = "";
            // Starting loc at 0 skips the first piece when it became Building; starting at 1 keeps
            // every piece.
            int loc = Building == null ? 1 : 0;
            for(String str : pieces){
                if(loc > 0)
                    Street += str +" ";
                loc++;
            }
        }
        else
        {
            Street = "";
        }

        // Match_addr and the category are stored as given; a missing key leaves Match_addr null.
        Match_addr = attributes.get("Match_addr");

        CategoryCode = categorySelected;

        setPropertyValue("Building", Building);
        setPropertyValue("CategoryCode", CategoryCode);
        setPropertyValue("Street", Street);
        setPropertyValue("Match_addr",Match_addr);



    }

    /**
     * Does nothing unless attributes contains a Match_addr value. Otherwise every part is
     * overwritten, so absent keys set City, State or Zip and their properties to null.
     */
    public void ParseAddress(Map<String, String> attributes)
    {
        if(attributes == null)
            return;

        String matchAddr = attributes.get("Match_addr");
        if(matchAddr != null)
        {
            Match_addr = matchAddr;
            setPropertyValue("Match_addr", Match_addr);

            // Building is the first space-separated token of Match_addr with commas removed, and
            // it is not checked for being numeric. Example: "120 Main St, Town" gives "120".
            Building = Match_addr.replaceAll(",","").split(" ")[0];
            setPropertyValue("Building", Building);

            String PreDir = attributes.get("PreDir");
            String StreetName = attributes.get("StreetName");
            String Sufxtype = attributes.get("SufType");
            Street = "";
            // A missing PreDir leaves a leading space, e.g. StreetName "Main" with SufType "St"
            // gives " Main St".
            if(PreDir != null && !PreDir.isEmpty())
                Street+= PreDir;

            if(StreetName != null && !StreetName.isEmpty())
                Street+= " " +StreetName;

            if(Sufxtype != null && !Sufxtype.isEmpty())
                Street+= " " +Sufxtype;

            setPropertyValue("Street", Street);

            City = attributes.get("City");
            setPropertyValue("City", City);

            State = attributes.get("State");
            setPropertyValue("State", State);

            Zip = attributes.get("ZIP");
            setPropertyValue("Zip", Zip);

            // Comes from the defaultCategory constructor argument; null for instances built any
            // other way.
            CategoryCode = _defaultCategory;
            setPropertyValue("CategoryCode", CategoryCode);

        }


    }

    @Override
    public String toString() {
        String address = "";
        // Example: Building "120" with Street "Main St" gives "120 Main St"; with no Building,
        // only Street is returned.
        if(Building != null && !Building.isEmpty())
        {
            address += Building;
            address += " " + Street;
        }
        else
        {
            address += Street;
        }

        return address;
    }

    /**
     * True only when Integer.parseInt accepts the string, so decimals, values beyond int range and
     * null all count as non-numeric.
     */
    private boolean isNumeric(String str)
    {
        try
        {
            Integer.parseInt(str);
        }
        catch(Exception nfe)
        {
            return false;
        }
        return true;
    }
}
