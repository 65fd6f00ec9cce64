/*
 * Serializable record of a cached program's lifetime, tagged with a data owner and an expiration
 * type, plus a static check of whether an expiration type keeps its module alive for the whole
 * session.
 */
package com.solrerix.tablet2.repositories.dataobjects;

import java.io.Serializable;

public class DataLife implements Serializable {
    public int ID;
    public String CachedProgram;
    public int DataOwnerID;
    public int ExpirationTypeID;
    public String LastModified;

    /**
     * Tests the ID against five separate switch groups in turn, and any match returns true.
     * Everything else, including zero and negative IDs, falls through to false. For example, 515
     * matches the third group, while 13 matches none.
     */
    public static boolean ShouldModuleLiveForLifeOfSession(int expirationTypeID) {
        switch (expirationTypeID) {
            case 14:
            case 15:
                return true;
        }
        switch (expirationTypeID)
        {
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
                return true;
        }

        switch (expirationTypeID)
        {
            case 514:
            case 515:
            case 516:
            case 517:
                return true;
        }

        switch (expirationTypeID)
        {
            case 2407:
            case 2408:
            case 2409:
            case 2410:
            case 2411:
                return true;
        }

        switch (expirationTypeID)
        {
            case 7:
            case 12:
            case 18:
            case 20:
            case 48:
            case 50:
            case 129:
            case 137:
            case 531:
            case 566:
            case 2235:
                return true;
        }

        return false;
    }
}
