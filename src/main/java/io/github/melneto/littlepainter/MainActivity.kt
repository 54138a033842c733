/*
 * Runs a full-screen painting surface kept in screen pinning, with a toolbar of colour swatches,
 * eraser, stamp, clear-with-undo and brush-size controls that drive PaintCanvasView, and an exit
 * path behind a hidden zone and a PIN dialog. When no PIN is stored, onCreate opens
 * PinSetupActivity and finishes before building any UI. Otherwise onResume re-hides the system
 * bars, requests pinning and restarts the screen-time nudge timer. One main-looper Handler carries
 * all delayed work: pin polling, the unpin-then-finish poll, the stamp long press and the nudge.
 * The isExiting flag, set by the parent menu's Exit item, stops onResume and focus changes from
 * re-pinning while the task unpins and finishes.
 */
package io.github.melneto.littlepainter

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.PopupWindow
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import io.github.melneto.littlepainter.canvas.PaintCanvasView
import io.github.melneto.littlepainter.canvas.StampShape
import io.github.melneto.littlepainter.exit.HiddenExitZoneView
import io.github.melneto.littlepainter.exit.PinEntryDialogFragment
import io.github.melneto.littlepainter.exit.PinRepository
import io.github.melneto.littlepainter.exit.PinSetupActivity
import io.github.melneto.littlepainter.kiosk.ImmersiveModeHelper
import io.github.melneto.littlepainter.kiosk.LockTaskManager
import io.github.melneto.littlepainter.settings.AppSettingsRepository

