/*
 * Builds a purchase-history screen: a RecyclerView whose adapter shows a header row of purchase
 * totals, one row per history entry, and a trailing footer, all read from the view model's
 * historyData and purchaseData wrappers at bind time. When a scroll leaves the list unable to move
 * further down, the view model is asked for the next page unless isEnd is set. Each emission of
 * historyData refreshes the whole list. Subscriptions live in a CompositeDisposable that is
 * cleared in onDestroyView, and the first request runs only after the adapter, scroll listener and
 * subscriptions are in place.
 */
package com.ixrotix.lotto.ui.buy_history

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.view.get
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.ixrotix.base.view.PBaseRecyclerViewAdapter
import com.ixrotix.base.view.PBaseViewHolder
import com.ixrotix.lotto.R

import io.reactivex.rxjava3.disposables.CompositeDisposable

import kr.peldezo.getWrapperValue

class BuyHistoryFragment : Fragment() {
    /**
     * Cleared rather than disposed, so the same container can take new subscriptions when the view
     * is created again.
     */
    private val disposables = CompositeDisposable()

    private lateinit var buyHistoryViewModel: BuyHistoryViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Scoped to this fragment, so the view model and its loaded pages outlive a recreated view
        // while the fragment remains.
        buyHistoryViewModel = ViewModelProvider(this).get(BuyHistoryViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_buy_history, container, false)
        val list = root.findViewById<RecyclerView>(R.id.list)

        // 레이아웃 초기화
        list.adapter = object : PBaseRecyclerViewAdapter() {
            val TYPE_HEADER = 0
            val TYPE_ITEM = 1
            val TYPE_FOOTER = 2
            override fun getItemCount(): Int {
                // The two extra positions are the header and footer; with no data yet the count is
                // 2, and 10 entries give 12 rows.
                return (buyHistoryViewModel.historyData.getWrapperValue()?.length() ?: 0) + 2
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PBaseViewHolder {
                val layout = when (viewType) {
                    TYPE_HEADER -> R.layout.item_history_header
                    TYPE_FOOTER -> R.layout.item_history_footer
                    else -> R.layout.item_history
                }
                val view = LayoutInflater.from(parent.context).inflate(
                    layout,
                    parent, false
                )
                return PBaseViewHolder(view)
            }

            override fun getItemViewType(position: Int): Int {
                // Position 0 is the header and anything past the entry count is the footer; with
                // 10 entries positions 1 to 10 are items and 11 is the footer.
                return if (position == 0) TYPE_HEADER
                else if ((buyHistoryViewModel.historyData.getWrapperValue()?.length()
                        ?: 0) < position
                ) TYPE_FOOTER
                else TYPE_ITEM
            }

            override fun onBindViewHolder(holder: PBaseViewHolder, position: Int) {
                if (holder.itemViewType == TYPE_HEADER) {
                    // When purchaseData holds no value, optString is never called and each text is
                    // set to null.
                    holder.itemView.findViewById<TextView>(R.id.text_total).text =
                        buyHistoryViewModel.purchaseData.getWrapperValue()?.optString("amount_total")
                    holder.itemView.findViewById<TextView>(R.id.text_lotto).text =
                        buyHistoryViewModel.purchaseData.getWrapperValue()?.optString("amount_lotto")
                    holder.itemView.findViewById<TextView>(R.id.text_720).text =
                        buyHistoryViewModel.purchaseData.getWrapperValue()?.optString("amount_720")
                } else if (holder.itemViewType == TYPE_FOOTER) {
                    // Recycled rows keep their visibility, so each bind sets it again.
                    holder.itemView.visibility = if (buyHistoryViewModel.isEnd || buyHistoryViewModel.historyData.getWrapperValue()?.length() == 0) View.INVISIBLE else View.VISIBLE
                } else {
                    // A recycled holder may have been hidden by the historyData subscriber, so
                    // item rows are made visible again.
                    holder.itemView.visibility = View.VISIBLE
                    val item =
                        buyHistoryViewModel.historyData.getWrapperValue()?.getJSONObject(position - 1)
                    if (item != null) {
                        try {
                            // Filling the row is delegated to the view model; an exception is only
                            // printed, leaving the row with whatever it showed before.
                            BuyHistoryViewModel.gridView(
                                requireContext(),
                                holder.itemView,
                                item
                            )
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }
                }
            }
        }

        // 페이징 처리
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                try {
                    // Checked only when the scroll state changes, so a first page that fits on
                    // screen does not load more by itself.
                    if (!buyHistoryViewModel.isEnd && !recyclerView.canScrollVertically(1)) {
                        buyHistoryViewModel.requestHistoryNextPage(requireContext())
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        })

        // 구매이력 업데이트
        disposables.add(buyHistoryViewModel.historyData.subscribe {
            // Rebinding every row also refreshes the header, since the purchase totals are read
            // during binding.
            list.adapter?.notifyDataSetChanged()

            // The last attached child is hidden; the next layout binds every row again, which
            // shows the item rows and leaves only the footer hidden.
            if (list.childCount > 0) {
                // Nothing in this subscriber hides layout_empty again once later data arrives.
                if (buyHistoryViewModel.historyData.getWrapperValue()?.length() == 0) {
                    list[list.childCount - 1].visibility = View.INVISIBLE
                    root.findViewById<View>(R.id.layout_empty).visibility = View.VISIBLE
                }
                if (buyHistoryViewModel.isEnd) {
                    list[list.childCount - 1].visibility = View.INVISIBLE
                }
            }
        })

        // The empty handler means a purchaseData change alone does not redraw the header; it
        // appears on the next rebind.
        disposables.add(buyHistoryViewModel.purchaseData.subscribe {})

        // API 호출
        try {
            // Runs after the historyData subscription exists, so the first result reaches the
            // adapter.
            buyHistoryViewModel.requestHistory(requireContext())
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The subscriber captured list and root, so clearing here stops updates to views that are
        // no longer shown.
        disposables.clear()
    }
}
