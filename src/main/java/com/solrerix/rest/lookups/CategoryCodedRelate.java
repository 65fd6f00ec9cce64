/*
 * Plain data holder that pairs one category code with lists of related codes of thirteen other
 * kinds, such as main tasks, problems, causes, crews and equipment, filled from JSON.
 * CategoryCodedRelateProvider loads a list of these and finds the entry for a given category.
 */
package com.solrerix.rest.lookups;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrerix.core.serialization.TaggedStringArray;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Jackson skips JSON properties that have no matching field here, so extra server fields do not
 * make deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CategoryCodedRelate implements Serializable {
    /**
     * GetRelatesFor calls equalsIgnoreCase on this value for every entry it scans, so it must not
     * be null.
     */
    public String CategoryCode;

    /**
     * Every related-code list carries TaggedStringArray from the core serialization package.
     */
    @TaggedStringArray
    public ArrayList<String> RelatedMainTaskCodes;

    @TaggedStringArray
    public ArrayList<String> RelatedProblemCodes;

    @TaggedStringArray
    public ArrayList<String> RelatedCauseCodes;

    @TaggedStringArray
    public ArrayList<String> RelatedAssignedByCodes;

    @TaggedStringArray
    public ArrayList<String> RelatedSubTaskCodes;

    @TaggedStringArray
    public ArrayList<String> RelatedContractorCodes;

    @TaggedStringArray
    public ArrayList<String> RelatedLeadworkerCodes;

    @TaggedStringArray
    public ArrayList<String> RelatedEmployeeCodes;

    @TaggedStringArray
    public ArrayList<String> RelatedSupervisorCodes;

    @TaggedStringArray
    public ArrayList<String> RelatedMaterialCodes;

    @TaggedStringArray
    public ArrayList<String> RelatedFluidCodes;

    @TaggedStringArray
    public ArrayList<String> RelatedCrewCodes;

    @TaggedStringArray
    public ArrayList<String> RelatedEquipmentCodes;
}