/**
 * Main kiosk painting surface. On every `onResume` this re-applies immersive
 * full-screen mode and requests screen pinning if the task is not pinned yet.
 *
 * An `OnBackPressedCallback` registered in `onCreate` swallows Back.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var lockTaskManager: LockTaskManager
    private lateinit var pinRepository: PinRepository
    private lateinit var paintCanvas: PaintCanvasView
    private lateinit var appSettings: AppSettingsRepository
    /**
     * All runnables run on the UI thread through this one handler, so onDestroy can cancel each of
     * them in one place.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Non-null only while the pinning explainer is on screen; its dismiss listener resets it to
     * null.
     */
    private var pinExplainerDialog: AlertDialog? = null
    /**
     * Counts 500 ms polls after a pin request; once it reaches MAX_PIN_CHECK_ATTEMPTS the
     * explainer dialog may appear.
     */
    private var pinCheckAttempts = 0
    /**
     * Counts polls while waiting for the unpin to take effect before finishing.
     */
    private var exitCheckAttempts = 0

    /**
     * The swatch currently wearing the selection ring, so the ring can be removed when another
     * swatch is picked.
     */
    private var selectedSwatch: View? = null
    /**
     * Evaluated on first access in setupToolbar, after the activity has a context to resolve
     * colours from; index i matches colorSwatch(i+1).
     */
    private val brushColors by lazy {
        intArrayOf(
            getColor(R.color.palette_red),
            getColor(R.color.palette_orange),
            getColor(R.color.palette_yellow),
            getColor(R.color.palette_green),
            getColor(R.color.palette_blue),
            getColor(R.color.palette_purple),
            getColor(R.color.palette_brown),
            getColor(R.color.palette_black),
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        lockTaskManager = LockTaskManager(this)
        pinRepository = PinRepository(this)
        appSettings = AppSettingsRepository(this)

        // Without a stored PIN the kiosk could not be exited, so setup runs first and the rest of
        // onCreate is skipped.
        if (!pinRepository.isPinSet()) {
            startActivity(Intent(this, PinSetupActivity::class.java))
            finish()
            return
        }

        ImmersiveModeHelper.enableKeepScreenOn(window)
        ImmersiveModeHelper.hideSystemBars(window)

        setContentView(R.layout.activity_main)
        paintCanvas = findViewById(R.id.paintCanvas)

        setupToolbar()
        setupHiddenExitZone()
        setupBackPressHandling()

        ImmersiveModeHelper.enableAutoRehide(window, handler)
        // Screen pinning is requested in onResume().
    }

    override fun onResume() {
        super.onResume()
        // While exiting, re-hiding the bars and re-requesting pinning would work against the unpin
        // started from the parent menu.
        if (isExiting) return
        ImmersiveModeHelper.hideSystemBars(window)
        requestPinning()
        // The nudge countdown starts over on every resume and the nudge icon is hidden again.
        restartNudgeTimer()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus returns after dialogs or system prompts close, which can leave the system bars
        // showing.
        if (hasFocus && !isExiting) ImmersiveModeHelper.hideSystemBars(window)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling every pending runnable keeps none of them from touching a destroyed activity;
        // the explainer is dismissed so its window is not leaked.
        handler.removeCallbacks(pinCheckRunnable)
        handler.removeCallbacks(nudgeRunnable)
        handler.removeCallbacks(stampLongPressRunnable)
        handler.removeCallbacks(finishAfterUnpinRunnable)
        pinExplainerDialog?.dismiss()
    }

    // --- Toolbar ----------------------------------------------------------

    private fun setupToolbar() {
        // Eight swatch IDs in the same order as the eight brushColors, paired by index below.
        val swatchViews = intArrayOf(
            R.id.colorSwatch1, R.id.colorSwatch2, R.id.colorSwatch3, R.id.colorSwatch4,
            R.id.colorSwatch5, R.id.colorSwatch6, R.id.colorSwatch7, R.id.colorSwatch8,
        ).map { findViewById<View>(it) }

        swatchViews.forEachIndexed { index, swatch ->
            swatch.background.setTint(brushColors[index])
            swatch.setOnClickListener { selectSwatch(swatch, brushColors[index]) }
        }
        // Starts with the first colour selected so the canvas has a brush colour and the ring is
        // visible from the first frame.
        selectSwatch(swatchViews[0], brushColors[0])

        findViewById<ImageButton>(R.id.eraserButton).setOnClickListener {
            paintCanvas.setEraseMode(!paintCanvas.isErasing)
            updateEraserButtonState()
        }

        setupStampButton()

        findViewById<ImageButton>(R.id.clearButton).setOnClickListener {
            // The clear is undoable only while the long snackbar is showing; it is anchored to the
            // toolbar so it appears above it.
            paintCanvas.clearCanvas()
            Snackbar.make(findViewById(R.id.rootContainer), R.string.snackbar_cleared, Snackbar.LENGTH_LONG)
                .setAction(R.string.snackbar_undo) { paintCanvas.undoClear() }
                .setAnchorView(R.id.toolbar)
                .show()
        }

        val density = resources.displayMetrics.density
        findViewById<SeekBar>(R.id.brushSizeSeekBar).apply {
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Progress is added to a 6 dp minimum and converted to pixels; for example,
                    // progress 10 at density 2.0 gives (6 + 10) × 2 = 32 px.
                    paintCanvas.setStrokeWidth((MIN_BRUSH_WIDTH_DP + progress) * density)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
                override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
            })
            // The listener fires only on later changes, so the initial width is applied here from
            // the bar's current progress.
            paintCanvas.setStrokeWidth((MIN_BRUSH_WIDTH_DP + progress) * density)
        }
    }

    private fun selectSwatch(swatch: View, color: Int) {
        selectedSwatch?.foreground = null
        swatch.foreground = ContextCompat.getDrawable(this, R.drawable.swatch_selected_ring)
        selectedSwatch = swatch
        // Picking a colour always leaves erase mode, so the next stroke paints in that colour.
        paintCanvas.setEraseMode(false)
        paintCanvas.setBrushColor(color)
        updateEraserButtonState()
    }

    private fun updateEraserButtonState() {
        val eraserButton = findViewById<ImageButton>(R.id.eraserButton)
        eraserButton.isActivated = paintCanvas.isErasing
        // The eraser button is drawn at half opacity while erasing is on.
        eraserButton.alpha = if (paintCanvas.isErasing) 0.5f else 1.0f
    }

    // --- Stamps ----------------------------------------------------------

    private var currentStamp: StampShape = StampShape.NONE
    /**
     * The last non-NONE shape chosen; a short tap toggles between NONE and this shape, starting
     * with STAR.
     */
    private var lastStampShape: StampShape = StampShape.STAR
    /**
     * Set when the long press fires, so the ACTION_UP that ends the hold does not also count as a
     * tap.
     */
    private var stampLongPressTriggered = false

    private fun setupStampButton() {
        val stampButton = findViewById<ImageButton>(R.id.stampButton)

        // Long press is detected manually with a delayed runnable so it lasts STAMP_LONG_PRESS_MS.
        stampButton.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Returning true from DOWN keeps the UP and CANCEL events of this gesture
                    // coming to this listener.
                    stampLongPressTriggered = false
                    handler.postDelayed(stampLongPressRunnable, STAMP_LONG_PRESS_MS)
                    true
                }
                // Releasing within 2000 ms cancels the pending long press and performs a tap;
                // after it has fired, the release does nothing more.
                MotionEvent.ACTION_UP -> {
                    handler.removeCallbacks(stampLongPressRunnable)
                    if (!stampLongPressTriggered) {
                        v.performClick()
                    }
                    true
                }
                MotionEvent.ACTION_CANCEL -> {
                    // A cancelled gesture drops the pending long press without a tap.
                    handler.removeCallbacks(stampLongPressRunnable)
                    true
                }
                else -> false
            }
        }
        stampButton.setOnClickListener {
            // For example, NONE becomes lastStampShape (STAR at first), and any active shape
            // becomes NONE.
            currentStamp = if (currentStamp == StampShape.NONE) lastStampShape else StampShape.NONE
            paintCanvas.setStamp(currentStamp)
            updateStampButtonIcon()
        }
    }

    /**
     * Runs only after the button has been held for STAMP_LONG_PRESS_MS without release or cancel.
     */
    private val stampLongPressRunnable = Runnable {
        stampLongPressTriggered = true
        findViewById<ImageButton>(R.id.stampButton).performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        showStampPicker()
    }

    private fun updateStampButtonIcon() {
        val stampButton = findViewById<ImageButton>(R.id.stampButton)
        val iconRes = when (currentStamp) {
            StampShape.NONE -> R.drawable.ic_stamp_off
            StampShape.STAR -> R.drawable.ic_star
            StampShape.HEART -> R.drawable.ic_heart
            StampShape.FLOWER -> R.drawable.ic_flower
            StampShape.SNOWFLAKE -> R.drawable.ic_snowflake
        }
        stampButton.setImageResource(iconRes)
    }

    private fun showStampPicker() {
        val stampButton = findViewById<ImageButton>(R.id.stampButton)
        val popupView = layoutInflater.inflate(R.layout.popup_stamp_picker, null)
        // The popup is focusable and outside-touchable, so a tap elsewhere closes it without
        // choosing.
        val popupWindow = PopupWindow(
            popupView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true,
        ).apply {
            isOutsideTouchable = true
            elevation = 16f
        }

        val stampItems = mapOf(
            R.id.pickStampOff to StampShape.NONE,
            R.id.pickStampStar to StampShape.STAR,
            R.id.pickStampHeart to StampShape.HEART,
            R.id.pickStampFlower to StampShape.FLOWER,
            R.id.pickStampSnowflake to StampShape.SNOWFLAKE,
        )
        stampItems.forEach { (viewId, shape) ->
            val itemView = popupView.findViewById<View>(viewId)
            itemView.setOnClickListener {
                currentStamp = shape
                // Choosing "off" keeps the remembered shape, so the next short tap restores the
                // last real stamp.
                if (shape != StampShape.NONE) lastStampShape = shape
                paintCanvas.setStamp(shape)
                updateStampButtonIcon()
                popupWindow.dismiss()
            }
            // Only the item matching the current stamp gets the selected background.
            if (shape == currentStamp) {
                itemView.setBackgroundResource(R.drawable.popup_item_selected)
            }
        }

        // The popup has not been laid out yet, so it is measured here to learn its height before
        // placing it.
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val popupHeight = popupView.measuredHeight
        val xOffset = -stampButton.width / 2
        // A drop-down sits below the anchor, so shifting up by button height plus popup height
        // plus 16 px puts it above the button with a 16 px gap; for a 100 px button and a 300 px
        // popup, yOffset is -416.
        val yOffset = -(stampButton.height + popupHeight + 16)

        popupWindow.showAsDropDown(stampButton, xOffset, yOffset)
    }

    // --- Hidden exit + unpin ---------------------------------------------

    private fun setupHiddenExitZone() {
        // The hidden zone only opens PIN entry; the parent menu appears only after a correct PIN
        // unlocks it.
        findViewById<HiddenExitZoneView>(R.id.hiddenExitZone).onExitTriggered = {
            PinEntryDialogFragment().also { dialog ->
                dialog.onUnlocked = { showParentMenu() }
            }.show(supportFragmentManager, "pin_entry")
        }
    }

    private val finishAfterUnpinRunnable: Runnable = Runnable {
        // Polls every 500 ms while the task is still pinned, up to six more times (~3 s), then
        // finishes whether or not the unpin has taken effect.
        if (lockTaskManager.isPinned() && exitCheckAttempts < MAX_EXIT_CHECK_ATTEMPTS) {
            exitCheckAttempts++
            handler.postDelayed(finishAfterUnpinRunnable, PIN_CHECK_INTERVAL_MS)
        } else {
            finish()
        }
    }

    // --- Parent menu ------------------------------------------------------

    private fun showParentMenu() {
        // The order of these labels fixes the which indices handled below.
        val items = arrayOf(
            getString(R.string.parent_menu_resume),
            getString(R.string.parent_menu_change_pin),
            getString(R.string.parent_menu_settings),
            getString(R.string.parent_menu_exit),
        )
        AlertDialog.Builder(this)
            .setTitle(R.string.parent_menu_title)
            .setItems(items) { _, which ->
                when (which) {
                    // 0 = Resume painting (menu auto-dismisses on item click)
                    1 -> showChangePinDialog()
                    2 -> showSettingsDialog()
                    3 -> {
                        // The flag is set before unpinning so that resume and focus callbacks
                        // triggered by the unpin do not pin again.
                        isExiting = true
                        lockTaskManager.unpin()
                        exitCheckAttempts = 0
                        // Posting without delay makes the first pinned check run on the next loop
                        // pass.
                        handler.post(finishAfterUnpinRunnable)
                    }
                }
            }
            .show()
    }

    private fun showChangePinDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_change_pin, null)
        val newPinInput = dialogView.findViewById<EditText>(R.id.newPinInput)
        val confirmPinInput = dialogView.findViewById<EditText>(R.id.confirmPinInput)

        AlertDialog.Builder(this)
            .setTitle(R.string.change_pin_title)
            .setView(dialogView)
            .setPositiveButton(R.string.change_pin_save) { _, _ ->
                val newPin = newPinInput.text?.toString().orEmpty()
                val confirmPin = confirmPinInput.text?.toString().orEmpty()
                // The new PIN must be at least four characters and match the confirmation; for
                // example "123" is rejected even when both fields agree, and empty fields read as
                // "" and fail.
                if (newPin.length >= 4 && newPin == confirmPin) {
                    pinRepository.setPin(newPin)
                    Toast.makeText(this, R.string.change_pin_success, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, R.string.change_pin_mismatch, Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(R.string.exit_pin_cancel, null)
            .show()
    }

    private fun showSettingsDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_settings, null)
        val nudgeRadioGroup = dialogView.findViewById<RadioGroup>(R.id.nudgeRadioGroup)

        val currentMinutes = appSettings.nudgeMinutes
        // Any stored value other than 0, 10, 20 or 30 shows as the 15-minute option; the stored
        // value itself is unchanged until the user picks one.
        val checkedId = when (currentMinutes) {
            0 -> R.id.nudgeOff
            10 -> R.id.nudge10
            20 -> R.id.nudge20
            30 -> R.id.nudge30
            else -> R.id.nudge15
        }
        nudgeRadioGroup.check(checkedId)

        nudgeRadioGroup.setOnCheckedChangeListener { _, id ->
            val minutes = when (id) {
                R.id.nudgeOff -> 0
                R.id.nudge10 -> 10
                R.id.nudge20 -> 20
                R.id.nudge30 -> 30
                else -> 15
            }
            // Each choice is saved and applied at once; the Close button only dismisses the
            // dialog.
            appSettings.nudgeMinutes = minutes
            restartNudgeTimer()
        }

        AlertDialog.Builder(this)
            .setTitle(R.string.settings_title)
            .setView(dialogView)
            .setPositiveButton(R.string.settings_close, null)
            .show()
    }

    /**
     * Cancels any pending nudge and hides the icon, then schedules a new nudge; for example 15
     * minutes gives a delay of 900,000 ms, and 0 leaves it off.
     */
    private fun restartNudgeTimer() {
        handler.removeCallbacks(nudgeRunnable)
        val nudgeIcon = findViewById<View>(R.id.screenTimeNudgeIcon)
        nudgeIcon?.alpha = 0f
        val minutes = appSettings.nudgeMinutes
        if (minutes > 0) {
            handler.postDelayed(nudgeRunnable, minutes * 60_000L)
        }
    }

    private val nudgeRunnable = Runnable {
        val nudgeIcon = findViewById<View>(R.id.screenTimeNudgeIcon)
        // Fades the icon to 35% opacity over one second; it stays visible until restartNudgeTimer
        // hides it again.
        nudgeIcon?.animate()
            ?.alpha(0.35f)
            ?.setDuration(1000)
    }

    /**
     * Set only by the parent menu's Exit item and never cleared, since the activity finishes after
     * it.
     */
    private var isExiting = false

    // --- Block Back -------------------------------------------------------

    private fun setupBackPressHandling() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Consumes Back and does nothing, so Back cannot leave the painting screen.
            override fun handleOnBackPressed() = Unit
        })
    }

    /** Requests pinning if the task is not pinned yet and starts polling for the result. */
    private fun requestPinning() {
        // Already pinned, so no request is made and no poll starts.
        if (lockTaskManager.isPinned()) return
        lockTaskManager.requestPin()
        pinCheckAttempts = 0
        // Cleared so the explainer may appear again for this new request even if the user closed
        // it last time.
        explainerDismissedByUser = false
        handler.removeCallbacks(pinCheckRunnable)
        handler.postDelayed(pinCheckRunnable, PIN_CHECK_INTERVAL_MS)
    }

    private var explainerDismissedByUser = false

    /**
     * Stops once the task is pinned; otherwise it retries quietly up to 24 times, then shows the
     * explainer and keeps polling at the same interval.
     */
    private val pinCheckRunnable: Runnable = Runnable {
        if (lockTaskManager.isPinned()) {
            pinExplainerDialog?.dismiss()
            return@Runnable
        }
        if (pinCheckAttempts < MAX_PIN_CHECK_ATTEMPTS) {
            pinCheckAttempts++
            handler.postDelayed(pinCheckRunnable, PIN_CHECK_INTERVAL_MS)
            return@Runnable
        }
        // The explainer shows at most once per request; after the user closes it, only a new
        // requestPinning allows it again.
        if (pinExplainerDialog == null && !explainerDismissedByUser) {
            pinExplainerDialog = showScreenPinningExplainer()
        }
        // Keep polling even after the dialog appears so isPinned() flipping
        // true can dismiss it.
        handler.postDelayed(pinCheckRunnable, PIN_CHECK_INTERVAL_MS)
    }

    /**
     * The dismiss listener runs for either button and also when polling dismisses the dialog after
     * pinning succeeds, so in every case explainerDismissedByUser becomes true.
     */
    private fun showScreenPinningExplainer(): AlertDialog =
        AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage(R.string.screen_pinning_explainer)
            .setPositiveButton(R.string.screen_pinning_open_settings) { _, _ ->
                startActivity(Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS))
            }
            .setNegativeButton(R.string.exit_pin_cancel, null)
            .setOnDismissListener {
                pinExplainerDialog = null
                explainerDismissedByUser = true
            }
            .show()

    companion object {
        // Added to the seek bar progress in dp, so the thinnest brush is 6 dp.
        private const val MIN_BRUSH_WIDTH_DP = 6
        // Shared interval for both the pin-request poll and the unpin-before-finish poll.
        private const val PIN_CHECK_INTERVAL_MS = 500L
        private const val MAX_PIN_CHECK_ATTEMPTS = 24 // ~12 seconds
        private const val MAX_EXIT_CHECK_ATTEMPTS = 6 // ~3 seconds
        // How long the stamp button must be held before the picker opens instead of a toggle.
        private const val STAMP_LONG_PRESS_MS = 2000L
    }
}
