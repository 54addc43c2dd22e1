/*
 * Shows a paged, scrolling list of draw results held by Draw720ViewModel, followed by one footer
 * row. The adapter keeps no copy of the data. It reads the view model's current JSONArray on every
 * count, type and bind call. Each emission of drawData triggers a full notifyDataSetChanged.
 * Reaching the bottom of the list asks the view model for the next page, and the view model's
 * isConnecting flag drops overlapping requests. The subscription is made before the first request
 * and cleared in onDestroyView.
 */
package com.ixrotix.lotto.ui.draw

import android.content.Intent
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
import com.ixrotix.lotto.ui.web_view.WebViewActivity
import io.reactivex.rxjava3.disposables.CompositeDisposable
import kr.peldezo.getWrapperValue
import org.json.JSONObject

class Draw720Fragment : Fragment() {
    /**
     * Holds the drawData subscription, which is cleared in onDestroyView so the old RecyclerView
     * stops being notified once its view is gone.
     */
    private val disposables = CompositeDisposable()
    private lateinit var draw720ViewModel: Draw720ViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // The view model is scoped to this fragment, so it and its loaded pages outlive view
        // recreation. It must be assigned before the adapter and listeners below, which read it
        // each time they run.
        draw720ViewModel = ViewModelProvider(this).get(Draw720ViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_draw_720, container, false)
        val list = root.findViewById<RecyclerView>(R.id.list)

        list.adapter = object : PBaseRecyclerViewAdapter() {
            val TYPE_ITEM = 1
            val TYPE_FOOTER = 2

            // One extra row for the footer
            override fun getItemCount(): Int {
                return (draw720ViewModel.drawData.getWrapperValue()?.length() ?: 0) + 1
            }

            override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
            ): PBaseViewHolder {

                val layout = if(viewType == TYPE_FOOTER) {
                    R.layout.item_history_footer
                } else {
                    R.layout.item_draw_720
                }

                return PBaseViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
            }

            override fun getItemViewType(position: Int): Int {
                // This is the index of the last data row, and any position past it is the footer.
                // With 20 entries dataSize is 19, so positions 0 to 19 are items and position 20
                // is the footer (getItemCount returns 21). With no data yet it is -1, so position
                // 0 is the footer.
                val dataSize = (draw720ViewModel.drawData.getWrapperValue()?.length() ?: 0) - 1

                if(dataSize < position) {
                    return TYPE_FOOTER
                }

                return TYPE_ITEM
            }

            override fun onBindViewHolder(holder: PBaseViewHolder, position: Int) {

                // Before any data arrives the length check compares null with 0, which is false,
                // so the footer stays visible while the first page loads.
                if(holder.itemViewType == TYPE_FOOTER) {
                    // Recycled rows keep their visibility, so each bind sets it again.
                    holder.itemView.visibility = if (draw720ViewModel.isEnd || draw720ViewModel.drawData.getWrapperValue()?.length() == 0) View.INVISIBLE else View.VISIBLE
                    return
                }
                // An item row may reuse a view that the subscription below hid, so it is made
                // visible again here.
                holder.itemView.visibility = View.VISIBLE

                // Only positions below the array length reach this point, so getJSONObject finds
                // an entry. Missing fields show as empty text through optString.
                draw720ViewModel.drawData.getWrapperValue()?.getJSONObject(position)?.let { jsonObject: JSONObject ->
                    holder.itemView.findViewById<TextView>(R.id.text_round).text = "${jsonObject.optString("drw_no")}회"
                    holder.itemView.findViewById<TextView>(R.id.text_draw_date).text = "(${jsonObject.optString("drw_dttm")} 추첨)"
                    holder.itemView.findViewById<TextView>(R.id.text_group).text = jsonObject.optString("grp")
                    holder.itemView.findViewById<TextView>(R.id.text_num1).text = jsonObject.optString("win_no1")
                    holder.itemView.findViewById<TextView>(R.id.text_num2).text = jsonObject.optString("win_no2")
                    holder.itemView.findViewById<TextView>(R.id.text_num3).text = jsonObject.optString("win_no3")
                    holder.itemView.findViewById<TextView>(R.id.text_num4).text = jsonObject.optString("win_no4")
                    holder.itemView.findViewById<TextView>(R.id.text_num5).text = jsonObject.optString("win_no5")
                    holder.itemView.findViewById<TextView>(R.id.text_num6).text = jsonObject.optString("win_no6")
                    holder.itemView.findViewById<TextView>(R.id.text_bonus1).text = jsonObject.optString("bonus_no1")
                    holder.itemView.findViewById<TextView>(R.id.text_bonus2).text = jsonObject.optString("bonus_no2")
                    holder.itemView.findViewById<TextView>(R.id.text_bonus3).text = jsonObject.optString("bonus_no3")
                    holder.itemView.findViewById<TextView>(R.id.text_bonus4).text = jsonObject.optString("bonus_no4")
                    holder.itemView.findViewById<TextView>(R.id.text_bonus5).text = jsonObject.optString("bonus_no5")
                    holder.itemView.findViewById<TextView>(R.id.text_bonus6).text = jsonObject.optString("bonus_no6")
                    // The listener captures this row's JSON object, and each bind replaces the
                    // listener left by the row's previous binding. A click opens WebViewActivity
                    // with a title and a results-page address, both built from drw_no.
                    holder.itemView.setOnClickListener {
                        val url = "https://m.dhlottery.co.kr/gameResult.do?method=win720&Round=${jsonObject.optString("drw_no")}"

                        val intent = Intent(context, WebViewActivity::class.java)
                        intent.putExtra("toolbar_title", "연금복권720+ ${jsonObject.optString("drw_no")}회")
                        intent.putExtra("url", url)
                        // context is null once the fragment is detached, and then nothing is
                        // started.
                        context?.startActivity(intent)
                    }
                }
            }
        }

        list.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                try {
                    // canScrollVertically(1) returning false means the list is at its bottom edge.
                    // This check runs on every scroll state change, and repeated hits are filtered
                    // by isConnecting in the view model.
                    if(draw720ViewModel.isEnd == false && recyclerView.canScrollVertically(1) == false) {
                        draw720ViewModel.requestDraw720NextPage(requireContext())
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })

        // A BehaviorSubject hands a new subscriber its latest value at once, so a recreated view
        // redraws the pages already loaded without waiting for a reply.
        disposables.add(draw720ViewModel.drawData.subscribe {
            list.adapter?.notifyDataSetChanged()
            // The guard keeps childCount - 1 from becoming -1. The target is the last currently
            // laid-out child; the next layout binds every row again, which leaves only the footer
            // hidden.
            if (list.childCount > 0) {
                // Hide the footer once there is nothing more to load
                if(draw720ViewModel.drawData.getWrapperValue()?.length() == 0) {
                    list.get(list.childCount - 1).visibility = View.INVISIBLE
                }
                if(draw720ViewModel.isEnd) {
                    list.get(list.childCount - 1).visibility = View.INVISIBLE
                }
            }
        })

        try {
            // This requests the view model's current page, and the call is ignored while another
            // request is still pending.
            draw720ViewModel.requestDraw720(requireContext())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear disposes the subscription but leaves the container usable for the next
        // onCreateView.
        disposables.clear()
    }
}
