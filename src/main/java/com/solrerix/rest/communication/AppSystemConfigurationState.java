/*
 * Serializable holder for a configuration check result: a validity flag and a message.
 */
package com.solrerix.rest.communication;

import java.io.Serializable;

public class AppSystemConfigurationState implements Serializable {
    private static final long serialVersionUID = -1L;
    public boolean IsValid;
    public String Message;
}
