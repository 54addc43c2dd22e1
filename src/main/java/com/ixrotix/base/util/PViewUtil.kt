/*
 * Converts a length in dp to pixels using the density of the context's current display metrics.
 */
package com.ixrotix.base.util

import android.content.Context
import android.util.TypedValue

object PViewUtil {
    fun convertDpToPixel(dp: Float, context: Context): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
}
