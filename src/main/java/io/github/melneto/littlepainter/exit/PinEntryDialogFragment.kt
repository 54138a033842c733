/*
 * Builds an AlertDialog around a PIN field. Its confirm button first checks the lockout stored by
 * PinRepository and then verifies the entry. A correct PIN clears the failure count and fires
 * onUnlocked. A wrong PIN records a failure, which can start or lengthen a lockout. Cancel only
 * dismisses.
 */
package io.github.melneto.littlepainter.exit

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import io.github.melneto.littlepainter.R

/** Prompts the parent for the PIN; calls [onUnlocked] only on a correct entry. */
class PinEntryDialogFragment : DialogFragment() {

    var onUnlocked: (() -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = layoutInflater.inflate(R.layout.dialog_pin_entry, null)
        val pinInput = view.findViewById<EditText>(R.id.pinInput)
        val pinRepository = PinRepository(requireContext())

        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.exit_pin_title)
            .setView(view)
            .setPositiveButton(R.string.exit_pin_confirm) { _, _ ->
                val lockoutMs = pinRepository.getLockoutRemainingMs()
                if (lockoutMs > 0) {
                    // Rounds up to whole seconds so a short remainder never shows as 0; for
                    // example, 30001 ms gives (30001 + 999) / 1000 = 31.
                    val seconds = (lockoutMs + 999) / 1000
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.exit_pin_locked, seconds),
                        Toast.LENGTH_SHORT
                    ).show()
                    return@setPositiveButton
                }

                val entered = pinInput.text?.toString() ?: ""
                if (pinRepository.verifyPin(entered)) {
                    // Resetting here stops earlier misses from counting toward the next lockout.
                    pinRepository.clearFailedAttempts()
                    onUnlocked?.invoke()
                } else {
                    pinRepository.recordFailedAttempt()
                    Toast.makeText(requireContext(), R.string.exit_pin_incorrect, Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(R.string.exit_pin_cancel, null)
            .create()
    }
}
