package com.altalin.neonhub.ui

import android.content.Context
import android.widget.FrameLayout

/** Base for overlay views placed on a root layout; [clearChildren] removes them. */
abstract class OverlayContainer protected constructor(context: Context) : FrameLayout(context) {
  companion object {

    /**
     * Children are collected first because removing while indexing would shift indices and skip
     * views.
     */
    fun clearChildren(root: FrameLayout) = (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<OverlayContainer>().forEach { root.removeView(it) }
  }
}
