/*
 * Serializable action link extended with its own row ID and the ID of its data URL.
 */
package com.solrerix.tablet2.repositories.dataobjects;

import com.solrerix.rest.core.ActionLink;

import java.io.Serializable;

public class OfflineActionLink extends ActionLink implements Serializable {
    public int ID;
    public int DataURLID;
}
