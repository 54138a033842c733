/*
 * Works the parent's way out of the painting screen as a parent would. A long hold on a hidden
 * corner opens a PIN dialog, and a correct PIN opens the parent menu. The menu's items resume,
 * change the PIN, edit settings, or unpin and exit. enterPin is the shared path, and
 * parentMenuItem builds on it to click one menu entry by position and return the newest alert
 * dialog. Failed attempts live in PinRepository's storage, so a test can add failures directly and
 * then watch the dialog refuse a correct PIN.
 */
package io.github.melneto.littlepainter

import android.app.ActivityManager
import android.app.AlertDialog
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.EditText
import android.widget.RadioGroup
import androidx.fragment.app.DialogFragment
import io.github.melneto.littlepainter.exit.PinRepository
import io.github.melneto.littlepainter.settings.AppSettingsRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 8, 9 and 11: the parent's way out of the painting screen, and the kiosk around it. */
@RunWith(RobolectricTestRunner::class)
class ParentExitTest {

    private val app = launchPainting()
    private val activity = app.get()
    private val zone = activity.findViewById<View>(R.id.hiddenExitZone)
    private val activityManager = activity.getSystemService(ActivityManager::class.java)

    /**
     * The PIN dialog is a fragment tagged pin_entry; null means it is not shown.
     */
    private fun pinDialog() = activity.supportFragmentManager.findFragmentByTag("pin_entry") as DialogFragment?

    private fun enterPin(pin: String) {
        touch(zone, MotionEvent.ACTION_DOWN, 5f, 5f)
        // A 2000 ms hold opens the dialog; the first test shows that 1900 ms does not.
        idleFor(2000)
        touch(zone, MotionEvent.ACTION_UP, 5f, 5f)
        // idle lets the dialog fragment's transaction commit so it can be found by its tag.
        idle()
        val dialog = pinDialog()!!.dialog as AlertDialog
        dialog.findViewById<EditText>(R.id.pinInput).setText(pin)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After the positive button, the result is a toast for a wrong or locked PIN, or otherwise
        // the parent menu as the latest alert dialog.
        idle()
    }

