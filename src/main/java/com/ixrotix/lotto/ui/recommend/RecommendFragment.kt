/*
 * Shows a two-tab screen, with one tab for 6/45 lotto and one for the 720+ pension lottery, plus a
 * bottom sheet that lists generated number sets. Each tab puts a new child fragment into
 * layout_frame. The sets live in the view model's recommendResultData as a JSONArray. showBottom
 * expands the sheet and publishes a new array, and the subscription made in onCreateView answers
 * by scrolling the list to the top and rebinding it. onCreateView must run before showBottom or a
 * share click, because root and recommendViewModel are lateinit.
 */
package com.ixrotix.lotto.ui.recommend

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.tabs.TabLayout
import com.ixrotix.base.view.PBaseRecyclerViewAdapter
import com.ixrotix.base.view.PBaseViewHolder
import com.ixrotix.lotto.R
import com.ixrotix.lotto.ui.draw.DrawLottoFragment

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Consumer

import kr.peldezo.Wrapper
import kr.peldezo.getWrapperValue
import kr.peldezo.onNextNullable

import org.json.JSONArray

class RecommendFragment : Fragment() {
    /**
     * Holds the one subscription made in onCreateView, and onDestroyView clears it, so each
     * recreated view subscribes afresh.
     */
    private val disposables = CompositeDisposable()

    private lateinit var recommendViewModel: RecommendViewModel

    private lateinit var root: View //lateinit : 나중에 초기화

