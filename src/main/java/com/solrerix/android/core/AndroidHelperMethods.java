package com.solrerix.android.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.Toast;

import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.android.core.io.PathHelper;
import com.solrerix.core.IAction;
import com.solrerix.core.IActionTE;
import com.solrerix.core.IActionTG;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import roboguice.RoboGuice;

public class AndroidHelperMethods {
    public static final int SolrerixOrange = Color.parseColor("#F7941D");
    public static final int SolrerixGreenDarkened = Color.parseColor("#6E9A2C");
    public static final int LinkRed = Color.parseColor("#CC0000");
    public static final int Grey = Color.parseColor("#808080");
    public static final int DarkLinkBlue = Color.parseColor("#00008B");
    public static final int Black = Color.BLACK;

    /**
     * Injects with the injector of the activity on top, or the application's when none is.
     */
    public static void RoboInject(Object target) {
        Context context = ContextApplication.getTopActivity();
        RoboInject(context != null ? context : ContextApplication.getAppContext(), target);
    }

    public static void RoboInject(Context context, Object target) {
        RoboGuice.getInjector(context).injectMembers(target);
    }

    public static int GetPixelsFromDPI(Context context, float dpi) {
        return (int) (dpi * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** The theme's selectableItemBackground drawable, for setBackgroundResource. */
    public static int GetSelectableItemBackground(Context context) {
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        return outValue.resourceId;
    }

    /**
     * Asks for a line of text; the callback gets (cancelled, text), text never null.
     */
    public static void PromptForText(Context context, String title, String message, IActionTG<Boolean, String> onResult) {
        PromptForTextWithInputText(context, title, message, "", onResult);
    }

    public static void PromptForTextWithInputText(Context context, String title, String message, String inputText, IActionTG<Boolean, String> onResult) {
        final EditText input = new EditText(context);
        input.setText(inputText == null ? "" : inputText);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setView(input)
                .setPositiveButton("OK", (dialog, which) -> onResult.Do(false, input.getText().toString()))
                .setNegativeButton("Cancel", (dialog, which) -> onResult.Do(true, input.getText().toString()))
                .setOnCancelListener(dialog -> onResult.Do(true, input.getText().toString()))
                .show();
    }

    public static void MakeReadOnly(EditText editText, boolean readOnly) {
        editText.setFocusable(!readOnly);
        editText.setFocusableInTouchMode(!readOnly);
        editText.setCursorVisible(!readOnly);
        editText.setLongClickable(!readOnly);
    }

    public static void LongToastShow(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Runs the action inside the transactions of every repository, the first outermost. A null
     * repository fails when all are required, and is passed over otherwise.
     */
    public static void ChainTransactions(IAction action, boolean allRequired, SQLRepository[] repositories) {
        ChainTransactions(action, allRequired, new ArrayList<>(Arrays.asList(repositories)));
    }

    public static void ChainTransactions(IAction action, boolean allRequired, ArrayList<SQLRepository> repositories) {
        IAction chained = action;
        for (int i = repositories.size() - 1; i >= 0; i--) {
            final SQLRepository repository = repositories.get(i);
            if (repository == null) {
                if (allRequired)
                    throw new IllegalArgumentException("Repository " + i + " is required.");
                continue;
            }
            final IAction inner = chained;
            chained = () -> repository.RunAsTransaction(inner);
        }
        chained.Do();
    }

    /**
     * Writes the log file PathHelper names for fileName through the given writer.
     */
    public static void CreateNewFile(Context context, String fileName, IActionTE<FileWriter, IOException> write, int mode) throws IOException {
        File file = PathHelper.GetLogFile(context, fileName);
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file, mode == Context.MODE_APPEND)) {
            write.Do(writer);
        }
    }

    /**
     * Copies the content behind a Uri into a file of the app's cache folder.
     */
    public static File CopyAndGetFileFromUri(Context context, Uri uri) {
        String name = uri.getLastPathSegment() == null ? "shared" : new File(uri.getLastPathSegment()).getName();
        File file = new File(context.getCacheDir(), name);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
        } catch (IOException | NullPointerException e) {
            return null;
        }
        return file;
    }

    public static String getPathFromURI(Context context, Uri uri) {
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        File file = CopyAndGetFileFromUri(context, uri);
        return file == null ? null : file.getAbsolutePath();
    }

    public static String getRealPathFromURIBeforeAPI19(Activity activity, Uri uri) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst())
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
        } catch (RuntimeException e) {
            // Not a media store Uri: its path is the file's.
        }
        return uri.getPath();
    }
}
