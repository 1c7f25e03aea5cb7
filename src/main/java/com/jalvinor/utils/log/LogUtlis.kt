/*
 * Writes error lines to Logcat, all under one tag so they can be filtered together.
 */
package com.jalvinor.utils.log

import android.util.Log

object LogUtlis {

    private const val TAG = "jalvinor"

    fun e(msg: String) {
        Log.e(TAG, msg)
    }
}
