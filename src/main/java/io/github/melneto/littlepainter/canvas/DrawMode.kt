package io.github.melneto.littlepainter.canvas

/**
 * What a stroke *does* to the bitmap when it hits it:
 *  - [PAINT]: draws with the current [BrushStyle.color].
 *  - [ERASE]: uses PorterDuff.Mode.CLEAR to punch transparency back into
 *    the bitmap, so the underlying background color shows through again.
 */
enum class DrawMode { PAINT, ERASE }
