/*
 * Holds an application error code and a description; the empty constructor lets reflection-based
 * deserializers create an instance before filling the public fields.
 */
package com.solrerix.rest.communication.translation;

import java.io.Serializable;

public class CustomErrorMessage implements Serializable {

    public Integer ApplicationErrorCode;
    public String Description;

    public CustomErrorMessage(Integer errorCode, String description) {
        ApplicationErrorCode = errorCode;
        Description = description;
    }

    public CustomErrorMessage() {

    }

}
