package io.github.melneto.littlepainter.canvas

import android.graphics.Path

/** Bookkeeping for a single active pointer (finger) during one touch sequence. */
internal class PointerStroke(
    val pointerId: Int,
    val downX: Float,
    val downY: Float,
    val downTimeMs: Long,
) {
    /**
     * Starts PENDING. ACTION_MOVE switches it to PAINTING once the slop is exceeded, and it never
     * switches back.
     */
    var classification: Classification = Classification.PENDING
    val path: Path = Path()

    // Last sampled position for this pointer, so each ACTION_MOVE can draw a
    // single short segment for just this finger's delta.
    var lastX: Float = downX
    var lastY: Float = downY
}
