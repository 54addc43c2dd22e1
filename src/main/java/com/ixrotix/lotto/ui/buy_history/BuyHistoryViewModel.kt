/*
 * Fills one purchase-history row from a JSON entry and pages through the purchase history for a
 * screen. The companion function shows either the "7" panel or the "L" panel, chosen by lot_type,
 * and colors each bought number by whether it matches the draw's numbers. It also makes the row
 * open a check page in WebViewActivity. The view model asks LottonowAPI for a page, takes the
 * reply in onCallback, and publishes the list and the purchase summary through two
 * BehaviorSubjects. isConnecting blocks overlapping requests, page holds the last page asked for,
 * and isEnd turns true once a reply shows no more pages.
 */
package com.ixrotix.lotto.ui.buy_history

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel

import com.ixrotix.base.util.PViewUtil
import com.ixrotix.lotto.R
import com.ixrotix.lotto.api.LottonowAPI
import com.ixrotix.lotto.ui.draw.DrawLottoFragment
import com.ixrotix.lotto.ui.web_view.WebViewActivity

import io.reactivex.rxjava3.subjects.BehaviorSubject

import kr.peldezo.Wrapper
import kr.peldezo.getWrapperValue
import kr.peldezo.onNextNullable
import kr.peldezo.rest.APICallback
import kr.peldezo.rest.APIRequest

import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts as its own APICallback, so every LottonowAPI reply it asked for comes back through
 * onCallback on this instance.
 */
class BuyHistoryViewModel: ViewModel(), APICallback {

