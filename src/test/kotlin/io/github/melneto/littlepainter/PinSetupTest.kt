/*
 * Follows the first start end to end. With no PIN stored, the launcher activity finishes and
 * starts PinSetupActivity, whose Save button stays disabled until both fields match and are long
 * enough. Saving stores the PIN, finishes setup and starts painting. Once a PIN exists, both the
 * launcher activity and the setup activity hand straight over to painting.
 */
package io.github.melneto.littlepainter

import android.widget.Button
import android.widget.EditText
import io.github.melneto.littlepainter.exit.PinRepository
import io.github.melneto.littlepainter.exit.PinSetupActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PinSetupTest {

    @Test
    fun firstStartChoosesThePinThenLaterStartsGoStraightToPainting() {
        val main = launchApp().get()
        assertTrue(main.isFinishing)
        // start follows the intent the finishing activity sent, as the system would.
        val setup = start(shadowOf(main).nextStartedActivity).get()
        assertTrue(setup is PinSetupActivity)

        val entry = setup.findViewById<EditText>(R.id.pinEntry)
        val confirm = setup.findViewById<EditText>(R.id.pinConfirm)
        val save = setup.findViewById<Button>(R.id.saveButton)
        assertFalse(save.isEnabled)
        // Three matching characters are still too short to enable Save.
        entry.setText("123")
        confirm.setText("123")
        assertFalse("3 characters", save.isEnabled)
        entry.setText("1234")
        assertFalse("mismatch", save.isEnabled)
        confirm.setText("1234")
        assertTrue(save.isEnabled)

        save.performClick()
        assertTrue(PinRepository(setup).verifyPin("1234"))
        assertTrue(setup.isFinishing)
        val painting = start(shadowOf(setup).nextStartedActivity).get()
        assertTrue(painting is MainActivity && !painting.isFinishing)

        assertFalse("a later start paints at once", launchApp().get().isFinishing)
        // Reopening setup with its own intent, once a PIN exists, finishes it at once and starts
        // MainActivity.
        val again = start(setup.intent).get()
        assertTrue(again.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }
}
