/*
 * Collects the rows of the shared view model's buy data that are both checked and enabled, and
 * sends them to be added to the purchase history. With none selected it only shows a toast. A
 * progress bar covers the request and is closed first in the callback, whatever the outcome. A
 * failure shows the server's message, or a fallback text.
 */
package com.ixrotix.lotto.ui.link_dhlottery

import android.view.View
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import com.ixrotix.base.view.PAlertDialog
import com.ixrotix.lotto.R
import kr.peldezo.closeProgressBar
import kr.peldezo.getWrapperValue
import kr.peldezo.rest.APICallback
import kr.peldezo.showProgressBar
import org.json.JSONArray

/**
 * Adds the checked tickets to the purchase history; after a success the way to the history shows.
 */
class AddBuyHistoryClickListener(private val activity: LinkDHLotteryActivity) : View.OnClickListener {
    /**
     * Taken from the activity as owner, like the list adapter, so this reads the same buyData the
     * list shows.
     */
    private val viewModel = ViewModelProvider(activity)[LinkDHLotteryViewModel::class.java]

    override fun onClick(v: View?) {
        val checked = JSONArray()
        viewModel.buyData.getWrapperValue()?.let { rows ->
            for (i in 0 until rows.length()) {
                val row = rows.getJSONObject(i)
                // A row that is checked but not enabled is left out.
                if (row.optBoolean("checked") && row.optBoolean("enabled")) checked.put(row)
            }
        }
        if (checked.length() == 0) {
            Toast.makeText(activity, "추가할 구매내역을 선택해 주세요.", Toast.LENGTH_SHORT).show()
            return
        }
        activity.showProgressBar()
        viewModel.requestHistoryRegistList(activity, checked, APICallback { data ->
            activity.closeProgressBar()
            if (data?.isSuccessNew == true) {
                Toast.makeText(activity, "구매내역 ${checked.length()}건을 추가했습니다.", Toast.LENGTH_SHORT).show()
                activity.findViewById<View>(R.id.btn_go_buy_history).visibility = View.VISIBLE
            } else {
                // An empty server message counts as none, so the fallback text shows instead.
                PAlertDialog.showAlertDialog(activity, data?.errorMessage?.ifEmpty { null } ?: "구매내역을 추가하지 못했습니다.")
            }
        })
    }
}
