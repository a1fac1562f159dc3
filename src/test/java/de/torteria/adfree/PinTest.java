/*
 * One ordered test sets a PIN from the settings' security dialog, checks when it is asked, and
 * removes it. okAndMessage treats an unchanged latest alert dialog as "no message" and otherwise
 * returns the new dialog's text. pauseAndResume sleeps in real time because the grace period runs
 * on the real clock. Each step depends on the one before: the PIN must be stored before the pause
 * checks, and every read takes the newest dialog the shadow recorded.
 */
package de.torteria.adfree;

import static de.torteria.adfree.SettingsTest.idle;
import static de.torteria.adfree.SettingsTest.openSettings;
import static de.torteria.adfree.SettingsTest.startMain;
import static de.torteria.adfree.SettingsTest.tapPreference;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** A24: the PIN is set in the settings' security dialog, asked on resume after a pause, and removed. */
@RunWith(RobolectricTestRunner.class)
public class PinTest {

    @Test
    public void pinIsSetAskedAfterAPauseAndRemoved() throws Exception {
        ActivityController<MainActivity> main = startMain();
        AlertDialog pinSettings = securityDialog(main.get());
        // Right after enabling the PIN, the fingerprint option is still disabled.
        pinSettings.findViewById(R.id.checkBoxEnable).performClick();
        assertFalse(pinSettings.findViewById(R.id.checkBoxFingerprint).isEnabled());
        // Empty PINs give set_pin and mismatched ones give differnt_pins. Matching PINs produce no
        // message and close the dialog.
        assertEquals(main.get().getString(R.string.set_pin), okAndMessage(pinSettings, "", ""));
        assertEquals(main.get().getString(R.string.differnt_pins), okAndMessage(pinSettings, "1234", "4321"));
        okAndMessage(pinSettings, "1234", "1234");
        assertFalse(pinSettings.isShowing());

        // The newest dialog is kept so the next check can prove that resuming opened nothing.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // A 0 ms pause stays inside the 5 s grace period, yet still runs a full pause and resume.
        pauseAndResume(main, 0);
        assertSame("no PIN within the grace period", before, ShadowAlertDialog.getLatestAlertDialog());

        // 5200 ms passes the 5 s grace period with a 200 ms margin.
        pauseAndResume(main, 5200);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(before, ask);
        enterPin(ask, "1111");
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame("a wrong PIN is asked again", ask, again);
        assertTrue(again.isShowing());
        enterPin(again, "1234");
        // The right PIN opens no further dialog and dismisses the current prompt.
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(again.isShowing());

        AlertDialog disable = securityDialog(main.get());
        disable.findViewById(R.id.checkBoxEnable).performClick();
        disable.findViewById(R.id.buttonOK).performClick();
        idle();
        // Unchecking enable and confirming must delete pref_pin, not keep the old value.
        assertNull(PrefHelper.readPref("pref_pin", main.get()));
    }

    private static AlertDialog securityDialog(MainActivity main) {
        tapPreference(openSettings(main).get(), "pin_settings");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types both PINs, taps OK and returns the message shown then (null if none). */
    private static String okAndMessage(AlertDialog dialog, String pin1, String pin2) {
        // Taken before the click, so an unchanged latest dialog afterwards means no message and a
        // null result.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextPin1)).setText(pin1);
        ((EditText) dialog.findViewById(R.id.editTextPin2)).setText(pin2);
        dialog.findViewById(R.id.buttonOK).performClick();
        idle();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        return shown == before ? null : shadowOf(shown).getMessage().toString();
    }

    /** Util times the grace period (5 s) with the real clock. */
    private static void pauseAndResume(ActivityController<MainActivity> main, long millis) throws InterruptedException {
        main.pause().stop();
        // Thread.sleep is used rather than advancing Robolectric's clock, because the grace period
        // is measured with the real clock.
        Thread.sleep(millis);
        main.restart().resume();
        idle();
    }

    private static void enterPin(AlertDialog dialog, String pin) {
        ((EditText) shadowOf(dialog).getView()).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
