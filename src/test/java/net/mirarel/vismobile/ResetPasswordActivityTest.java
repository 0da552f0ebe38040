/*
 * Checks password reset by email for a picked facility. Each attempt builds a fresh
 * ResetPasswordActivity from the Intent that picking returned. It checks the confirmation text,
 * sends the reset through the dialog's positive button and waits for the server's answer. An
 * address that fails validation is refused at once.
 */
package net.mirarel.vismobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordActivityTest {
    @Test
    public void resetAnswersByEmail() throws Exception {
        StandIn.start();
        ResetPasswordActivity first = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        // The same Intent seeds each new screen, so every case starts with the facility chosen and
        // an empty email field.
        Intent picked = StandIn.pickFacility(first, R.id.resetFacility, "Lakeside County Jail");

        // Each case pairs an email with a fragment expected in the server's answer: a known
        // account and an unknown one.
        String[][] cases = {{"eve@mail.example", "successfully reset"}, {"nobody@mail.example", "could not be reset"}};
        for (String[] c : cases) {
            ResetPasswordActivity screen = Robolectric.buildActivity(ResetPasswordActivity.class, picked).setup().get();
            ((EditText) screen.findViewById(R.id.editEmail)).setText(c[0]);
            screen.findViewById(R.id.btnResetPassword).performClick();
            // The tap only shows a confirmation naming the email and facility; the request goes
            // out when its positive button is tapped.
            AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(StandIn.dialogText().contains(c[0] + " at Lakeside County Jail"));
            confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The answer arrives asynchronously, so the looper runs until the dialog text contains
            // the expected fragment.
            StandIn.await(() -> StandIn.dialogText().contains(c[1]));
        }

        ResetPasswordActivity screen = Robolectric.buildActivity(ResetPasswordActivity.class, picked).setup().get();
        ((EditText) screen.findViewById(R.id.editEmail)).setText("eve@mail");
        screen.findViewById(R.id.btnResetPassword).performClick();
        // The invalid address is read back without waiting, so it is rejected on the tap, before
        // any confirmation.
        assertEquals("Reset password Invalid email address", StandIn.dialogText());
    }
}
