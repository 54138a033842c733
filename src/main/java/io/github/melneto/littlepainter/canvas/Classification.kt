package io.github.melneto.littlepainter.canvas

/**
 * How a touch stroke on the canvas is being used, decided from how much the
 * finger has moved since touch-down:
 *   - a pointer that moves past the system touch-slop          -> [PAINTING]
 *   - a short tap that never leaves [PENDING]                  -> may place a stamp on release
 *
 * A pointer always starts as [PENDING]: we don't commit to drawing until we know whether
 * the finger actually moved past the system's touch-slop threshold. [HOLD] pointers draw nothing.
 */
internal enum class Classification { PENDING, HOLD, PAINTING }
