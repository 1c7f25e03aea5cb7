/*
 * Gives a ViewPager a gallery look: the current page is shown full size and its neighbours are
 * shrunk.
 */
package com.jalvinor.ui.view

import android.support.v4.view.ViewPager
import android.view.View

/** Scales the pages beside the current one down, for a gallery look. */
class GalleryTransformer : ViewPager.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        // Position 0 gives 1. Position 0.5 gives 1 - 0.075 = 0.925. Position 1 gives 0.85, and the
        // max keeps anything further out at 0.85.
        val scale = Math.max(MIN_SCALE, 1 - Math.abs(position) * (1 - MIN_SCALE))
        page.scaleX = scale
        page.scaleY = scale
    }

    companion object {
        private const val MIN_SCALE = 0.85f
    }
}