    /**
     * View type codes that getItemViewType returns, that onCreateViewHolder uses to pick a layout,
     * and that the share handler uses to pick a text format.
     */
    val TYPE_LOTTO = 0
    val TYPE_720 = 1

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Scoped to this fragment, so the result data outlives view recreation only while this
        // fragment instance lives.
        recommendViewModel = ViewModelProvider(this).get(RecommendViewModel::class.java)
        root = inflater.inflate(R.layout.fragment_recommend, container, false)
        val tabLayout = root.findViewById<TabLayout>(R.id.tabLayout)
        // The tags "L" and "7" are the only values changeTab acts on.
        tabLayout.addTab(
            tabLayout.newTab().setText("로또6/45").setTag("L")
        )
        tabLayout.addTab(
            tabLayout.newTab().setText("연금복권720+").setTag("7")
        )
        // Only selection does anything, so tapping the current tab again does not replace its
        // child fragment.
        tabLayout.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener{
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                changeTab(tab?.tag)
            }

        })

        //추천하기 상세페이지 내리기 버튼 기능구현
        root.findViewById<AppCompatImageButton>(R.id.btn_bottom_collapse).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val bsb = BottomSheetBehavior.from(root.findViewById<ConstraintLayout>(R.id.bottom_sheet))
                bsb.setState(BottomSheetBehavior.STATE_COLLAPSED)
            }
        })
        //추천하기 상세페이지 공유 버튼 기능구현
        root.findViewById<AppCompatImageButton>(R.id.btn_share).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val shareIntent: Intent = Intent(Intent.ACTION_SEND)
                shareIntent.setType("text/plain")
                val sb = StringBuilder()
                // The bound falls to 0 when the subject holds no array, and each pass reads the
                // current value again.
                for (i in 0 until (recommendViewModel.recommendResultData.getWrapperValue()?.length() ?: 0)) {
                    val item = recommendViewModel.recommendResultData.getWrapperValue()?.optJSONObject(i) ?: continue
                    val recyclerView = root.findViewById<RecyclerView>(R.id.list_recommend_result)
                    // Asks the adapter for the type rather than checking "grp" here, so the text
                    // matches the layout the row shows; if the adapter is null, the item adds no
                    // text.
                    val itemViewType = recyclerView.adapter?.getItemViewType(i)
                    if(itemViewType != null && itemViewType == TYPE_LOTTO) {
                        sb.append("────생성번호 ${i+1}────")
                        sb.append("\n${String.format("%02d", item.optInt("no1"))}")
                        sb.append("　${String.format("%02d", item.optInt("no2"))}")
                        sb.append("　${String.format("%02d", item.optInt("no3"))}")
                        sb.append("　${String.format("%02d", item.optInt("no4"))}")
                        sb.append("　${String.format("%02d", item.optInt("no5"))}")
                        sb.append("　${String.format("%02d", item.optInt("no6"))}")
                        sb.append("\n")
                    }
                    else if(itemViewType != null && itemViewType == TYPE_720) {
                        sb.append("────생성번호 ${i+1}────")
                        sb.append("\n${String.format("%d", item.optInt("grp"))}")
                        sb.append("조　${String.format("%d", item.optInt("no1"))}")
                        sb.append("　${String.format("%d", item.optInt("no2"))}")
                        sb.append("　${String.format("%d", item.optInt("no3"))}")
                        sb.append("　${String.format("%d", item.optInt("no4"))}")
                        sb.append("　${String.format("%d", item.optInt("no5"))}")
                        sb.append("　${String.format("%d", item.optInt("no6"))}")
                        sb.append("\n")
                    }
                }
                // If no array is held, the shared text is empty.
                shareIntent.putExtra(Intent.EXTRA_TEXT, sb.toString())
                startActivity(shareIntent)
            }
        })
        val recommendList = root.findViewById<RecyclerView>(R.id.list_recommend_result)
        // The layout given to the base adapter is not used for rows here, because
        // onCreateViewHolder inflates its own layout for each type.
        recommendList.adapter = object : PBaseRecyclerViewAdapter(R.layout.item_recommend_result_lotto) {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PBaseViewHolder {
                //getItemViewType 이 함수가 리턴 TYPE_LOTTO TYPE_720 이걸 받아와와서 
                //그 정보에 따라 값을 정한다.
                val resId = if(viewType == TYPE_LOTTO) {
                    R.layout.item_recommend_result_lotto
                }
                else {
                    R.layout.item_recommend_result_720
                }
                //LayoutInflater로 각각 xml을 그려준다 (resId => xml 뷰를 정해서 던져주는것.)
                val view = LayoutInflater.from(parent.context).inflate(resId, parent, false)
                return PBaseViewHolder(view)
            }

            // Reads the count straight from the view model, so notifyDataSetChanged in the
            // subscriber is enough to pick up a new array.
            override fun getItemCount() = recommendViewModel.recommendResultData.getWrapperValue()?.length() ?: 0

            //getItemViewType: "grp" 값이 있으면 연금복권720, 없으면 로또
            override fun getItemViewType(position: Int) : Int {
                // A missing or non-object entry gives a null item, and that falls through to
                // TYPE_LOTTO.
                val item = recommendViewModel.recommendResultData.getWrapperValue()?.optJSONObject(position)
                val has = item?.has("grp") ?: false
                return if(has) {
                    TYPE_720
                }
                else{
                    TYPE_LOTTO
                }
            }

            //onBindViewHolder : 인덱스를 돌려주면서 정한다 position의 맞게끔.!
            override fun onBindViewHolder(holder: PBaseViewHolder, position: Int) {
                // Returns early when the entry is not a JSON object, so that row's views are not
                // set.
                val item = recommendViewModel.recommendResultData.getWrapperValue()?.optJSONObject(position) ?: return
                // position은 0부터 나오기 때문에 1을 더한다.
                holder.itemView.findViewById<TextView>(R.id.text_game).setText((position + 1).toString())
                if(holder.itemViewType == TYPE_720) {

                    // Pension values are written as raw strings, while lotto values go through
                    // DrawLottoFragment.setTextNo.
                    holder.itemView.findViewById<TextView>(R.id.text_group).setText(item.optString("grp"))
                    holder.itemView.findViewById<TextView>(R.id.text_num1).setText(item.optString("no1"))
                    holder.itemView.findViewById<TextView>(R.id.text_num2).setText(item.optString("no2"))
                    holder.itemView.findViewById<TextView>(R.id.text_num3).setText(item.optString("no3"))
                    holder.itemView.findViewById<TextView>(R.id.text_num4).setText(item.optString("no4"))
                    holder.itemView.findViewById<TextView>(R.id.text_num5).setText(item.optString("no5"))
                    holder.itemView.findViewById<TextView>(R.id.text_num6).setText(item.optString("no6"))
                }
                else if(holder.itemViewType == TYPE_LOTTO) {
                    DrawLottoFragment.setTextNo(holder.itemView.findViewById<TextView>(R.id.text_num1), item.optString("no1"))
                    DrawLottoFragment.setTextNo(holder.itemView.findViewById<TextView>(R.id.text_num2), item.optString("no2"))
                    DrawLottoFragment.setTextNo(holder.itemView.findViewById<TextView>(R.id.text_num3), item.optString("no3"))
                    DrawLottoFragment.setTextNo(holder.itemView.findViewById<TextView>(R.id.text_num4), item.optString("no4"))
                    DrawLottoFragment.setTextNo(holder.itemView.findViewById<TextView>(R.id.text_num5), item.optString("no5"))
                    DrawLottoFragment.setTextNo(holder.itemView.findViewById<TextView>(R.id.text_num6), item.optString("no6"))
                }
            }
        }
        // Each emission resets the list to its top and rebinds every row; the emitted wrapper is
        // ignored, because the adapter reads the value from the view model again.
        disposables.add(recommendViewModel.recommendResultData.subscribe(object : Consumer<Wrapper<JSONArray>> {
            override fun accept(t: Wrapper<JSONArray>) {
                val recyclerView = root.findViewById<RecyclerView>(R.id.list_recommend_result)
                recyclerView.scrollToPosition(0)
                root.findViewById<RecyclerView>(R.id.list_recommend_result).adapter?.notifyDataSetChanged()
            }
        }))
        // Adding the first tab selects it before the listener is attached, so the first child
        // fragment has to be loaded here by hand.
        changeTab("L")
        return root
    }
    /**
     * The tag is compared with equals against the strings "L" and "7"; a null or unknown tag
     * leaves the frame unchanged. Each switch builds a new child fragment instance.
     */
    private fun changeTab(tag: Any?){
        if(tag == "L"){
            val transaction = childFragmentManager.beginTransaction()
            transaction.replace(root.findViewById<FrameLayout>(R.id.layout_frame).id, RecommendLottoFragment())
            transaction.commit()
        }
        else if(tag == "7"){
            val transaction = childFragmentManager.beginTransaction()
            transaction.replace(root.findViewById<FrameLayout>(R.id.layout_frame).id, Recommend720Fragment())
            transaction.commit()
        }
    }
    /**
     * Expands the sheet first, then publishes data, so the subscriber refreshes the list while the
     * sheet is open.
     */
    fun showBottom(data: JSONArray) {
        val bsb = BottomSheetBehavior.from(root.findViewById<ConstraintLayout>(R.id.bottom_sheet))
        //State_expanded => 펼쳐서 보여준다
        bsb.setState(BottomSheetBehavior.STATE_EXPANDED)
        recommendViewModel.recommendResultData.onNextNullable(data)
    }

    /**
     * Clearing the subscription keeps accept from running against a destroyed view; clear leaves
     * the container usable for the next onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        disposables.clear()
    }
}
