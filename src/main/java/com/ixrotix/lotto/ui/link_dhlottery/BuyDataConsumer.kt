/*
 * Runs on each new buy-data value. It redraws the whole ticket list, and shows the empty notice
 * when the array is null or has no rows, hiding it otherwise.
 */
package com.ixrotix.lotto.ui.link_dhlottery

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ixrotix.lotto.R
import io.reactivex.rxjava3.functions.Consumer
import kr.peldezo.Wrapper
import org.json.JSONArray

/**
 * Refreshes the ticket list, and shows the empty notice while there are none.
 */
class BuyDataConsumer(private val activity: LinkDHLotteryActivity) : Consumer<Wrapper<JSONArray>> {
    override fun accept(wrapper: Wrapper<JSONArray>) {
        activity.findViewById<RecyclerView>(R.id.list).adapter?.notifyDataSetChanged()
        activity.findViewById<View>(R.id.text_empty).visibility =
            if ((wrapper.value?.length() ?: 0) == 0) View.VISIBLE else View.GONE
    }
}
