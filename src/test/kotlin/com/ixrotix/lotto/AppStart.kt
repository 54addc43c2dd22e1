/*
 * Starts the launcher activity against the API in StandIns and draws its window into a PNG at
 * target/screenshot.png. A short sleep and then a looper idle give the first answers time to
 * arrive and be shown before drawing.
 */
package com.ixrotix.lotto

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): the launcher activity against the API stand-in, with a screenshot in
 * target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        println("API stand-in: ${StandIns.api.baseUrl}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The sleep lets background answers come back, and idle then runs what they posted to the
        // main thread.
        Thread.sleep(500)
        idle()
        val decor = activity.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The PNG is written at full quality, and the target directory must already exist for the
        // stream to open.
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screenshot.png")
    }
}
