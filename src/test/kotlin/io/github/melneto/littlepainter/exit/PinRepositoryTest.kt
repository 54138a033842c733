/*
 * Exercises PinRepository against the Robolectric application's storage, which starts empty for
 * each test. It covers verification against the stored PIN, the lockout that grows with failed
 * attempts, and the two ways a lockout ends.
 */
package io.github.melneto.littlepainter.exit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PinRepositoryTest {

    private val pins = PinRepository(RuntimeEnvironment.getApplication())

    @Test
    fun onlyTheStoredPinVerifies() {
        // With no PIN stored, even the PIN set later fails.
        assertFalse("no PIN set", pins.verifyPin("2468"))
        pins.setPin("2468")
        assertFalse(pins.verifyPin("2469"))
        assertTrue(pins.verifyPin("2468"))
    }

    @Test
    fun lockoutStartsAtTheFifthFailureAndDoublesUpToFiveMinutes() {
        repeat(4) { pins.recordFailedAttempt() }
        assertEquals(0L, pins.getLockoutRemainingMs())
        // The fifth failure locks for 30 s, then 60, 120 and 240, capped at 300 for the ninth and
        // tenth.
        for (seconds in listOf(30L, 60L, 120L, 240L, 300L, 300L)) {
            pins.recordFailedAttempt()
            // The lockout runs on the wall clock, a few milliseconds of which pass here.
            assertEquals(seconds, (pins.getLockoutRemainingMs() + 999) / 1000)
        }
    }

    @Test
    fun clearingTheFailuresOrANewPinEndsTheLockout() {
        repeat(5) { pins.recordFailedAttempt() }
        pins.clearFailedAttempts()
        assertEquals(0L, pins.getLockoutRemainingMs())
        // After clearing, a single failure is far short of five.
        pins.recordFailedAttempt()
        assertEquals("the count starts again", 0L, pins.getLockoutRemainingMs())

        repeat(4) { pins.recordFailedAttempt() }
        // One failure plus four more makes five, which is a lockout, and setting a PIN ends it.
        pins.setPin("2468")
        assertEquals(0L, pins.getLockoutRemainingMs())
    }
}
