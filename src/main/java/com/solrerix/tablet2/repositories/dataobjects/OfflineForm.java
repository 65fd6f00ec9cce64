/*
 * Form stored offline, with the URL it was loaded from, its data life and its owner.
 */
package com.solrerix.tablet2.repositories.dataobjects;

import com.solrerix.rest.forms.Form;

public class OfflineForm extends Form {
    public int ID;
    public int DataLifeID;
    public String FormURL;
    public int DataOwnerID;
}
