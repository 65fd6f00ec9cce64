/*
 * Form field detail stored offline, with the URL of its field list, its data life and its owner.
 */
package com.solrerix.tablet2.repositories.dataobjects;

import com.solrerix.rest.forms.FormFieldDetail;

public class OfflineField extends FormFieldDetail {
    public int ID;
    public int DataLifeID;
    public String FieldsURL;
    public int DataOwnerID;
}
