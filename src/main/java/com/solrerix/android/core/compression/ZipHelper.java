/*
 * Writes the given files, each resolved through PathHelper, into one zip archive at a resolved
 * path, copying every file through one shared buffer. The streams are kept in locals so the
 * finally block can close whatever is still open if a copy fails part way.
 */
package com.solrerix.android.core.compression;

import android.content.Context;

import com.solrerix.android.core.io.PathHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipHelper {

    /**
     * Used both as the copy buffer size and as the buffer size of each BufferedInputStream.
     */
    private static final int BUFFER = 2048;

    /**
     * Paths resolve via PathHelper. A failure is printed and thrown, so callers know the archive
     * is not complete.
     */
    public void zip(Context context, String[] files, String zipPath) throws IOException {
        BufferedInputStream origin = null;
        FileInputStream fi = null;
        FileOutputStream dest = null;
        ZipOutputStream out = null;
        try {

            dest = new FileOutputStream(PathHelper.getFileForRootPath(context, zipPath));

            out = new ZipOutputStream(new BufferedOutputStream(dest));

            byte data[] = new byte[BUFFER];

            for (int i = 0; i < files.length; i++) {
                fi = new FileInputStream(PathHelper.getFileForRootPath(context, files[i]));
                origin = new BufferedInputStream(fi, BUFFER);

                // Entries are flat: only the text after the last slash is kept, so "a/b/c.txt"
                // becomes "c.txt". Two inputs with the same file name give a duplicate entry,
                // which ZipOutputStream rejects with a ZipException.
                ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);

                }

                fi.close();
                origin.close();
            }

            out.close();

            dest.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeQuietly(origin);
            closeQuietly(fi);
            closeQuietly(out);
            closeQuietly(dest);
        }
    }

    /**
     * Swallows close errors so that one failed close does not skip the others or replace the
     * original exception.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
