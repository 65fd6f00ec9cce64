package com.solrerix.tablet2.offline;

import android.widget.CheckBox;
import android.widget.TextView;

import com.solrerix.core.IAction;

import java.util.HashMap;

/**
 * Keeps the checkboxes, map, text view and strings so that the ConflictCompareView handler can run
 * later, when Do is invoked.
 */
public final class ConflictCompareAction implements IAction {
    private final CheckBox checkBox1;
    private final CheckBox checkBox2;
    private final HashMap map;
    private final String text1;
    private final TextView textView;
    private final String text2;
    private final String text3;

    public ConflictCompareAction(CheckBox checkBox1, CheckBox checkBox2, HashMap map, String text1, TextView textView, String text2, String text3) {
        this.checkBox1 = checkBox1;
        this.checkBox2 = checkBox2;
        this.map = map;
        this.text1 = text1;
        this.textView = textView;
        this.text2 = text2;
        this.text3 = text3;
    }

    @Override
    public final void Do() {
        // Passes the stored values on in the same order the constructor took them.
        ConflictCompareView._lambda$null$0(this.checkBox1, this.checkBox2, this.map, this.text1, this.textView, this.text2, this.text3);
    }
}
