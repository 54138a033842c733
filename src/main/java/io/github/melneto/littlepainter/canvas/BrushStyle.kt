package io.github.melneto.littlepainter.canvas

/**
 * Immutable snapshot of the active brush. The canvas swaps the whole thing out
 * (via [PaintCanvasView.setBrushColor] etc.) rather than mutating individual
 * fields, so rendering always sees a consistent state.
 *
 * [mode] defaults to PAINT and [stamp] defaults to NONE.
 */
data class BrushStyle(
    val mode: DrawMode = DrawMode.PAINT,
    val color: Int,
    val strokeWidthPx: Float,
    val stamp: StampShape = StampShape.NONE,
)
