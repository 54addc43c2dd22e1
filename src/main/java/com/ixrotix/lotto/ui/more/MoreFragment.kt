/*
 * Builds the "more" tab: three menu rows open other activities, and two cards show the latest draw
 * results for two games. onCreateView subscribes to MoreViewModel.drawData first and only then
 * asks the view model to request the latest draw, so the result reaches a subscriber that is
 * already listening. Because drawData is a BehaviorSubject, a recreated view also receives the
 * last result at once. The subscription is kept in disposables and cleared in onDestroyView, so
 * later emissions are not delivered to a destroyed view.
 */
package com.ixrotix.lotto.ui.more

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.ixrotix.lotto.R
import com.ixrotix.lotto.ui.draw.DrawActivity
import com.ixrotix.lotto.ui.draw.DrawLottoAnalysisDialogFragment
import com.ixrotix.lotto.ui.draw.DrawLottoFragment
import com.ixrotix.lotto.ui.findstore.FindStoreActivity
import com.ixrotix.lotto.ui.settings.SettingsActivity
import com.ixrotix.lotto.ui.web_view.WebViewActivity

import io.reactivex.rxjava3.disposables.CompositeDisposable

class MoreFragment : Fragment() {
    /**
     * Holds the drawData subscription and is emptied each time the view is destroyed.
     */
    private val disposables = CompositeDisposable()

    private lateinit var moreViewModel: MoreViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Scoped to this fragment, so the view model and its last result survive view recreation.
        moreViewModel =
            ViewModelProvider(this).get(MoreViewModel::class.java)
        // Not attached here, because the fragment manager attaches the returned root itself.
        val root = inflater.inflate(R.layout.fragment_more, container, false)

        root.findViewById<ConstraintLayout>(R.id.layout_draw_history).setOnClickListener {
            startActivity(Intent(requireContext(), DrawActivity::class.java))
        }

        root.findViewById<ConstraintLayout>(R.id.layout_find_store).setOnClickListener {
            startActivity(Intent(requireContext(), FindStoreActivity::class.java))
        }

        root.findViewById<ConstraintLayout>(R.id.layout_settings).setOnClickListener {
            startActivity(Intent(requireContext(), SettingsActivity::class.java))
        }

