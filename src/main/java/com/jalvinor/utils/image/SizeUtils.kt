/*
 * Converts density-independent pixels to physical pixels: at density 2.0, 16 dp gives 32 px, kept
 * as a Float with no rounding.
 */
package com.jalvinor.utils.image

import android.content.Context

object SizeUtils {

    /** dp to px with the display's density. */
    fun dip2px(context: Context, dpValue: Float): Float {
        return dpValue * context.resources.displayMetrics.density
    }
}
