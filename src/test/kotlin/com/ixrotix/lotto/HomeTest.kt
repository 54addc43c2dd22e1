/*
 * Holds helpers that the other tests also use, plus the home scanner tests. answer sends one
 * LottonowAPI request and waits until its callback has recorded the data. lottoQr writes each game
 * as q followed by two-digit numbers and pads the five game slots with empty ones. HomeTest starts
 * MainActivity, reaches the HomeFragment under the nav host, and imitates the camera by calling
 * the scanner's private callback. The tests cover a winning ticket shown with its result, foreign
 * or repeated codes that add nothing, a not-yet-drawn 720+ ticket, the camera-permission guide,
 * and the duplicate-ticket alert.
 */
package com.ixrotix.lotto

import android.Manifest
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.ixrotix.lotto.api.LottonowAPI
import com.ixrotix.lotto.ui.home.HomeFragment
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import kr.peldezo.rest.APICallback
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.Rounds
import java.time.LocalDate

/** Sends one request through the app's LottonowAPI and waits for the server's answer. */
fun answer(send: (APICallback) -> Unit): JSONObject {
    var data: JSONObject? = null
    // An answer without data is recorded as an empty object, so the wait still ends and callers
    // get a non-null result.
    send(APICallback { data = it.data ?: JSONObject() })
    waitFor("the API's answer") { data != null }
    return data!!
}

/** A 6/45 ticket's QR text: the given games, the rest empty. */
fun lottoQr(round: Int, vararg games: List<Int>) = "http://m.dhlottery.co.kr/?v=%04d".format(round) +
    games.joinToString("") { g -> "q" + g.joinToString("") { "%02d".format(it) } } + "n000000000000".repeat(5 - games.size)

/**
 * format runs on the already interpolated text, so only the round goes into %04d. Round 210
 * becomes 0210, followed by the group, s and the six digits.
 */
