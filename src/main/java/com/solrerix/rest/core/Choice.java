/*
 * Selectable option with a description and an id; toString returns Description so list widgets
 * show the text.
 */
package com.solrerix.rest.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Choice implements Serializable {
    public String Description;
    public int ChoiceId;

    @Override
    public String toString() {
        return Description;
    }
}
