package com.solrerix.tablet2;

/**
 * The app's own content provider for sharing its files (photos, reports, logs) with other apps through
 * content:// URIs. Declared in the manifest with the authority "com.solrerix.tablet2.fileprovider"; the
 * folders it may hand out are named in its paths XML. Callers use the inherited static getUriForFile.
 */
public class FileProvider extends android.support.v4.content.FileProvider {
}
