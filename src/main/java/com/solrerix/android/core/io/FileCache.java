/*
 * Stores each value as a Java-serialized file named "FileCache_" + key + ".LFC", with the path
 * resolved by PathHelper.getFileForRootPath. Read, write and clear each rebuild that path from the
 * injected Context, so they reach the same file only when the key is identical. Errors are logged
 * through the injected logging service and never rethrown: a failed read returns null. Both
 * injected fields must be set before any call.
 */
package com.solrerix.android.core.io;

import android.content.Context;

import com.google.inject.Inject;
import com.solrerix.core.ILoggingService;
import com.solrerix.core.data.ICache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileCache<T> implements ICache<T> {

    @Inject
    Context _context;

    @Inject
    ILoggingService _logging;

    @Override
    public T ReadCache(String key) {
        // A missing file returns null straight away, without a log entry.
        File file = PathHelper.getFileForRootPath(_context, "FileCache_" + key + ".LFC");

        if (file.exists()) {
            ObjectInputStream inputStream = null;

            try {
                inputStream = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));

                // The cast to T is unchecked because of erasure, so a stored object of another
                // type is not caught here but fails where the caller uses it.
                return (T)inputStream.readObject();
            } catch (Exception ex) {
                _logging.Log("FileCache", "Read Cache", ex);
            } finally {
                // The stream is closed in finally so the file handle is released even when
                // readObject throws.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ex) {
                        _logging.Log("FileCache", "Writing Cache", ex);
                    }
                }
            }
        }

        return null;
    }

    @Override
    public void WriteCache(String key, T value) {
        ObjectOutputStream outputStream = null;
        FileOutputStream fos = null;
        try {
            // Opening the FileOutputStream truncates any existing file, so the old value is lost
            // even if the write below fails.
            fos = new FileOutputStream(PathHelper.getFileForRootPath(_context, "FileCache_" + key + ".LFC"));

            outputStream = new ObjectOutputStream(new BufferedOutputStream(fos));

            outputStream.writeObject(value);

        } catch (Exception ex) {
            _logging.Log("FileCache", "Writing Cache", ex);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ex) {
                    _logging.Log("FileCache", "Writing Cache", ex);
                }
            }

            // Also closing fos covers the case where the ObjectOutputStream constructor threw and
            // outputStream stayed null.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    _logging.Log("FileCache", "Writing Cache", ex);
                }
            }
        }
    }

    @Override
    public void ClearCache(String key) {
        try {
            File file = PathHelper.getFileForRootPath(_context, "FileCache_" + key + ".LFC");
            if (file.exists()) {
                // The boolean result of delete is ignored.
                file.delete();
            }
        } catch (Exception ex) {
            _logging.Log("FileCache", "Clear Cache", ex);
        }
    }
}
