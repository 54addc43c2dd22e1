/*
 * Pages through the draw list via LottonowAPI, with itself as the reply callback and drawData as
 * the output seen by the fragment. isConnecting lets only one request run at a time. A first-page
 * reply replaces drawData, while later pages are appended to the same JSONArray and emitted again.
 * isEnd is set when the first page has fewer than 20 entries or a later page is empty.
 */
package com.ixrotix.lotto.ui.draw

import android.content.Context
import androidx.lifecycle.ViewModel
import com.ixrotix.lotto.api.LottonowAPI
import io.reactivex.rxjava3.subjects.BehaviorSubject
import kr.peldezo.Wrapper
import kr.peldezo.getWrapperValue
import kr.peldezo.onNextNullable
import kr.peldezo.rest.APICallback
import kr.peldezo.rest.APIRequest
import org.json.JSONArray

class DrawLottoViewModel : ViewModel(), APICallback {
    /**
     * Page number of the most recent request, starting at 1.
     */
    private var page = 1
    var isConnecting: Boolean = false
        private set
    var isEnd: Boolean = false
        private set
    val drawData = BehaviorSubject.create<Wrapper<JSONArray>>()

    fun requestDrawLotto(context: Context) {
        if (isConnecting)
            return

        isConnecting = true
        LottonowAPI.requestDrawList(context, "L", page, this)
    }

    fun requestDrawLottoNextPage(context: Context) {
        if (isConnecting)
            return

        isConnecting = true
        // page advances before the request; it is rolled back when the reply holds no list, and
        // not when that page comes back empty.
        page++
        LottonowAPI.requestDrawList(context, "L", page, this)
    }

    override fun onCallback(responseData: APIRequest.ResponseData?) {
        when (responseData?.url) {
            LottonowAPI.URL_DRAW_LIST -> {
                if (page == 1) {
                    // Elvis binds tighter than the comparison, so a missing list counts as 0: a
                    // first page of 12 entries, or none, marks the end.
                    if (responseData?.data?.optJSONObject("result")?.optJSONArray("list")?.length() ?: 0 < 20) {
                        isEnd = true
                    }
                    onNextNullable(drawData, responseData?.data?.optJSONObject("result")?.optJSONArray("list"))
                }
                else if (page > 1) {
                    val list = responseData?.data?.optJSONObject("result")?.optJSONArray("list")
                    if (list == null) page--
                    list?.let { dataArray ->
                        if (dataArray.length() == 0)
                            isEnd = true

                        // Appends into the array instance the subject already holds, then re-emits
                        // it so subscribers rebind.
                        val wrapperValue = drawData.getWrapperValue()
                        for (i in 0 until dataArray.length()) {
                            wrapperValue?.put(dataArray.getJSONObject(i))
                        }
                        onNextNullable(drawData, wrapperValue)
                    }
                }

                // The guard is cleared only after a draw-list reply, which lets the next scroll to
                // the bottom load another page.
                isConnecting = false
            }
        }
    }
}
