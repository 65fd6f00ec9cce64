/*
 * Shows a cancelable Yes/No alert; only Yes runs the callback, while No or cancelling just closes
 * the dialog.
 */
package com.solrerix.android.core.providers;

import android.app.AlertDialog;
import android.content.Context;

import com.solrerix.core.IAction;

public class ConfirmProvider {
    public void Confirm(Context context, String message, final IAction onYes)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setNegativeButton("No", null);
        // onYes is called without a null check.
        builder.setPositiveButton("Yes", (dialogInterface, i) -> onYes.Do());

        builder.show();
    }
}