    companion object {

        /**
         * Binds one history entry to a row view. It hides both result panels, fills the shared
         * title, draw date and purchase icon, then fills and shows only the panel that matches
         * lot_type.
         */
        fun gridView(context: Context, layout: View, item: JSONObject) {
            // Both panels start hidden so that a reused row shows only the panel for the current
            // entry.
            val layout_result_720 = layout.findViewById<View>(R.id.layout_result_720)
            layout_result_720.visibility = View.GONE

            val layout_result_lotto = layout.findViewById<View>(R.id.layout_result_lotto)
            layout_result_lotto.visibility = View.GONE

            // Only "7" and "L" set a label and show a panel. Any other value leaves lot_text empty
            // and both panels hidden, but the round text is still set.
            val lot_type = item.optString("lot_type")
            var lot_text = ""
            when(lot_type) {
                "7" -> { lot_text = context.getString(R.string.text_720)}
                "L" -> { lot_text = context.getString(R.string.text_lotto)}
            }
            layout.findViewById<TextView>(R.id.text_round).setText("$lot_text ${item.optString("drw_no")}회")
            // isNull is true both for a missing key and for a JSON null, so either case shows the
            // undrawn text.
            layout.findViewById<TextView>(R.id.text_draw_date).setText(if(item.isNull("drw_dttm")) "미추첨" else "(${item.optString("drw_dttm")} 추첨)")

            // 구매타입
            var reg_type_color = 0

            // Resolves the theme's secondary text color. Unmatched numbers, the unmatched group
            // and the "X" result state all use it.
            val typedValue = TypedValue()
            val theme: Resources.Theme = context.getTheme()
            theme.resolveAttribute(android.R.attr.textColorSecondary, typedValue, true)
            reg_type_color = ContextCompat.getColor(context, if (typedValue.resourceId != 0) typedValue.resourceId else typedValue.data)

            // The safe call skips layouts that have no image_reg_type. "W" shows its icon
            // untinted, "Q" tints the scan icon, and any other value clears the image so a reused
            // row does not keep an old icon.
            layout.findViewById<ImageView>(R.id.image_reg_type)?.let {
                when (item.optString("reg_type")) {
                    "W" -> {
                        it.setImageResource(R.drawable.dhlottery_icon)
                        it.setColorFilter(null)
                    }
                    "Q" -> {
                        it.setImageResource(R.drawable.qrcode_scan)
                        it.setColorFilter(reg_type_color)
                    }
                    else -> it.setImageDrawable(null)
                }
            }

            // 화면 너비(dp)
            val density = layout.resources.displayMetrics.densityDpi
            // Divides the width in pixels by density/160, which gives the screen width in dp.
            val width = layout.resources.displayMetrics.widthPixels
            // e.g. 1080 px at 480 dpi gives 1080 / 3 = 360, which counts as a narrow screen below.
            val px = width / (density / 160f)

            // The "7" branch reads only the first game in game_list, while the "L" branch reads
            // every game.
            val dataList = item.optJSONArray("game_list")
            if(lot_type == "7") {
                val data = dataList?.optJSONObject(0)

                // Each array is indexed by digit position 0..5, matching no1..no6 in the game
                // object.
                val buy_nos = arrayOf<TextView>(
                    layout_result_720.findViewById<TextView>(R.id.text_num1),
                    layout_result_720.findViewById<TextView>(R.id.text_num2),
                    layout_result_720.findViewById<TextView>(R.id.text_num3),
                    layout_result_720.findViewById<TextView>(R.id.text_num4),
                    layout_result_720.findViewById<TextView>(R.id.text_num5),
                    layout_result_720.findViewById<TextView>(R.id.text_num6))

                val win_nos = arrayOf<TextView>(
                    layout_result_720.findViewById<TextView>(R.id.text_bonus1),
                    layout_result_720.findViewById<TextView>(R.id.text_bonus2),
                    layout_result_720.findViewById<TextView>(R.id.text_bonus3),
                    layout_result_720.findViewById<TextView>(R.id.text_bonus4),
                    layout_result_720.findViewById<TextView>(R.id.text_bonus5),
                    layout_result_720.findViewById<TextView>(R.id.text_bonus6))

                layout_result_720.findViewById<TextView>(R.id.text_group).text = data?.optString("grp").toString()

                // The group is highlighted only when the drawn group win_grp equals the bought
                // grp. With no game object, the comparison is with null and the group stays plain.
                if(item.optString("win_grp") == data?.optString("grp")) {
                    layout_result_720.findViewById<TextView>(R.id.text_group).setBackgroundResource(R.drawable.background_circle_720_number_white)
                    layout_result_720.findViewById<TextView>(R.id.text_group).setTextColor(Color.BLACK)
                }else{
                    layout_result_720.findViewById<TextView>(R.id.text_group).setBackgroundResource(R.color.transparent)
                    layout_result_720.findViewById<TextView>(R.id.text_group).setTextColor(reg_type_color)
                }

                (1..6).forEach { no ->
                    buy_nos[no - 1].text = data?.optString("no${no}").toString()
                    win_nos[no - 1].text = data?.optString("no${no}").toString()

                    // On screens 360 dp wide or less, each number circle is made 26 dp square. The
                    // params are assigned back to the view so that it lays out again.
                    if(px <= 360) {
                        val buy_nos_params = buy_nos[no - 1].layoutParams
                        buy_nos_params.width = PViewUtil.convertDpToPixel(26.0f, layout.context).toInt()
                        buy_nos_params.height = PViewUtil.convertDpToPixel(26.0f, layout.context).toInt()
                        buy_nos[no - 1].layoutParams = buy_nos_params

                        val win_nos_params = win_nos[no - 1].layoutParams
                        win_nos_params.width = PViewUtil.convertDpToPixel(26.0f, layout.context).toInt()
                        win_nos_params.height = PViewUtil.convertDpToPixel(26.0f, layout.context).toInt()
                        win_nos[no - 1].layoutParams = win_nos_params
                    }

                    // Each digit position has its own color: position 1 red through position 6
                    // gray. A number only gets this color when it matches.
                    val background_res = when (no) {
                        1 -> R.drawable.background_circle_720_number_red
                        2 -> R.drawable.background_circle_720_number_orange
                        3 -> R.drawable.background_circle_720_number_yellow
                        4 -> R.drawable.background_circle_720_number_blue
                        5 -> R.drawable.background_circle_720_number_purple
                        6 -> R.drawable.background_circle_720_number_gray
                        else -> 0
                    }
                    // Matching here is by position. Bought digit no3 is compared only with
                    // win_no3, so a "5" in position 3 lights yellow only if win_no3 is also "5".
                    if(item.optString("win_no${no}") == data?.optString("no${no}")) {
                        buy_nos[no - 1].setBackgroundResource(background_res)
                        buy_nos[no - 1].setTextColor(Color.BLACK)
                    }else{
                        buy_nos[no - 1].setBackgroundResource(R.color.transparent)
                        buy_nos[no - 1].setTextColor(reg_type_color)
                    }

                    // The second row is compared position by position with bonus_no1..6 in the
                    // same way.
                    if(item.optString("bonus_no${no}") == data?.optString("no${no}")) {
                        win_nos[no - 1].setBackgroundResource(background_res)
                        win_nos[no - 1].setTextColor(Color.BLACK)
                    }else{
                        win_nos[no - 1].setBackgroundResource(R.color.transparent)
                        win_nos[no - 1].setTextColor(reg_type_color)
                    }
                }

                val win_check_object = data?.optJSONObject("win_check")
                layout_result_720.findViewById<TextView>(R.id.text_qr_result)?.text = win_check_object?.optString("win_check_name")
                // "X" gets the gray badge, "N" the primary-color badge, and any other value,
                // including a missing win_check object, the green badge.
                when (win_check_object?.optString("win_check")) {
                    "X" -> {
                        layout_result_720.findViewById<TextView>(R.id.text_qr_result)?.setBackgroundResource(R.drawable.background_round_gray)
                        layout_result_720.findViewById<TextView>(R.id.text_qr_result)?.setTextColor(reg_type_color)
                    }
                    "N" -> {
                        layout_result_720.findViewById<TextView>(R.id.text_qr_result)?.setBackgroundResource(R.drawable.background_round_primary)
                        layout_result_720.findViewById<TextView>(R.id.text_qr_result)?.setTextColor(ContextCompat.getColor(layout.context, R.color.colorPrimary))
                    }
                    else -> {
                        layout_result_720.findViewById<TextView>(R.id.text_qr_result)?.setBackgroundResource(R.drawable.background_round_green)
                        layout_result_720.findViewById<TextView>(R.id.text_qr_result)?.setTextColor(Color.parseColor("#00E676"))
                    }
                }

                layout_result_720.visibility = View.VISIBLE

                // The listener captures this item, so each bind replaces the previous row's
                // target.
                layout.findViewById<LinearLayout>(R.id.layout).setOnClickListener {
                    var qr_data = item.optString("qr_data")
                    // Only the part of qr_data from "v=" onward is appended to the check URL; a
                    // row without it has no check page.
                    if (!qr_data.contains("v=")) return@setOnClickListener
                    val url = "https://m.dhlottery.co.kr/qr.do?method=winQr&" + qr_data.substring(qr_data.indexOf("v="))
                    // Opens the check page in WebViewActivity and passes it the toolbar title and
                    // the URL as extras.
                    val intent = Intent(context, WebViewActivity::class.java)
                    intent.putExtra("toolbar_title", "상세 확인")
                    intent.putExtra("url", url)
                    context.startActivity(intent)
                }

            }
            else if(lot_type == "L") {
                // All five game slots are hidden first, so only the games present in game_list
                // become visible.
                layout_result_lotto.findViewById<View>(R.id.layout_game_a).visibility = View.GONE
                layout_result_lotto.findViewById<View>(R.id.layout_game_b).visibility = View.GONE
                layout_result_lotto.findViewById<View>(R.id.layout_game_c).visibility = View.GONE
                layout_result_lotto.findViewById<View>(R.id.layout_game_d).visibility = View.GONE
                layout_result_lotto.findViewById<View>(R.id.layout_game_e).visibility = View.GONE

                (0 until dataList.length()).forEach { index ->
                    val data = dataList.optJSONObject(index)

                    // List index 0..4 maps to slots A..E. A sixth or later game gets null, and the
                    // safe calls below then skip it entirely.
                    val game_layout = when (index) {
                        0 -> {
                            layout_result_lotto.findViewById<View>(R.id.layout_game_a).apply {
                                findViewById<TextView>(R.id.text_game).text = "A"
                            }
                        }
                        1 -> {
                            layout_result_lotto.findViewById<View>(R.id.layout_game_b).apply {
                                findViewById<TextView>(R.id.text_game).text = "B"
                            }
                        }
                        2 -> {
                            layout_result_lotto.findViewById<View>(R.id.layout_game_c).apply {
                                findViewById<TextView>(R.id.text_game).text = "C"
                            }
                        }
                        3 -> {
                            layout_result_lotto.findViewById<View>(R.id.layout_game_d).apply {
                                findViewById<TextView>(R.id.text_game).text = "D"
                            }
                        }
                        4 -> {
                            layout_result_lotto.findViewById<View>(R.id.layout_game_e).apply {
                                findViewById<TextView>(R.id.text_game).text = "E"
                            }
                        }
                        else -> null
                    }
                    game_layout?.visibility = View.VISIBLE

                    // The array holds nullable entries because game_layout is null for games past
                    // the fifth.
                    val buy_nos = arrayOf<TextView?>(
                        game_layout?.findViewById<TextView>(R.id.text_num1),
                        game_layout?.findViewById<TextView>(R.id.text_num2),
                        game_layout?.findViewById<TextView>(R.id.text_num3),
                        game_layout?.findViewById<TextView>(R.id.text_num4),
                        game_layout?.findViewById<TextView>(R.id.text_num5),
                        game_layout?.findViewById<TextView>(R.id.text_num6))

                    (1..6). forEach { no ->
                        buy_nos[no - 1]?.text = data?.optString("no${no}")
                        if(px <= 360) {
                            val buy_nos_params = buy_nos[no - 1]?.layoutParams
                            buy_nos_params?.width = PViewUtil.convertDpToPixel(26.0f, layout.context).toInt()
                            buy_nos_params?.height = PViewUtil.convertDpToPixel(26.0f, layout.context).toInt()
                            buy_nos_params?.let { buy_nos[no-1]?.layoutParams = it }
                        }
                        // Unlike the "7" branch, a lotto number matches if it equals any of
                        // win_no1..6, whatever its slot. A bought "07" in slot 1 is highlighted
                        // when win_no4 is "07". The bonus numbers are not checked here.
                        if((1..6).any { data?.optString("no${no}") == item.optString("win_no${it}") }) {
                            // Hands the number to DrawLottoFragment.setTextNo, then sets the text
                            // to white.
                            DrawLottoFragment.setTextNo(buy_nos[no-1], data?.optString("no${no}"))
                            buy_nos[no-1]?.setTextColor(Color.WHITE)
                        }else{
                            buy_nos[no-1]?.setBackgroundResource(R.color.transparent)
                            buy_nos[no-1]?.setTextColor(reg_type_color)
                        }
                    }

                    // Uses the same win_check state-to-badge mapping as the "7" panel, applied per
                    // game.
                    val win_check_object = data?.optJSONObject("win_check")
                    game_layout?.findViewById<TextView>(R.id.text_win_name)?.text = win_check_object?.optString("win_check_name")
                    when (win_check_object?.optString("win_check")) {
                        "X" -> {
                            game_layout?.findViewById<TextView>(R.id.text_win_name)?.setBackgroundResource(R.drawable.background_round_gray)
                            game_layout?.findViewById<TextView>(R.id.text_win_name)?.setTextColor(reg_type_color)
                        }
                        "N" -> {
                            game_layout?.findViewById<TextView>(R.id.text_win_name)?.setBackgroundResource(R.drawable.background_round_primary)
                            game_layout?.findViewById<TextView>(R.id.text_win_name)?.setTextColor(ContextCompat.getColor(layout.context, R.color.colorPrimary))
                        }
                        else -> {
                            game_layout?.findViewById<TextView>(R.id.text_win_name)?.setBackgroundResource(R.drawable.background_round_green)
                            game_layout?.findViewById<TextView>(R.id.text_win_name)?.setTextColor(Color.parseColor("#00E676"))
                        }
                    }
                }

                layout_result_lotto.visibility = View.VISIBLE

                // Uses the same click handling as the "7" panel: it opens the check page only when
                // qr_data contains "v=".
                layout.findViewById<LinearLayout>(R.id.layout).setOnClickListener {
                    var qr_data = item.optString("qr_data")
                    if (!qr_data.contains("v=")) return@setOnClickListener
                    val url = "https://m.dhlottery.co.kr/qr.do?method=winQr&" + qr_data.substring(qr_data.indexOf("v="))
                    val intent = Intent(context, WebViewActivity::class.java)
                    intent.putExtra("toolbar_title", "상세 확인")
                    intent.putExtra("url", url)
                    context.startActivity(intent)
                }
            }
        }
    }

