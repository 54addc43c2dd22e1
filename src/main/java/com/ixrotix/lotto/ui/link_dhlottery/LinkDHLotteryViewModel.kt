/*
 * Keeps a list of purchase rows as one JSON array in a BehaviorSubject, so observers always see
 * the latest list. New purchases are appended, detail games are merged into the matching row
 * together with an encoded QR string, and a row's checked flag can be toggled. Each change happens
 * under a shared lock, edits the current array and then emits it again.
 */
package com.ixrotix.lotto.ui.link_dhlottery

import android.content.Context
import androidx.lifecycle.ViewModel
import com.ixrotix.base.view.PBaseRecyclerViewAdapter
import com.ixrotix.lotto.api.LottonowAPI
import io.reactivex.rxjava3.subjects.BehaviorSubject
import kr.peldezo.Wrapper
import kr.peldezo.getLogger
import kr.peldezo.getWrapperValue
import kr.peldezo.onNextNullable
import kr.peldezo.rest.APICallback
import org.json.JSONArray

class LinkDHLotteryViewModel : ViewModel() {

    val buyData = BehaviorSubject.create<Wrapper<JSONArray>>()

    /**
     * Shared by the three mutators so that their read-edit-emit steps cannot interleave.
     */
    val lock = Any()

    fun requestHistoryRegistList(context: Context, data: JSONArray, apiCallback: APICallback) {
        LottonowAPI.requestHistoryRegistList(context, data, apiCallback)
    }

    fun addBuyData(arr: JSONArray) {
        synchronized(this.lock) {
            // With nothing held yet, a fresh array is started; otherwise the items are put onto
            // the current array.
            val bd = buyData.getWrapperValue() ?: JSONArray()
            for (i in 0 until arr.length()) {
                bd.put(arr[i])
            }
            buyData.onNextNullable(bd)
        }
    }

    fun addLottoDetailData(order_no: String, barcode: String, issue_no: String, arr: JSONArray) {
        synchronized(this.lock) {
            // Only the first row matching all three keys is updated because of the break; with no
            // data or no match, nothing is emitted.
            buyData.getWrapperValue()?.let { buyData ->
                for (i in 0 until buyData.length()) {
                    val row = buyData.optJSONObject(i)
                    if (
                            order_no == row.optString("order_no") &&
                            barcode == row.optString("barcode") &&
                            issue_no == row.optString("issue_no")
                            ) {
                        row.put("list", arr)
                        row.put("checked", true)
                        row.put("enabled", true)
                        // QR payload: draw number, then up to five games ("m" + six numbers), padded with empty games
                        val qr = StringBuilder("v=")
                        // The draw number is padded to four digits, so drw_no "987" gives
                        // "v=0987".
                        qr.append(String.format("%04d", row.optString("drw_no").toLong()))
                        for (j in 0 until 5) {
                            // Games past the fifth are ignored. Each empty slot gets "n" plus
                            // twelve zeros, so every game takes thirteen characters; two games
                            // give two "m" blocks and three "n" blocks.
                            if (arr.length() >= j + 1) {
                                val line = arr.optJSONObject(j)
                                qr.append("m")
                                // Each number is padded to two digits, so 7 becomes "07".
                                qr.append(String.format("%02d", line.optString("no1").toLong()))
                                qr.append(String.format("%02d", line.optString("no2").toLong()))
                                qr.append(String.format("%02d", line.optString("no3").toLong()))
                                qr.append(String.format("%02d", line.optString("no4").toLong()))
                                qr.append(String.format("%02d", line.optString("no5").toLong()))
                                qr.append(String.format("%02d", line.optString("no6").toLong()))
                            } else {
                                qr.append("n000000000000")
                            }
                        }
                        row.put("qr_data", qr.toString())
                        this.buyData.onNextNullable(buyData)
                        break
                    }
                }
            }
        }
    }

    fun changeChecked(adapter: PBaseRecyclerViewAdapter, position: Int) {
        synchronized(this.lock) {
            getLogger(this).info("changeChecked - $position")
            buyData.getWrapperValue()?.let { buyData ->
                val checked = buyData.optJSONObject(position).optBoolean("checked", false)
                buyData.optJSONObject(position).put("checked", !checked)
                // An exception during emission is printed and not rethrown, so the flipped flag
                // stays in the array.
                try {
                    this.buyData.onNextNullable(buyData)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

}
