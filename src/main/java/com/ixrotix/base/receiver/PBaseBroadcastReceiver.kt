/*
 * Base receiver that gives each subclass a logger named after its concrete class.
 */
package com.ixrotix.base.receiver

import android.content.BroadcastReceiver

import kr.peldezo.util.Logger

abstract class PBaseBroadcastReceiver(): BroadcastReceiver() {
    protected val logger: Logger = Logger(this.javaClass.simpleName)
}
