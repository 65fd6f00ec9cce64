/*
 * Serializable record pairing a data owner ID with a client ID and a user name.
 */
package com.solrerix.tablet2.repositories.dataobjects;

import java.io.Serializable;

public class DataOwner implements Serializable {
    public int ID;
    public int ClientID;
    public String UserName;
}
