/*
 * Base activity that logs each lifecycle callback, tracks whether it is paused and swaps fragments
 * into one container view. A subclass must call setFragmentContainerViewId before replaceFragment,
 * or the replace is skipped. The setViewOnClickListener overloads pick views by id, by instance or
 * by class and route their clicks to this activity's onClick. That onClick only logs, so
 * subclasses override it to react.
 */
package com.ixrotix.base.view

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import kr.peldezo.getLogger
import kr.peldezo.getRootView

open class PBaseActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * False only between onResume and the next onPause, and true before the first resume.
     */
    var isPaused: Boolean = true
        private set
    /**
     * -1 means no container has been set, and replaceFragment returns early while it holds this
     * value.
     */
    private var mContainerViewId = -1

    /**
     * Takes the last entry of the manager's fragment list, or null when that list is empty.
     */
    fun getTopFragment(): Fragment? = if(supportFragmentManager.fragments.isNotEmpty())
        supportFragmentManager.fragments.last() else null

    override fun setRequestedOrientation(requestedOrientation: Int) {
        // On API level 26 the request is dropped and the orientation stays unchanged.
        if(Build.VERSION.SDK_INT != 26)
            super.setRequestedOrientation(requestedOrientation)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getLogger(this).debug("[onCreate]")
    }

    override fun onStart() {
        super.onStart()
        getLogger(this).debug("[onStart]")
    }

    override fun onResume() {
        super.onResume()
        getLogger(this).debug("[onResume]")
        isPaused = false
    }

    override fun onPause() {
        super.onPause()
        getLogger(this).debug("[onPause]")
        isPaused = true
    }

    override fun onStop() {
        super.onStop()
        getLogger(this).debug("[onStop]")
    }

    override fun onRestart() {
        super.onRestart()
        getLogger(this).debug("[onRestart]")
    }

    override fun onDestroy() {
        super.onDestroy()
        getLogger(this).debug("[onDestroy]")
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        getLogger(this).debug("[onNewIntent]")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        getLogger(this).debug("[onActivityResult]")
    }

    fun setFragmentContainerViewId(containerViewId: Int) {
        mContainerViewId = containerViewId
    }

    fun replaceFragment(fragment: Fragment) {
        getLogger(this).debug("[replaceFragment]")
        if(mContainerViewId == -1) {
            getLogger(this).debug("containerViewId is null")
            return
        }

        // commit() is asynchronous, so the new fragment is not yet in place when this method
        // returns.
        supportFragmentManager.beginTransaction().replace(mContainerViewId, fragment).commit()
    }

    override fun onBackPressed() {
        getLogger(this).debug("[onBackPressed]")
        super.onBackPressed()
    }

    override fun onClick(v: View) {
        getLogger(this).debug("[onClick] - " + v.javaClass + ", " + v.id)
    }

    fun setViewOnClickListener(vararg resId: Int) {
        resId.forEach {
            // Each id is looked up under the root returned by getRootView.
            getRootView(this).findViewById<View>(it).setOnClickListener(this)
        }
    }

    fun setViewOnClickListener(vararg view: View) {
        view.forEach {
            it.setOnClickListener(this)
        }
    }

    fun setViewOnClickListener(cls: Class<*>) {
        val rootView = getRootView(this)
        if(rootView == null) {
            getLogger(this).debug("rootView is null")
            return
        }
        if(!(rootView is ViewGroup)) {
            getLogger(this).debug("rootView is not ViewGroup")
            return
        }
        setViewOnClickListenerRecurcive(rootView, cls)
    }

    /**
     * Only views that are not ViewGroups are tested against cls. A ViewGroup is always searched
     * and never bound itself, even when it matches cls.
     */
    private fun setViewOnClickListenerRecurcive(viewGroup: ViewGroup, cls: Class<*>) {
        for(x in 0 until viewGroup.childCount) {
            val v = viewGroup.getChildAt(x)
            if(v is ViewGroup) {
                setViewOnClickListenerRecurcive(v, cls)
            }
            else if(cls.isInstance(v)) {
                v.setOnClickListener(this)
            }
        }
    }
}