    /**
     * Holds the accumulated history list wrapped for nullable values. As a BehaviorSubject, it
     * replays the latest list to each new subscriber.
     */
    val historyData = BehaviorSubject.create<Wrapper<JSONArray>>()
    /**
     * Holds the purchase summary object from the first page's reply.
     */
    val purchaseData = BehaviorSubject.create<Wrapper<JSONObject>>()

    /**
     * True from a request until a history-list reply reaches onCallback. Requests made while it is
     * true are dropped.
     */
    var isConnecting = false
        private set
    /**
     * Set once a reply shows there are no further pages. The request methods do not read it, so
     * callers must check it themselves.
     */
    var isEnd = false
        private set

    /**
     * Asks for the current value of page without changing it, so calling it again after paging
     * asks for the last page fetched.
     */
    fun requestHistory(context: Context) {
        if(isConnecting) return

        isConnecting = true
        LottonowAPI.requestHistoryList(context, page, this)
    }

    /**
     * Starts at 1. onCallback reads it to decide between replacing the list and appending to it.
     */
    private var page = 1
    fun requestHistoryNextPage(context: Context) {
        if(isConnecting) {
            return
        }
        isConnecting = true
        // Pre-increments page, so the first call after the initial load asks for page 2.
        LottonowAPI.requestHistoryList(context, ++page, this)
    }