        disposables.add(moreViewModel.drawData.subscribe {
            // A wrapper with no value renders nothing. Each card is filled only when its key is
            // present in the result object; otherwise it keeps whatever state the layout gives it.
            it.value?.let { jsonObject ->
                jsonObject.optJSONObject("lotto")?.let { jsonObject ->
                    root.findViewById<View>(R.id.draw_lotto).apply {
                        // optString returns empty text instead of throwing when a key is missing,
                        // so an incomplete object still fills the card.
                        findViewById<TextView>(R.id.text_round).text =
                            String.format("로또6/45 %s회", jsonObject.optString("drw_no"))
                        findViewById<TextView>(R.id.text_draw_date).text =
                            String.format("(%s 추첨)", jsonObject.optString("drw_dttm"))

                        // Lotto numbers go through the helper shared with DrawLottoFragment, while
                        // the pension card below sets raw text.
                        DrawLottoFragment.setTextNo(findViewById<TextView>(R.id.text_num1), jsonObject.optString("win_no1"))
                        DrawLottoFragment.setTextNo(findViewById<TextView>(R.id.text_num2), jsonObject.optString("win_no2"))
                        DrawLottoFragment.setTextNo(findViewById<TextView>(R.id.text_num3), jsonObject.optString("win_no3"))
                        DrawLottoFragment.setTextNo(findViewById<TextView>(R.id.text_num4), jsonObject.optString("win_no4"))
                        DrawLottoFragment.setTextNo(findViewById<TextView>(R.id.text_num5), jsonObject.optString("win_no5"))
                        DrawLottoFragment.setTextNo(findViewById<TextView>(R.id.text_num6), jsonObject.optString("win_no6"))
                        DrawLottoFragment.setTextNo(findViewById<TextView>(R.id.text_bonus), jsonObject.optString("bonus_no1"))

                        // Clicking the card opens the result page for this round in
                        // WebViewActivity, titled with the same round label as the card.
                        setOnClickListener {
                            val url = "https://m.dhlottery.co.kr/gameResult.do?method=byWin&drwNo=${jsonObject.optString("drw_no")}&wiselog=M_A_1_1"
                            val intent = Intent(this@MoreFragment.context, WebViewActivity::class.java).apply {
                                putExtra("toolbar_title", String.format("로또6/45 %s회", jsonObject.optString("drw_no")))
                                putExtra("url", url)
                            }
                            // Uses the nullable context, so a click after the fragment detaches
                            // does nothing instead of throwing.
                            this@MoreFragment.context?.startActivity(intent)
                        }
                        findViewById<TextView>(R.id.text_analysis).setOnClickListener {
                            DrawLottoAnalysisDialogFragment().apply {
                                // The dialog receives the whole lotto result object.
                                data = jsonObject
                                show(this@MoreFragment.parentFragmentManager, null)
                            }
                        }

                        // The card is made visible only after every field has been set.
                        visibility = View.VISIBLE
                    }
                }

                // This lambda parameter shadows the outer result object, so inside this block
                // jsonObject is the pension-lottery entry.
                jsonObject.optJSONObject("720")?.let { jsonObject ->
                    root.findViewById<View>(R.id.draw_720).apply {
                        findViewById<TextView>(R.id.text_round).text =
                            String.format("연금복권720+ %s회", jsonObject.optString("drw_no"))
                        findViewById<TextView>(R.id.text_draw_date).text =
                            String.format("(%s 추첨)", jsonObject.optString("drw_dttm"))

                        // Pension draws carry a group value plus six winning digits and six bonus
                        // digits, each written as plain text.
                        findViewById<TextView>(R.id.text_group).text = jsonObject.optString("grp")

                        findViewById<TextView>(R.id.text_num1).text = jsonObject.optString("win_no1")
                        findViewById<TextView>(R.id.text_num2).text = jsonObject.optString("win_no2")
                        findViewById<TextView>(R.id.text_num3).text = jsonObject.optString("win_no3")
                        findViewById<TextView>(R.id.text_num4).text = jsonObject.optString("win_no4")
                        findViewById<TextView>(R.id.text_num5).text = jsonObject.optString("win_no5")
                        findViewById<TextView>(R.id.text_num6).text = jsonObject.optString("win_no6")
                        findViewById<TextView>(R.id.text_bonus1).text = jsonObject.optString("bonus_no1")
                        findViewById<TextView>(R.id.text_bonus2).text = jsonObject.optString("bonus_no2")
                        findViewById<TextView>(R.id.text_bonus3).text = jsonObject.optString("bonus_no3")
                        findViewById<TextView>(R.id.text_bonus4).text = jsonObject.optString("bonus_no4")
                        findViewById<TextView>(R.id.text_bonus5).text = jsonObject.optString("bonus_no5")
                        findViewById<TextView>(R.id.text_bonus6).text = jsonObject.optString("bonus_no6")

                        setOnClickListener {
                            val url = "https://m.dhlottery.co.kr/gameResult.do?method=win720&Round=${jsonObject.optString("drw_no")}"
                            val intent = Intent(this@MoreFragment.context, WebViewActivity::class.java).apply {
                                putExtra("toolbar_title", String.format("연금복권720+ %s회", jsonObject.optString("drw_no")))
                                putExtra("url", url)
                            }
                            this@MoreFragment.context?.startActivity(intent)
                        }

                        visibility = View.VISIBLE
                    }
                }
            }
        })

        // requireContext throws if the fragment is not attached. Any failure here is only logged,
        // and the cards stay unfilled.
        try {
            moreViewModel.requestDrawLatest(requireContext())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unlike dispose, clear leaves the container usable for the subscription added in the next
        // onCreateView.
        disposables.clear()
    }
}
