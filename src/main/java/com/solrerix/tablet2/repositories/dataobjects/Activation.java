/*
 * Plain record pairing a client's activation code with a user name and auto number.
 */
package com.solrerix.tablet2.repositories.dataobjects;

public class Activation {
    public int AutoNumber;
    public int ClientID;
    public String ActivationCode;
    public String UserName;
}
