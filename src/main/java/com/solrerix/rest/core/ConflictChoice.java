/*
 * Conflict reported by the server, with its message and the choices offered for resolving it.
 */
package com.solrerix.rest.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrerix.core.serialization.ArrayType;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConflictChoice implements Serializable {

    public String ConflictId;
    public String Message;

    public String ChoiceType;

    /**
     * ArrayType tells JSONConverterProvider to build this list with Choice elements rather than
     * untyped objects.
     */
    @ArrayType(value = Choice.class)
    public ArrayList<Choice> Choices;

}
