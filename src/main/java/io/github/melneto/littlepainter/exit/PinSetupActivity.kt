/*
 * Lets the parent choose the exit PIN. If PinRepository already holds one, onCreate goes straight
 * to MainActivity without inflating a layout. Otherwise one TextWatcher, shared by both fields,
 * enables the save button only when the first entry has at least four characters and equals the
 * confirmation. Saving derives and stores the PIN, then moves on to MainActivity.
 */
package io.github.melneto.littlepainter.exit

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import io.github.melneto.littlepainter.MainActivity
import io.github.melneto.littlepainter.R

/**
 * Screen where the parent chooses the PIN used to exit the app.
 * Skipped straight to [MainActivity] when a PIN is already set.
 */
class PinSetupActivity : AppCompatActivity() {

    private lateinit var pinRepository: PinRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pinRepository = PinRepository(this)

        // Skip setup if a PIN already exists.
        if (pinRepository.isPinSet()) {
            launchMainActivity()
            // Returning here keeps the layout and listeners from being set up on an activity that
            // is already finishing.
            return
        }

        setContentView(R.layout.activity_pin_setup)

        val pinEntry = findViewById<EditText>(R.id.pinEntry)
        val pinConfirm = findViewById<EditText>(R.id.pinConfirm)
        val saveButton = findViewById<Button>(R.id.saveButton)

        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val entered = pinEntry.text?.toString() ?: ""
                val confirmed = pinConfirm.text?.toString() ?: ""
                saveButton.isEnabled = entered.length >= 4 && entered == confirmed
            }
        }
        pinEntry.addTextChangedListener(watcher)
        pinConfirm.addTextChangedListener(watcher)

        saveButton.setOnClickListener {
            pinRepository.setPin(pinEntry.text.toString())
            launchMainActivity()
        }
    }

    private fun launchMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes this screen from the back stack, so Back from MainActivity does not
        // return to setup.
        finish()
    }
}
