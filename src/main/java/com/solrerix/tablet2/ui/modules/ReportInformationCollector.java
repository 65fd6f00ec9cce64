/*
 * Shows a dialog that asks for an email list and a subject for a named report and passes both to a
 * callback, keeping the dialog open after Send Email so the caller decides when to dismiss it.
 */
package com.solrerix.tablet2.ui.modules;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solrerix.core.IActionTG;
import com.solrerix.tablet2.R;

public class ReportInformationCollector {
    public static AlertDialog ShowEmailInformationAlert(Context context, String reportName, IActionTG<String, String> complectionCallback) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.report_email_item, null);

        TextView identifyTitle = (TextView) view.findViewById(R.id.identify_header);
        final EditText subject = (EditText) view.findViewById(R.id.subject_text);
        final EditText emailList = (EditText) view.findViewById(R.id.email_list_text);

        identifyTitle.setText(reportName);

        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setView(view);

        alert.setPositiveButton("Send Email", (d,w) -> {
                // Do nothing here. Will handle this manually so dialog does not automatically close.
        });

        alert.setNegativeButton("Cancel", (d,w) ->{
        });



        AlertDialog dialog = alert.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // Replaces the button's listener after show(), because AlertDialog buttons exist only once
        // the dialog is shown; the builder's listener would close the dialog on every press.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(click -> {
            String emailListStr = emailList.getText().toString();
            String subjectStr = subject.getText().toString();

            // The email list is passed as the first argument and the subject as the second;
            // neither is checked for being empty.
            complectionCallback.Do(emailListStr, subjectStr);
        });

        return dialog;
    }
}
