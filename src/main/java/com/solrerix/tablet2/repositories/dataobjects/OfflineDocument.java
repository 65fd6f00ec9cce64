/*
 * Offline document record that may hold a local path, a URL, or both, with a flag for whether it
 * has been uploaded and links to its object key, data life and owner.
 */
package com.solrerix.tablet2.repositories.dataobjects;

import android.text.TextUtils;

public class OfflineDocument {
    public int AutoNumber;
    public int ObjectKeyID;
    public String Name;
    public String Path;
    public String URL;
    public boolean HasBeenUploaded;
    public int DataLifeID;
    public int DataOwnerID;

    /**
     * The document shows as its Name, which may be null.
     */
    @Override
    public String toString() {
        return Name;
    }
    /**
     * True only when URL is non-null and has at least one character.
     */
    public boolean isURLDocument() {
        return (URL != null && !TextUtils.isEmpty(URL));
    }
}