    private fun parentMenuItem(index: Int): AlertDialog? {
        enterPin(TEST_PIN)
        // Menu positions used here: 0 resumes, 1 changes the PIN, 2 opens settings, and 3 unpins
        // and exits.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index)
        idle()
        // The newest alert dialog is the item's own dialog, or the menu itself when the item opens
        // nothing new, as item 0 does.
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * Only the latest toast is read, so each check must directly follow the action that raised it.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun aLongHoldOnTheCornerAsksForThePinAndEntryLocksAfterFiveFailures() {
        touch(zone, MotionEvent.ACTION_DOWN, 5f, 5f)
        // A 1900 ms hold followed by another second after release is not a long hold, because the
        // release ends it.
        idleFor(1900)
        touch(zone, MotionEvent.ACTION_UP, 5f, 5f)
        idleFor(1000)
        assertNull(pinDialog())

        enterPin("1111")
        assertEquals(activity.getString(R.string.exit_pin_incorrect), toast())
        enterPin(TEST_PIN)
        val menu = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(menu.isShowing)
        assertEquals(activity.getString(R.string.parent_menu_title), shadowOf(menu).title)
        menu.dismiss()

        val pins = PinRepository(activity)
        // Four stored failures plus this wrong entry make five, which locks entry for 30 seconds,
        // so the correct PIN is then refused with the locked message.
        repeat(4) { pins.recordFailedAttempt() }
        enterPin("1111")
        assertEquals(activity.getString(R.string.exit_pin_incorrect), toast())
        enterPin(TEST_PIN)
        assertEquals(activity.getString(R.string.exit_pin_locked, 30L), toast())
        // The newest alert dialog is still the PIN dialog, which shows no menu opened.
        assertEquals("no menu", activity.getString(R.string.exit_pin_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun theParentMenuResumesOrExitsAfterUnpinning() {
        // Item 0 closes the menu and leaves the activity running.
        val menu = parentMenuItem(0)!!
        assertFalse(menu.isShowing)
        assertFalse(activity.isFinishing)

        // The app starts in locked task mode; item 3 leaves it and finishes the activity.
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activityManager.lockTaskModeState)
        parentMenuItem(3)
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activityManager.lockTaskModeState)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theParentMenuChangesThePinOnlyForFourMatchingCharacters() {
        // First five differing characters, then three matching ones, then five matching ones. Only
        // the last pair is saved, and it replaces the old PIN.
        val attempts = listOf(
            Triple("13579", "13570", R.string.change_pin_mismatch),
            Triple("135", "135", R.string.change_pin_mismatch),
            Triple("13579", "13579", R.string.change_pin_success),
        )
        for ((pin, confirm, message) in attempts) {
            val dialog = parentMenuItem(1)!!
            dialog.findViewById<EditText>(R.id.newPinInput).setText(pin)
            dialog.findViewById<EditText>(R.id.confirmPinInput).setText(confirm)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
            // The pin pair is the assertion message, so a failure names the attempt that went
            // wrong.
            assertEquals("$pin / $confirm", activity.getString(message), toast())
        }
        assertTrue(PinRepository(activity).verifyPin("13579"))
        assertFalse(PinRepository(activity).verifyPin(TEST_PIN))
    }

    @Test
    fun settingsShowTheStoredNudgeAndSaveAChoiceAtOnce() {
        val settings = AppSettingsRepository(activity)
        val nudgeChoices = { parentMenuItem(2)!!.findViewById<RadioGroup>(R.id.nudgeRadioGroup) }
        // With nothing stored, the 15 minute choice is checked.
        assertEquals("none stored", R.id.nudge15, nudgeChoices().checkedRadioButtonId)
        val choices = listOf(0 to R.id.nudgeOff, 10 to R.id.nudge10, 20 to R.id.nudge20, 30 to R.id.nudge30, 15 to R.id.nudge15)
        // The last pair swaps 15 for 7, a value with no button of its own, which also shows as the
        // 15 minute choice.
        for ((minutes, id) in choices.dropLast(1) + (7 to R.id.nudge15)) {
            settings.nudgeMinutes = minutes
            assertEquals("$minutes minutes stored", id, nudgeChoices().checkedRadioButtonId)
        }

        val icon = activity.findViewById<View>(R.id.screenTimeNudgeIcon)
        // Fifteen minutes, the default, makes the icon appear, so the later check can see a new
        // choice hide it.
        idleFor(15 * 60_000L)
        assertEquals(0.35f, icon.alpha)
        val group = nudgeChoices()
        for ((minutes, id) in choices) {
            // Each check saves at once with no confirm button; ending on 15 leaves the default
            // stored.
            group.check(id)
            assertEquals(minutes, settings.nudgeMinutes)
        }
        assertEquals("the count restarts", 0f, icon.alpha)
    }

    @Test
    fun theKioskHidesTheBarsKeepsTheScreenOnIgnoresBackAndAsksForPinning() {
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activityManager.lockTaskModeState)
        // The parent declined pinning: about 12 s later the explainer offers the security settings.
        shadowOf(activityManager).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_NONE)
        idleFor(12_000)
        // At 12 s no explainer is shown. By 13 s it is there, and its positive button opens the
        // security settings.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        idleFor(1000)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        val window = activity.window
        val bars = WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
        // requestedVisibleTypes with neither bar bit set means both the status and navigation bars
        // are hidden.
        assertEquals(0, window.insetsController!!.requestedVisibleTypes and bars)
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // Bars shown on request are hidden again within 750 ms.
        window.insetsController!!.show(bars)
        idleFor(750)
        assertEquals("hidden again", 0, window.insetsController!!.requestedVisibleTypes and bars)
        // Back is swallowed, so the activity keeps running.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)

        // Resuming asks again; pinning then dismisses the explainer.
        app.pause().resume()
        shadowOf(activityManager).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_NONE)
        idleFor(13_000)
        val explainer = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(explainer.isShowing)
        // Pinned mode, and not only locked mode, closes the explainer within 500 ms.
        shadowOf(activityManager).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_PINNED)
        idleFor(500)
        assertFalse(explainer.isShowing)
    }
}