    /**
     * Only history-list replies are handled. Replies for other URLs leave isConnecting unchanged.
     */
    override fun onCallback(responseData: APIRequest.ResponseData?) {
        if(responseData?.url == LottonowAPI.URL_HISTORY_LIST) {

            // Page 1 replaces the whole list and also publishes the purchase summary.
            if(page == 1) {
                // A first page with fewer than 10 entries marks the end. A missing list counts as
                // 0 entries.
                if((responseData?.data?.optJSONObject("result")?.optJSONArray("list")?.length() ?: 0) < 10) isEnd = true
                onNextNullable(historyData, responseData?.data?.optJSONObject("result")?.optJSONArray("list"))
                onNextNullable(purchaseData, responseData?.data?.optJSONObject("result")?.optJSONObject("purchase"))
            } else if(page > 1) {
                // A reply without the list is asked for again with the same page.
                val list = responseData?.data?.optJSONObject("result")?.optJSONArray("list")
                if (list == null) page--
                list?.let {
                    // On later pages, only an empty list marks the end. A short but non-empty page
                    // still allows another request.
                    if(it.length() == 0) isEnd = true

                    // Appends the new entries to the array read from historyData and emits it
                    // again, so subscribers see the grown list. If no array is held yet, nothing
                    // is appended.
                    val origin_array = getWrapperValue(historyData)
                    (0 until it.length()).forEach { no ->
                        origin_array?.put(it.getJSONObject(no))
                    }

                    onNextNullable(historyData, origin_array)
                }
            }
            
            // Cleared after either branch, so the next request can go out even when the reply had
            // no list.
            isConnecting = false
        }
    }
}
