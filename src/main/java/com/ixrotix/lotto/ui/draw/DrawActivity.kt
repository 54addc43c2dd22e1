/*
 * Shows a two-tab screen whose tabs carry the tags "L" and "7", and each tab selection loads the
 * matching fragment into layout_frame through changeTab. The "lot_type" intent extra picks the
 * starting tab and defaults to "L".
 */
package com.ixrotix.lotto.ui.draw

import android.os.Bundle
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatImageButton

import com.google.android.material.tabs.TabLayout
import com.ixrotix.lotto.R
import com.ixrotix.lotto.base.LottonowBaseActivity

class DrawActivity : LottonowBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_draw)

        findViewById<AppCompatImageButton>(R.id.btn_toolbar_back).setOnClickListener {
            finish()
        }

        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
        tabLayout.addTab(tabLayout.newTab().setText("로또6/45").setTag("L"))
        tabLayout.addTab(tabLayout.newTab().setText("연금복권720+").setTag("7"))

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
            override fun onTabReselected(tab: TabLayout.Tab?) { }
            override fun onTabUnselected(tab: TabLayout.Tab?) { }
            override fun onTabSelected(tab: TabLayout.Tab?) {
                this@DrawActivity.changeTab(tab?.tag)
            }
        })

        val lot_type = intent.getStringExtra("lot_type") ?: "L"
        // The first tab added is already selected, so selecting index 0 below fires only
        // onTabReselected and loads nothing; this direct call covers that case. For "7", the
        // selectTab below also fires onTabSelected, which replaces the fragment a second time.
        changeTab(lot_type)
        when(lot_type) {
            "L" -> tabLayout.selectTab(tabLayout.getTabAt(0))
            "7" -> tabLayout.selectTab(tabLayout.getTabAt(1))
        }
    }

    /**
     * A null tag, or any tag other than "L" or "7", leaves the frame unchanged.
     */
    private fun changeTab(tag: Any?) {
        if(tag == "L") {
            supportFragmentManager.beginTransaction().replace(findViewById<FrameLayout>(R.id.layout_frame).id, DrawLottoFragment()).commit()
        } else if(tag == "7") {
            supportFragmentManager.beginTransaction().replace(findViewById<FrameLayout>(R.id.layout_frame).id, Draw720Fragment()).commit()
        }
    }
}
