/*
 * One row of a field's valid values, stored flat in thirty string columns, Value0 through Value29,
 * and linked to its field by FieldID.
 */
package com.solrerix.tablet2.repositories.dataobjects;

public class OfflineFieldValidValue {
    public int ID;
    public int DataLifeID;
    public int FieldID;
    public int DataOwnerID;
    /**
     * The row's position among the valid values stored for the same field.
     */
    public int RowIndex;
    /**
     * The column count is fixed at thirty, so a row with more columns cannot be held without
     * adding fields.
     */
    public String Value0;
    public String Value1;
    public String Value2;
    public String Value3;
    public String Value4;
    public String Value5;
    public String Value6;
    public String Value7;
    public String Value8;
    public String Value9;
    public String Value10;
    public String Value11;
    public String Value12;
    public String Value13;
    public String Value14;
    public String Value15;
    public String Value16;
    public String Value17;
    public String Value18;
    public String Value19;
    public String Value20;
    public String Value21;
    public String Value22;
    public String Value23;
    public String Value24;
    public String Value25;
    public String Value26;
    public String Value27;
    public String Value28;
    public String Value29;
}
