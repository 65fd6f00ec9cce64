/*
 * Robolectric tests of the input widgets' validation and value handling. Each test builds one
 * TextInput, DoubleInput or BooleanInput on the application context and sets a label and a rule.
 * It then checks either the messages from Validate or the value read back. messages() joins the
 * results, so one assertEquals checks both their text and their count.
 */
package com.solrerix.android.core.ui.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import com.solrerix.android.core.ui.input.validation.ValidationResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class InputValidationTest {
    private final Context _context = RuntimeEnvironment.getApplication();

    /**
     * Each message ends with '|', so no results give "" and two give "a|b|".
     */
    private static String messages(ArrayList<ValidationResult> results) {
        StringBuilder text = new StringBuilder();
        for (ValidationResult result : results)
            text.append(result.getMessage()).append('|');
        return text.toString();
    }

    @Test
    public void requiredTextFailsWithItsNameUntilItHasAValue() {
        TextInput input = new TextInput(_context);
        input.SetLabel("Address", true);
        input.MakeRequired();

        // An empty required input gives exactly one message, and it names the label.
        assertEquals("Address is required|", messages(input.Validate()));
        input.setCurrentValue("12 Main St");
        assertTrue(input.Validate().isEmpty());
    }

    @Test
    public void maskRejectsTooManyDigitsAndAcceptsAWholeNumber() {
        DoubleInput input = new DoubleInput(_context);
        input.SetLabel("Depth", false);
        // 1234.5 has more digits than the mask allows and fails, while -12.0, a whole number,
        // passes.
        input.AssignSolrerixMask("-nnn.nn");

        input.setCurrentValue(1234.5);
        assertEquals("Depth has an invalid format. (-nnn.nn)|", messages(input.Validate()));
        input.setCurrentValue(-12.0);
        assertTrue(input.Validate().isEmpty());
    }

    @Test
    public void aLoneSignIsNoNumber() {
        DoubleInput input = new DoubleInput(_context);
        ((EditText) input.getChildAt(input.getChildCount() - 1)).setText("-");

        // A lone '-' reads as no value rather than as zero or an error.
        assertNull(input.getCurrentValue());
    }

    @Test
    public void aCheckedBoxSetToNullReadsBackNull() {
        BooleanInput input = new BooleanInput(_context);
        input.setCurrentValue(true);
        // Null after true must clear the box back to no value, not to false.
        input.setCurrentValue(null);

        assertNull(input.getCurrentValue());
    }

    @Test
    public void rangeIsInclusiveAndNamesBothBounds() {
        DoubleInput input = new DoubleInput(_context);
        input.SetLabel("Depth", false);
        input.SetMinMax(0.0, 10.0);

        input.setCurrentValue(10.0);
        assertTrue(input.Validate().isEmpty());
        input.setCurrentValue(10.5);
        // 10.0 equals the maximum and passes, so the bound is inclusive. 10.5 fails, and the
        // message names both bounds.
        assertEquals("Depth does not fit range. Min: 0.0. Max: 10.0.|", messages(input.Validate()));
    }

    @Test
    public void decimalPlacesOfZeroAsksForAWholeNumber() {
        DoubleInput input = new DoubleInput(_context);
        input.SetLabel("Count", false);
        input.SetMaximumDecimalPlaces(0);

        // Zero decimal places means any fraction, here .25, fails with a whole-number message.
        input.setCurrentValue(3.25);
        assertEquals("Count must be a whole number|", messages(input.Validate()));
    }
}
