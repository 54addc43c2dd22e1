/*
 * Shows a paged list of draw results held by DrawLottoViewModel and loads further pages as the
 * user reaches the bottom. The adapter reads the view model's BehaviorSubject for its current
 * JSONArray on every count, type and bind call, and adds one trailing footer row. Each emission
 * from the subject redraws the list, so the fragment subscribes before it starts the first
 * request. Tapping a row opens WebViewActivity with a title and URL for that draw, and the
 * analysis button opens a dialog with the row's JSON. The subscription is dropped in
 * onDestroyView, while the view model keeps its data and page across view recreation.
 */
package com.ixrotix.lotto.ui.draw

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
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
import io.reactivex.rxjava3.functions.Consumer
import kr.peldezo.Wrapper
import kr.peldezo.getWrapperValue
import org.json.JSONArray

class DrawLottoFragment : Fragment() {
    private val disposables = CompositeDisposable()
    private lateinit var drawLottoViewModel: DrawLottoViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        drawLottoViewModel = ViewModelProvider(this).get(DrawLottoViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_draw_lotto, container, false)
        root.findViewById<RecyclerView>(R.id.list).adapter = object : PBaseRecyclerViewAdapter() {
            private val TYPE_ITEM = 1
            private val TYPE_FOOTER = 2 //Add a new one for Footer
            override fun getItemCount(): Int {
                // One extra slot for the footer: 20 loaded draws give 21 rows with the footer at
                // index 20, and a null or empty array gives the footer alone.
                return (drawLottoViewModel.drawData.getWrapperValue()?.length() ?: 0) + 1
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PBaseViewHolder {
                val layout =
                    if (viewType == TYPE_FOOTER) R.layout.item_history_footer else R.layout.item_draw_lotto
                val v =
                    LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)
                return PBaseViewHolder(v)
            }

            override fun getItemViewType(position: Int): Int {
                // Same as position >= length, so only the index past the last draw is a footer;
                // with no data, position 0 is the footer.
                return if (position > (drawLottoViewModel.drawData.getWrapperValue()?.length() ?: 0) - 1) TYPE_FOOTER else TYPE_ITEM
            }

            override fun onBindViewHolder(holder: PBaseViewHolder, position: Int) {
                if (holder.itemViewType == TYPE_FOOTER) { // this is where we check for Footer type
                    // Recycled rows keep their visibility, so each bind sets it again.
                    holder.itemView.visibility = if (drawLottoViewModel.isEnd || drawLottoViewModel.drawData.getWrapperValue()?.length() == 0) View.INVISIBLE else View.VISIBLE
                    return
                }
                // A recycled item row may have been the child hidden by the subscription below, so
                // it is made visible again here.
                holder.itemView.visibility = View.VISIBLE
                // Item rows only exist for positions below the array length, so the index is
                // within range here.
                val jsonObject = drawLottoViewModel.drawData.getWrapperValue()?.getJSONObject(position)
                jsonObject?.let {
                    holder.itemView.findViewById<TextView>(R.id.text_round).text = it.optString("drw_no") + "회"
                    holder.itemView.findViewById<TextView>(R.id.text_draw_date).text =
                        "(" + it.optString("drw_dttm") + " 추첨)"
                    setTextNo(
                        holder.itemView.findViewById(R.id.text_num1),
                        it.optString("win_no1")
                    )
                    setTextNo(
                        holder.itemView.findViewById(R.id.text_num2),
                        it.optString("win_no2")
                    )
                    setTextNo(
                        holder.itemView.findViewById(R.id.text_num3),
                        it.optString("win_no3")
                    )
                    setTextNo(
                        holder.itemView.findViewById(R.id.text_num4),
                        it.optString("win_no4")
                    )
                    setTextNo(
                        holder.itemView.findViewById(R.id.text_num5),
                        it.optString("win_no5")
                    )
                    setTextNo(
                        holder.itemView.findViewById(R.id.text_num6),
                        it.optString("win_no6")
                    )
                    setTextNo(
                        holder.itemView.findViewById(R.id.text_bonus),
                        it.optString("bonus_no1")
                    )
                    // The listener captures this row's JSON object, and each bind replaces it, so
                    // a recycled view never opens a stale draw.
                    holder.itemView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            val url =
                                "https://m.dhlottery.co.kr/gameResult.do?method=byWin&drwNo=" + it.optString(
                                    "drw_no"
                                ) + "&wiselog=M_A_1_1"

                            val intent = Intent(
                                context,
                                WebViewActivity::class.java
                            ).apply {
                                putExtra(
                                    "toolbar_title",
                                    "로또6/45 " + it.optString("drw_no") + "회"
                                )
                                putExtra("url", url)
                            }
                            // context is null once the fragment is detached, in which case nothing
                            // is started.
                            context?.startActivity(intent)
                        }
                    })
                    holder.itemView.findViewById<TextView>(R.id.text_analysis)
                        .setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                // The row's JSON is handed over through the data property before
                                // show, so the dialog has it when it is created.
                                DrawLottoAnalysisDialogFragment().apply {
                                    data = it
                                    show(this@DrawLottoFragment.parentFragmentManager, null)
                                }
                            }
                        })
                }
            }
        }
        // On any scroll-state change, when more pages may exist and the list cannot scroll further
        // down, the next page is requested; the view model ignores the call while a request is in
        // flight.
        root.findViewById<RecyclerView>(R.id.list)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    try {
                        if (!drawLottoViewModel.isEnd
                            && !recyclerView.canScrollVertically(1)
                        ) {
                            // requireContext throws if the fragment is no longer attached, which
                            // the catch below absorbs.
                            drawLottoViewModel.requestDrawLottoNextPage(requireContext())
                        }
                    }
                    catch(e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        // A BehaviorSubject replays its latest value to new subscribers, so a recreated view is
        // filled at once from data already loaded.
        disposables.add(drawLottoViewModel.drawData.subscribe(object : Consumer<Wrapper<JSONArray>> {
            override fun accept(t: Wrapper<JSONArray>) {
                // Rebinds every visible row, which also resets the footer's visibility from isEnd
                // and the data length.
                root.findViewById<RecyclerView>(R.id.list).adapter?.notifyDataSetChanged()

                //  마지막으로 전송할게 없으면 footer 비워 줌.
                val recyclerView = root.findViewById<RecyclerView>(R.id.list)
                // Hides the last attached child view when there is no data or no further page; the
                // next layout binds every row again, which leaves only the footer hidden.
                if (recyclerView.childCount > 0) {
                    if (drawLottoViewModel.drawData.getWrapperValue()?.length() == 0)
                        recyclerView[recyclerView.childCount - 1].visibility = View.INVISIBLE
                    if (drawLottoViewModel.isEnd)
                        recyclerView[recyclerView.childCount - 1].visibility = View.INVISIBLE
                }
            }
        }))

        try {
            // Starts the load for the view model's current page; it does nothing if a request is
            // already running.
            drawLottoViewModel.requestDrawLotto(requireContext())
        }
        catch(e: Exception) {
            e.printStackTrace()
        }

        return root
    }

    companion object {
        /**
         * Shows a ball number and colours it by range; null, empty or non-digit strings leave the
         * view's text and background unchanged.
         */
        fun setTextNo(view: TextView?, no: String?) {
            if (no != null && no.isNotEmpty() && TextUtils.isDigitsOnly(no)) {
                view?.text = no
                val n = no.toInt()
                // Bands by upper bound: 45 is green, 33 gray, 25 red, 20 blue and 7 yellow, with
                // 10 still yellow and 11 blue.
                when {
                    n > 40 -> {            // 41 이상
                        view?.setBackgroundResource(R.drawable.background_circle_lotto_number_green)
                    }
                    n > 30 -> {            // 31 / 40
                        view?.setBackgroundResource(R.drawable.background_circle_lotto_number_gray)
                    }
                    n > 20 -> {            // 21 / 30
                        view?.setBackgroundResource(R.drawable.background_circle_lotto_number_red)
                    }
                    n > 10 -> {            // 11 / 20
                        view?.setBackgroundResource(R.drawable.background_circle_lotto_number_blue)
                    }
                    else -> {            // 10 이하
                        view?.setBackgroundResource(R.drawable.background_circle_lotto_number_yellow)
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear disposes the subscription, whose callback holds the old root view, but leaves the
        // container usable for the next onCreateView.
        disposables.clear()
    }
}
