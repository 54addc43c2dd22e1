/*
 * Runs one delayed Runnable on a Handler tied to the constructing thread's Looper; each start
 * cancels the pending one, so at most one waits.
 */
package com.ixrotix.base.util

import android.os.Handler

class RefreshTask(val tag: String?) {
    private val mHandler = Handler()
    private var runnable: Runnable? = null

    @Synchronized
    fun start(runnable: Runnable, delay: Long) {
        println("start - $tag")
        stop()
        this.runnable = runnable
        mHandler.postDelayed(runnable, delay)
    }

    fun stop() {
        this.runnable?.let {
            mHandler.removeCallbacks(it)
        }
        this.runnable = null
    }
}
