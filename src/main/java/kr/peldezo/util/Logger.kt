/*
 * Filters Android log calls by one shared threshold, then writes them under a tag set per
 * instance.
 */
package kr.peldezo.util

import android.util.Log

class Logger(private val TAG: String) {

    companion object {
        /**
         * Shared by every Logger. A message is written only when LEVEL is at or below its level,
         * so setting Log.INFO (4) hides debug (3) while info and error still print.
         */
        var LEVEL = Log.DEBUG
    }

    fun debug(msg: String) {
        if (LEVEL <= Log.DEBUG) {
            Log.d(TAG, msg)
        }
    }

    fun info(msg: String) {
        if (LEVEL <= Log.INFO) {
            Log.i(TAG, msg)
        }
    }

    fun error(msg: String) {
        if (LEVEL <= Log.ERROR) {
            Log.e(TAG, msg)
        }
    }

    fun error(msg: String, error: Exception) {
        if (LEVEL <= Log.ERROR) {
            Log.e(TAG, msg, error)
        }
    }
}
