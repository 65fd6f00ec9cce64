/*
 * Signature stored offline that keeps its image as Base64 text, with accessors that convert
 * between the raw bytes and that text.
 */
package com.solrerix.tablet2.repositories.dataobjects;

import android.util.Base64;

import com.solrerix.rest.core.SignatureDisplay;

public class OfflineSignature extends SignatureDisplay {
    public String SignatureImage;
    public int AutoNumber;
    public int ObjectKeyID;
    public String CollectionDateTime;
    public boolean HasBeenUploaded;
    public int DataOwnerID;
    public int DataLifeID;

    /**
     * Encodes with NO_WRAP so the text contains no line breaks; getSignatureImage must decode with
     * the same flag to get the bytes back.
     */
    public void setSignatureImage(byte[] bytes) {
        SignatureImage = Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public byte[] getSignatureImage() {
        return Base64.decode(SignatureImage, Base64.NO_WRAP);
    }
}
