/*
 * Tests the confirm dialog on its own: it shows the given message and button text, ignores the
 * back key, and on confirm calls its listener once and closes.
 */
package com.torvivel.payment.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {

    @Test public void showsMessageIgnoresBackAndRunsListenerOnceOnConfirm() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the lambda count its calls, since a lambda cannot reassign a
        // local variable.
        int[] confirmed = {0};
        ConfirmDialog dialog = new ConfirmDialog(activity, 0, "Pay now?", "OK");
        dialog.setListener(d -> confirmed[0]++);
        dialog.show();

        // Back must leave the dialog open, so the only way out is the button.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        TextView message = dialog.findViewById(activity.getResources().getIdentifier("message", "id", activity.getPackageName()));
        TextView confirm = dialog.findViewById(activity.getResources().getIdentifier("confirm", "id", activity.getPackageName()));
        assertEquals("Pay now?", message.getText().toString());
        assertEquals("OK", confirm.getText().toString());
        // One click must run the listener exactly once and also dismiss the dialog.
        confirm.performClick();
        assertEquals(1, confirmed[0]);
        assertFalse(dialog.isShowing());
    }
}
