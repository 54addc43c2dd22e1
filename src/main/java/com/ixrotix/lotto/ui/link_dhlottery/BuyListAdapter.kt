/*
 * Binds each row of the view model's buy data to an item view. The array is read afresh on every
 * call, so the count and each binding follow the latest value. Check boxes mirror a row's checked
 * and enabled flags, and a tap hands the row's position to the view model to flip its state.
 */
package com.ixrotix.lotto.ui.link_dhlottery

import android.widget.CheckBox
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.ixrotix.base.view.PBaseRecyclerViewAdapter
import com.ixrotix.base.view.PBaseViewHolder
import com.ixrotix.lotto.R
import kr.peldezo.getWrapperValue
import org.json.JSONObject

/**
 * The account's tickets: round, date and numbers, with a check box for the ones to add.
 */
class BuyListAdapter(activity: LinkDHLotteryActivity) : PBaseRecyclerViewAdapter(R.layout.item_buy_list) {
    private val viewModel = ViewModelProvider(activity)[LinkDHLotteryViewModel::class.java]

    /**
     * A null value gives zero rows.
     */
    override fun getItemCount() = viewModel.buyData.getWrapperValue()?.length() ?: 0

    override fun onBindViewHolder(holder: PBaseViewHolder, position: Int) {
        // A position past the end, or an entry that is not an object, leaves the holder as it was.
        val item = viewModel.buyData.getWrapperValue()?.optJSONObject(position) ?: return
        val context = holder.itemView.context
        // A lot_type of "7" marks a 720+ ticket, and any other value is labelled as 6/45.
        val game = context.getString(if (item.optString("lot_type") == "7") R.string.text_720 else R.string.text_lotto)
        holder.itemView.findViewById<TextView>(R.id.text_round).text = "$game ${item.optString("drw_no")}회"
        holder.itemView.findViewById<TextView>(R.id.text_date).text = item.optString("buy_dt")
        holder.itemView.findViewById<TextView>(R.id.text_numbers).text = numbers(item)
        holder.itemView.findViewById<CheckBox>(R.id.check_box).apply {
            isChecked = item.optBoolean("checked")
            isEnabled = item.optBoolean("enabled")
            // The position is read when the click happens, so it is still right after rows have
            // moved.
            setOnClickListener { viewModel.changeChecked(this@BuyListAdapter, holder.bindingAdapterPosition) }
        }
    }

    /**
     * One line a game; a 6/45 ticket shows nothing until its detail page has been read.
     */
    private fun numbers(item: JSONObject): String {
        val list = item.optJSONArray("list") ?: return "번호를 불러오는 중입니다."
        return (0 until list.length()).joinToString("\n") { i ->
            val game = list.getJSONObject(i)
            val nos = (1..6).joinToString(" ") { game.optString("no$it") }
            // A game with grp is a 720+ game. For example, group 2 with digits 000001 shows as "2조
            // 0 0 0 0 0 1".
            if (game.has("grp")) "${game.optString("grp")}조 $nos" else nos
        }
    }
}
