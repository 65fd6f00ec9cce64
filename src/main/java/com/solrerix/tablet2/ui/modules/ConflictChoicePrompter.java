/*
 * Shows a dialog listing the choices for one conflict and passes the picked choice to the
 * OnChoiceSelected callback. Every dialog opened is tracked in a shared list. Cancel on any dialog
 * closes all tracked dialogs at once, while backing out of one dialog or picking a choice removes
 * only that dialog from the list.
 */
package com.solrerix.tablet2.ui.modules;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solrerix.core.IActionT;
import com.solrerix.rest.core.Choice;
import com.solrerix.rest.core.ConflictChoice;
import com.solrerix.tablet2.R;

import java.util.ArrayList;

public class ConflictChoicePrompter
{

    /**
     * Must be set before the user taps a choice, because the item click calls it without a null
     * check.
     */
    public IActionT<SelectedChoice> OnChoiceSelected;

    public class SelectedChoice
    {
        String ConflictID;
        String ChoiceID;
    }

    /**
     * Holds the dialogs still on screen from earlier prompts, so one Cancel can dismiss them all.
     */
    private ArrayList<AlertDialog> _partsDialogs = new ArrayList<>();

    public void PromptForConflicts(final Activity activity, final ConflictChoice choice)
    {
        final ConflictChoicePrompter prompter = this;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.dialog_conflicts, null);

        builder.setView(dialogView);

        final TextView text = (TextView) dialogView.findViewById(R.id.conflicts_text);
        text.setText(choice.Message);

        ListView listView = (ListView) dialogView.findViewById(R.id.conflicts_listview);
        listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, choice.Choices));

        builder.setNegativeButton("Cancel", (dialog1, which) -> {
            // Dismissing does not fire the cancel listener, so the list is not modified while this
            // loop iterates over it; it is cleared afterwards.
            for (AlertDialog thisDialog: prompter._partsDialogs)
            {
                thisDialog.dismiss();
            }
            prompter._partsDialogs.clear();
        });

        final AlertDialog dialog = builder.create();
        _partsDialogs.add(dialog);
        // Fires on the back key or an outside touch and removes only this dialog.
        dialog.setOnCancelListener(d -> _partsDialogs.remove(dialog));
        dialog.show();

        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            _partsDialogs.remove(dialog);

            // The row id is used as the index; ArrayAdapter gives each row its position as its id,
            // so both pick the same item.
            Choice selectedChoice = (Choice)adapterView.getItemAtPosition((int)l);

            SelectedChoice selected = new SelectedChoice();
            selected.ConflictID = choice.ConflictId;
            // The numeric choice id is converted to text before it is passed to the callback.
            selected.ChoiceID = String.valueOf(selectedChoice.ChoiceId);

            OnChoiceSelected.Do(selected);

            dialog.dismiss();
        });
    }
}
