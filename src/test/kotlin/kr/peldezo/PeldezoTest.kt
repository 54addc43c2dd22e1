/*
 * Exercises the shared helpers under Robolectric. It covers SEED-CBC encryption with the hex,
 * Base64 and JSON extensions, the base activity's snackbar and progress dialog, the HTTP request
 * classes and a Firebase callable answered by a local HttpServer, and ApplicationUtil's package,
 * market and review helpers. Each test builds its own activity or server. The HTTP test collects
 * callbacks in a map and idles the main looper through waitFor until all have arrived, because
 * answers come from background threads.
 */
package kr.peldezo

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar
import com.ixrotix.base.firebase.FirebaseFuctionsUtil
import com.ixrotix.base.util.PCommonUtil
import com.ixrotix.base.view.PBaseActivity
import com.ixrotix.lotto.idle
import com.ixrotix.lotto.waitFor
import com.sun.net.httpserver.HttpServer
import kr.peldezo.rest.APIRequest
import kr.peldezo.rest.BaseAPI
import kr.peldezo.security.SecurityUtil
import kr.peldezo.util.ApplicationUtil
import kr.peldezo.view.SMProgressBar
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PeldezoTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun seedHexAndBase64() {
        val key = "SEED_USER_KEY_PLACEHOLDER_000000"
        val plain = "테스트 문자입니당.!@#\$%^&*()_+1234567890abcdefghijklmnopqrstuvwxyz"
        // Encrypting non-empty text must give a result; only the empty input below gives null.
        val cipher = SecurityUtil.SEED_CBC_encrypt(key, plain)!!
        // The output is lowercase hex of whole 16-byte SEED blocks, so each block is 32 hex
        // digits.
        assertEquals(0, cipher.length % 32)
        assertEquals(cipher.lowercase(), cipher)
        assertEquals(plain, SecurityUtil.SEED_CBC_decrypt(key, cipher))
        // With a different key, decryption must not give back the plain text (null or garbage both
        // pass).
        assertNotEquals(plain, SecurityUtil.SEED_CBC_decrypt("OTHER_USER_KEY_PLACEHOLDER_00000", cipher))
        assertNull(SecurityUtil.SEED_CBC_encrypt(key, ""))

        // Bytes are read as unsigned, two digits each. 0 gives "00", 127 gives "7f", -128 gives
        // "80" and -1 gives "ff".
        assertEquals("007f80ff", byteArrayOf(0, 127, -128, -1).toHexString())
        // Parsing accepts either case. "0A" gives 10, "fF" gives 0xFF, which is -1 as a signed
        // byte, and "7f" gives 127.
        assertEquals(listOf<Byte>(0x0a, -1, 0x7f), "0AfF7f".toByteArrayFromHexString().toList())
        // The two syllables are 6 UTF-8 bytes, which Base64 turns into 8 characters with no
        // padding.
        assertEquals("7ZWc6riA", "한글".toBase64String())
        assertEquals("한글", String("7ZWc6riA".base64Decoding()))
        // A JSON null stays JSONObject.NULL in the list rather than becoming a Kotlin null.
        assertEquals(listOf(1, "a", JSONObject.NULL), JSONArray("[1,\"a\",null]").toMutableList())
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun snackbarAndProgressBar() {
        // The base activity gets an empty FrameLayout as content so that rootView has a parent for
        // the snackbar.
        val activity = Robolectric.buildActivity(PBaseActivity::class.java).setup().get()
        activity.setContentView(FrameLayout(activity))
        // The margin of a plain Snackbar on the same root is measured first, so the check below
        // only counts what showSnackbar adds.
        val base = (Snackbar.make(activity.rootView, "", Snackbar.LENGTH_LONG).view.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
        // The 10F offset is in dp. At xhdpi the density is 2, so it must add 20 px to base.
        activity.showSnackbar("저장했습니다", 10F, "확인", null)
        idle()
        val text = activity.window.decorView.findViewWithText("저장했습니다")
        assertEquals(Color.parseColor("#BFBFBF"), text.currentTextColor)
        // The test takes the message view's grandparent as the snackbar's bar, whose layout params
        // carry the margin.
        val bar = text.parent.parent as View
        // 10dp at xhdpi
        assertEquals(base + 20, (bar.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin)

        activity.showProgressBar()
        // This is the dialog that showProgressBar just opened.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is SMProgressBar && dialog.isShowing)
        activity.closeProgressBar()
        // closeProgressBar must hide that same dialog object.
        assertFalse(dialog.isShowing)
    }

    /**
     * single() fails unless exactly one view shows the text, so a duplicated message also fails
     * the test.
     */
    private fun View.findViewWithText(s: String): TextView = ArrayList<View>().also { findViewsWithText(it, s, View.FIND_VIEWS_WITH_TEXT) }.single() as TextView

    @Test
    fun responsesAppInfoAndFunctions() {
        // Port 0 lets the system pick a free loopback port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val sent = ex.requestBody.reader().readText()
            // The routes work as follows. obj answers success, arr sends a JSON array behind a
            // byte-order mark, and err answers 400 with an errorMessage. text sends a body that is
            // not JSON, and add returns data.a + data.b as result. Any other path echoes the
            // app-info header and the body it received.
            val (code, body) = when (ex.requestURI.path) {
                "/obj" -> 200 to "{\"status\":\"success\"}"
                "/arr" -> 200 to "\uFEFF[1,2]"
                "/err" -> 400 to "{\"status\":\"fail\",\"errorMessage\":\"no user\"}"
                "/text" -> 200 to "hello"
                "/add" -> JSONObject(sent).getJSONObject("data").let { 200 to "{\"result\":${it.getInt("a") + it.getInt("b")}}" }
                else -> 200 to "{\"app-info\":\"${ex.requestHeaders.getFirst("app-info")}\",\"sent\":$sent}"
            }
            val bytes = body.toByteArray()
            // With HttpServer a length of -1 means no body, while 0 would mean a chunked reply.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}"
        try {
            val got = HashMap<String, APIRequest.ResponseData>()
            // Each callback stores its answer under the path, so the map fills up as replies
            // arrive.
            for (path in listOf("obj", "arr", "err")) APIRequest().requestGet("$url/$path", null) { got[path] = it }
            APIRequest().requestPost("$url/text", JSONObject().put("a", 1), null) { got["text"] = it }
            // The installer name is set so that the last app-info field has a known value.
            app.packageManager.setInstallerPackageName(app.packageName, "com.android.vending")
            // An anonymous BaseAPI issues the request from its initialiser, and the echo route
            // sends back the app-info header it carried.
            object : BaseAPI() { init { request("$url/info", JSONObject().put("n", 7), { got["info"] = it }, app) } }
            System.setProperty("firebase.functions.url", url)
            val sum = FirebaseFuctionsUtil.call("add", mapOf("a" to 2, "b" to 3))
            // Five answers are expected (obj, arr, err, text and info), plus the callable's task.
            waitFor("answers") { got.size == 5 && sum.isComplete }

            assertTrue(got["obj"]!!.isSuccessNew)
            assertNull(got["obj"]!!.error)
            // The byte-order mark must be skipped so that [1,2] parses as a two-element array into
            // arrData.
            assertEquals(2, got["arr"]!!.arrData!!.length())
            assertNull(got["arr"]!!.data)
            got["err"]!!.run {
                // On a 400 the message comes from the body's errorMessage field, and error must be
                // set.
                assertEquals("no user", errorMessage)
                assertFalse(isSuccessNew)
                assertNotNull(error)
            }
            got["text"]!!.run {
                // A body that is not JSON fills neither data nor arrData, while params still holds
                // the object that was posted.
                assertNull(data ?: arrData)
                assertEquals(1, params!!.getInt("a"))
            }
            val info = got["info"]!!.data!!
            assertEquals(7, info.getJSONObject("sent").getInt("n"))
            // The header is seven ';'-separated fields. They are "A", the SDK level, version name,
            // model, locale language, Widevine id and installer, for example
            // A;33;1.0;…;com.android.vending.
            assertEquals(listOf("A", "${Build.VERSION.SDK_INT}", "1.0", Build.MODEL, Locale.getDefault().language,
                PCommonUtil.getWidevineId(app), "com.android.vending"), info.getString("app-info").split(";"))
            assertEquals(5, sum.result.data)
        } finally {
            System.clearProperty("firebase.functions.url")
            server.stop(0)
        }
    }

    @Test
    fun applicationUtil() {
        // These are the version name and code of the test build's manifest.
        assertEquals("1.0", ApplicationUtil.getAppVersionName(app))
        assertEquals(1, ApplicationUtil.getAppVersionCode(app))
        // Any byte string works as a signature. The key hash must be the standard Base64 of its
        // SHA-1 digest.
        val cert = byteArrayOf(0x30, 0x0a, 0x01, 0x02)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature(cert))
        val sha1 = MessageDigest.getInstance("SHA-1").digest(cert)
        assertEquals(java.util.Base64.getEncoder().encodeToString(sha1), ApplicationUtil.getAppKeyHash(app))

        val activity = Robolectric.buildActivity(PBaseActivity::class.java).setup().get()
        // With checkActivities on, startActivity throws when nothing resolves the intent, so the
        // first startMarketUrl returns false.
        shadowOf(app).checkActivities(true)
        assertFalse(ApplicationUtil.startMarketUrl(activity))
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ixrotix.lotto"))
        // Once a store activity resolves the market intent, startMarketUrl succeeds and the
        // started intent must carry the same URI.
        shadowOf(app.packageManager).addResolveInfoForIntent(market, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.vending"; name = "Store" }
        })
        assertTrue(ApplicationUtil.startMarketUrl(activity))
        assertEquals(market.data, shadowOf(activity).nextStartedActivity.data)

        // no Play Store here: the review flow fails, and the answer is logged
        ApplicationUtil.startReview(activity)
        // Idling runs the completion callback that was posted to the main looper, so the log line
        // exists before it is checked.
        idle()
        assertTrue(ShadowLog.getLogsForTag("ApplicationUtil").any { it.msg == "requestReviewFlow - false" })
    }
}
