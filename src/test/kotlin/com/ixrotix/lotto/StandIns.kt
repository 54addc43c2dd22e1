package com.ixrotix.lotto

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import stubs.LottoApiServer
import stubs.LotterySiteServer

/**
 * The stand-ins of stubs/, started once a run on free loopback ports; the app reads their
 * addresses from system properties (LottonowAPI when it is first used).
 */
object StandIns {
    val api: LottoApiServer by lazy {
        LottoApiServer().start().also { System.setProperty("lotto.api.url", it.baseUrl) }
    }
    val site: LotterySiteServer by lazy {
        LotterySiteServer().start().also { System.setProperty("dhlottery.url", it.baseUrl) }
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Lets the main looper run until [done] holds: answers come from background threads. */
fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (System.currentTimeMillis() < end) {
        idle()
        if (done()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}
