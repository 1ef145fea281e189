package app.core

/** A filled (non-stroked) IconDrawable. */
class SolidIconDrawable(kind: String, color: Int) : IconDrawable(kind, color, false)
