package io.github.melneto.littlepainter.canvas

/**
 * A stamp is a shape the user "places" on the canvas by tapping briefly,
 * instead of dragging a continuous line. [NONE] means no stamp is selected.
 */
enum class StampShape {
    /**
     * Short taps place nothing with NONE, and placeStamp ignores it.
     */
    NONE,
    STAR,
    HEART,
    FLOWER,
    SNOWFLAKE,
}
