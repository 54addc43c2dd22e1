/*
 * Loads the draw list page by page through LottonowAPI and publishes the accumulated entries as
 * one JSONArray in drawData. A request sets isConnecting, and the callback clears it after
 * handling a draw-list reply, so only one page is fetched at a time. Later pages are appended into
 * the array already held, and that same array is emitted again. isEnd turns true on a short first
 * page or an empty later page, and that stops the fragment from asking for more.
 */
package com.ixrotix.lotto.ui.draw

import android.content.Context
import android.content.pm.PackageManager
import androidx.lifecycle.ViewModel
import com.ixrotix.lotto.api.LottonowAPI
import io.reactivex.rxjava3.subjects.BehaviorSubject
import kr.peldezo.Wrapper
import kr.peldezo.getWrapperValue
import kr.peldezo.onNextNullable
import kr.peldezo.rest.APICallback
import kr.peldezo.rest.APIRequest
import org.json.JSONArray
import org.json.JSONException

class Draw720ViewModel : ViewModel(), APICallback {
    var isEnd = false
        private set
    /**
     * Keeps the last array so that a late subscriber receives it immediately.
     */
    val drawData: BehaviorSubject<Wrapper<JSONArray>> = BehaviorSubject.create()
    var isConnecting = false
        private set
    /**
     * The page number sent with the next request. It starts at 1, moves forward in
     * requestDraw720NextPage and moves back in onCallback.
     */
    private var page = 1

    @Throws(PackageManager.NameNotFoundException::class, JSONException::class)
    fun requestDraw720(context: Context) {
        // A call made while a reply is pending is dropped, so scroll events cannot stack requests.
        if(isConnecting) {
            return
        }

        isConnecting = true
        LottonowAPI.requestDrawList(context, "7", page, this)
    }

    @Throws(PackageManager.NameNotFoundException::class, JSONException::class)
    fun requestDraw720NextPage(context: Context) {
        if(isConnecting) {
            return
        }

        isConnecting = true
        // The counter is advanced before the request, so the reply handler sees which page the
        // reply belongs to: page 1 replaces the data and higher pages append to it.
        page++

        LottonowAPI.requestDrawList(context, "7", page, this)
    }

    override fun onCallback(responseData: APIRequest.ResponseData?) {
        // Returns without clearing isConnecting.
        if(responseData == null) {
            return
        }

        when(responseData.url) {
            LottonowAPI.URL_DRAW_LIST -> {
                // The branch is chosen from the page counter when the reply arrives.
                if(page == 1) {
                    val jsonArray = responseData.data?.optJSONObject("result")?.optJSONArray("list")
                    // A first page shorter than 20 entries means there is nothing more to load
                    if(jsonArray?.length() ?: 0 < 20) {
                        isEnd = true
                    }
                    drawData.onNextNullable(responseData.data?.optJSONObject("result")?.optJSONArray("list"))
                } else if(page > 1) {
                    val jsonArray = responseData.data?.optJSONObject("result")?.optJSONArray("list")
                    // A reply without the list is asked for again with the same page.
                    if(jsonArray == null) page--

                    jsonArray?.let { array: JSONArray ->
                        if(array.length() == 0) {
                            isEnd = true
                        }
                        val data = drawData.getWrapperValue()

                        for(i in 0 until array.length()) {
                            // Appends in place. With 20 entries held and a second page of 20, the
                            // held array grows to 40 and is emitted again.
                            data?.put(array.getJSONObject(i))
                        }
                        drawData.onNextNullable(data)
                    }
                }
                // Cleared only for draw-list replies; replies for other URLs fall to the empty
                // branch.
                isConnecting = false
            }
            else -> {}
        }
    }
}
