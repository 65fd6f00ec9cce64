package com.solrerix.android.core.io;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class PathHelper {

    /**
     * Sets the number of "/.." segments to the number of slashes in the external storage path. For
     * example, "/storage/emulated/0" has three, giving "/../../..".
     */
    public static File getFileForRootPath(Context context, String file) {

        // Climb from the external storage directory up to the root with "/.." segments, then into the files dir
        String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
        int sdCardRelativeLevel = sdCard.replaceAll("[^/]", "").length();
        String upToRoot = new String(new char[sdCardRelativeLevel]).replace("\0", "/..");

        File dir = new File(sdCard + upToRoot + context.getFilesDir() + "/" + file);

        return dir;
    }

    public static File GetLogFile(Context context, String fileName) {
        File logPath = new File(context.getFilesDir() + File.separator + "logs");
        return new File(logPath, fileName);
    }
}
