package app.core

/** IconDrawable with the opposite flag: [filled] = true draws a solid glyph, the default is outline. */
class IconDrawable2(kind: String, strokeColor: Int, filled: Boolean = false, width: Float = 1.8f) :
    IconDrawable(kind, strokeColor, !filled, width) {
    constructor(kind: String, strokeColor: Int, strokeWidth: Float) : this(kind, strokeColor, false, strokeWidth)
}