fun pensionQr(round: Int, grp: Int, digits: String) = "http://m.dhlottery.co.kr/qr.do?method=winQr&v=pd12%04d${grp}s$digits".format(round)

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    // The getter resolves the fragment anew on each use, so it follows the current activity and
    // navigation state.
    private val home get() = (controller.get().supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
        as NavHostFragment).childFragmentManager.primaryNavigationFragment as HomeFragment
    private fun view(id: Int): View = home.requireView().findViewById(id)
    private fun text(id: Int, parent: View = home.requireView()) = parent.findViewById<TextView>(id).text.toString()
    // These are the five game rows, A to E, in the order of the games in the QR text.
    private val gameRows get() = listOf(R.id.layout_game_a, R.id.layout_game_b, R.id.layout_game_c, R.id.layout_game_d, R.id.layout_game_e).map { view(it) }

    private fun start(camera: Boolean = true) {
        StandIns.api
        // The permission is granted before the activity is built, so the scanner is available from
        // the first resume.
        if (camera) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    /** What the camera does: hands the decoded text to the scanner's callback. */
    private fun scan(text: String) {
        // Reflection reads BarcodeView's private callback field, so decoded text can be delivered
        // without a camera.
        val field = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }
        val callback = field.get(view(R.id.qr_view).let { it as DecoratedBarcodeView }.barcodeView) as BarcodeCallback
        // The result carries only the text and the QR format, with no raw bytes or result points.
        callback.barcodeResult(BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null))
    }

    @Test
    fun scannedTicketIsRegisteredAndShownWithItsWinCheck() {
        start()
        // The ticket is built from the latest draw the API reports, so game A matches all six
        // winning numbers.
        val draw = answer { LottonowAPI.requestDrawLatest(app, it) }.getJSONObject("result").getJSONObject("lotto")
        val round = draw.getInt("drw_no")
        val win = (1..6).map { draw.getInt("win_no$it") }
        // These are the six lowest numbers that are neither winning nor the bonus, so game B
        // matches nothing and is expected as 낙첨.
        val lose = (1..45).filter { it !in win && it != draw.getInt("bonus_no1") }.take(6)
        scan(lottoQr(round, win, lose))
        waitFor("the ticket") { view(R.id.layout).visibility == View.VISIBLE }
        assertEquals("로또6/45 ${round}회", text(R.id.text_round))
        assertEquals(listOf("1등", "낙첨"), gameRows.take(2).map { text(R.id.text_win_name, it) })
        // Only the rows for the two scanned games are visible.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE), gameRows.map { it.visibility })
        assertEquals(View.GONE, view(R.id.layout_empty).visibility)
    }

    @Test
    fun otherCodesAndRepeatsAreIgnoredAndPensionTicketsShow() {
        start()
        val future = LocalDate.now().plusWeeks(3)
        // This code is from another host, and the next one is a round with all five games empty.
        // Neither may register anything.
        scan("https://example.com/?v=12345")
        scan("http://m.dhlottery.co.kr/?v=1000" + "n000000000000".repeat(5))
        // A round three weeks ahead has not been drawn, which is why 미추첨 is expected.
        val pension = pensionQr(Rounds.pensionRoundFor(future), 3, "123456")
        scan(pension)
        waitFor("the 720+ ticket") { view(R.id.layout_result_720).visibility == View.VISIBLE }
        assertEquals("연금복권720+ ${Rounds.pensionRoundFor(future)}회", text(R.id.text_round))
        assertEquals("미추첨", text(R.id.text_draw_date))
        // The expected texts are the group, the six digits and the result text.
        assertEquals(listOf("3", "1", "2", "3", "4", "5", "6", "미추첨"), listOf(R.id.text_group, R.id.text_num1, R.id.text_num2,
            R.id.text_num3, R.id.text_num4, R.id.text_num5, R.id.text_num6, R.id.text_qr_result).map { text(it, view(R.id.layout_result_720)) })
        scan(pension)
        scan(lottoQr(Rounds.lottoRoundFor(future), listOf(1, 2, 3, 4, 5, 6)))
        waitFor("the 6/45 ticket") { view(R.id.layout_result_lotto).visibility == View.VISIBLE }
        assertEquals("미추첨", text(R.id.text_win_name, gameRows[0]))
        val list = answer { LottonowAPI.requestHistoryList(app, null, it) }.getJSONObject("result").getJSONArray("list")
        idle()
        // The history holds only the 720+ ticket and the future 6/45 ticket, so the foreign code,
        // the empty ticket and the repeated scan added nothing.
        assertEquals(2, list.length())
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun guideWithoutCameraAndDuplicateTicketAlertAfterReturning() {
        start(camera = false)
        assertEquals(View.VISIBLE, view(R.id.layout_permission_guide).visibility)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Pausing and resuming makes the screen check the permission again, which hides the guide.
        controller.pause().resume()
        assertEquals(View.GONE, view(R.id.layout_permission_guide).visibility)
        val ticket = lottoQr(Rounds.lottoRoundFor(LocalDate.now()), listOf(7, 8, 9, 10, 11, 12))
        scan(ticket)
        waitFor("the ticket") { view(R.id.layout).visibility == View.VISIBLE }
        // The same ticket is scanned again after the screen returns, and this time it is answered
        // with the already-registered alert.
        controller.pause().resume()
        scan(ticket)
        waitFor("the alert") { ShadowDialog.getLatestDialog() != null }
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("이미 등록된 복권입니다.", alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // scanned once more and the app closed before the answer: no alert, and no crash
        alert.dismiss()
        controller.pause().resume()
        scan(ticket)
        // The activity is destroyed before the reply to the last scan is handled.
        controller.pause().stop().destroy()
        // One more API round trip and an idle pass come before the check that the latest dialog is
        // still the dismissed alert.
        answer { LottonowAPI.requestHistoryList(app, null, it) }
        idle()
        assertEquals(alert, ShadowDialog.getLatestDialog())
    }
}
