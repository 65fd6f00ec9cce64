/*
 * Serializable response holder whose public fields Jackson fills, ignoring any JSON properties the
 * class does not declare.
 */
package com.solrerix.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CommandResponse implements Serializable {
    public int ModuleId;
    public String Message;
    public String DataUrl;
    public String ItemsUrl;
}
