package io.github.melneto.littlepainter.exit

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.spec.InvalidKeySpecException
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Stores and verifies the parent PIN used to unlock the app exit flow.
 *
 * Security model:
 *  - The PIN is never stored in plain text. We store a PBKDF2-HMAC-SHA256
 *    derived key plus its random salt; verification re-derives and
 *    constant-time-compares.
 *  - A deliberately slow KDF (100k iterations) makes brute-forcing a short
 *    PIN from a leaked SharedPreferences file expensive.
 *  - An exponential lockout (5 failures -> 30s, doubling up to 5 minutes)
 *    rate-limits on-device attacks.
 */
class PinRepository(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Only the hash key is checked; the salt and iteration count are written in the same edit.
     */
    fun isPinSet(): Boolean = prefs.contains(KEY_PIN_HASH)

    fun setPin(pin: String) {
        val salt = ByteArray(SALT_LENGTH_BYTES)
        SecureRandom().nextBytes(salt)
        // A fresh salt per call means the same PIN never yields the same stored hash twice.
        val hash = derive(pin, salt, ITERATIONS)
        prefs.edit()
            .putString(KEY_PIN_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString(KEY_PIN_HASH, Base64.encodeToString(hash, Base64.NO_WRAP))
            .putInt(KEY_PIN_ITERATIONS, ITERATIONS)
            .apply()
        // A new PIN starts with no failure count and no lockout.
        clearFailedAttempts()
    }

    fun verifyPin(candidate: String): Boolean {
        val saltB64 = prefs.getString(KEY_PIN_SALT, null) ?: return false
        val storedHashB64 = prefs.getString(KEY_PIN_HASH, null) ?: return false
        // The iteration count is read back rather than taken from ITERATIONS, so a stored hash
        // still verifies if that constant changes. A missing count fails verification.
        val iterations = prefs.getInt(KEY_PIN_ITERATIONS, -1)
        if (iterations <= 0) return false

        val salt = Base64.decode(saltB64, Base64.NO_WRAP)
        val storedHash = Base64.decode(storedHashB64, Base64.NO_WRAP)
        val candidateHash = derive(candidate, salt, iterations)

        // isEqual compares without exiting at the first differing byte.
        return MessageDigest.isEqual(candidateHash, storedHash)
    }

    fun recordFailedAttempt() {
        val attempts = prefs.getInt(KEY_FAILED_ATTEMPTS, 0) + 1
        val editor = prefs.edit().putInt(KEY_FAILED_ATTEMPTS, attempts)

        if (attempts >= LOCKOUT_THRESHOLD) {
            // Attempts 5, 6, 7, 8 give 30 s, 60 s, 120 s, 240 s; from attempt 9 the 480 s product
            // is capped to MAX_LOCKOUT_MS (300 s).
            val exponent = (attempts - LOCKOUT_THRESHOLD).coerceAtMost(4)
            val lockoutMs = (BASE_LOCKOUT_MS * (1L shl exponent)).coerceAtMost(MAX_LOCKOUT_MS)
            editor.putLong(KEY_LOCKOUT_UNTIL, System.currentTimeMillis() + lockoutMs)
        }
        editor.apply()
    }

    fun clearFailedAttempts() {
        prefs.edit()
            .remove(KEY_FAILED_ATTEMPTS)
            .remove(KEY_LOCKOUT_UNTIL)
            .apply()
    }

    /** Milliseconds remaining until PIN entry is allowed again; 0 if not locked. */
    fun getLockoutRemainingMs(): Long {
        val until = prefs.getLong(KEY_LOCKOUT_UNTIL, 0L)
        // Past deadlines and an unset key both give 0.
        return (until - System.currentTimeMillis()).coerceAtLeast(0L)
    }

    private fun derive(pin: String, salt: ByteArray, iterations: Int): ByteArray {
        try {
            val spec = PBEKeySpec(pin.toCharArray(), salt, iterations, KEY_LENGTH_BITS)
            val factory = SecretKeyFactory.getInstance(KEY_ALGORITHM)
            return factory.generateSecret(spec).encoded
        } catch (e: NoSuchAlgorithmException) {
            throw IllegalStateException("PBKDF2WithHmacSHA256 unavailable on this device", e)
        } catch (e: InvalidKeySpecException) {
            throw IllegalStateException("Invalid PBKDF2 key spec", e)
        }
    }

    companion object {
        private const val PREFS_NAME = "pin_prefs_v2"
        private const val KEY_PIN_SALT = "pin_salt"
        private const val KEY_PIN_HASH = "pin_hash"
        private const val KEY_PIN_ITERATIONS = "pin_iterations"
        private const val KEY_FAILED_ATTEMPTS = "failed_attempts"
        private const val KEY_LOCKOUT_UNTIL = "lockout_until"

        private const val ITERATIONS = 100_000
        private const val SALT_LENGTH_BYTES = 16
        private const val KEY_LENGTH_BITS = 256
        private const val KEY_ALGORITHM = "PBKDF2WithHmacSHA256"

        private const val LOCKOUT_THRESHOLD = 5
        private const val BASE_LOCKOUT_MS = 30_000L        // 30s
        private const val MAX_LOCKOUT_MS = 5 * 60_000L     // capped at 5 minutes

    }
}
