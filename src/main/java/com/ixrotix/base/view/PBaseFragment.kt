/*
 * Base fragment that logs each lifecycle callback with its id and tracks whether it is paused. It
 * offers the same click-wiring helpers as the base activity, with every click bound to this
 * fragment's onClick. The helpers search mView, so a subclass must assign mView, normally in
 * onCreateView, before calling any of them.
 */
package com.ixrotix.base.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import kr.peldezo.getLogger

open class PBaseFragment : Fragment(), View.OnClickListener {
    /**
     * Root view for the click helpers; reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mView: View
    /**
     * Set false in onResume and true in onPause, so it is true before the first resume.
     */
    var isPaused: Boolean = true
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // id is the layout or container view id this fragment is known by, or 0 when it has none.
        getLogger(this).debug("[onCreate] - $id")
    }

    override fun onStart() {
        super.onStart()
        getLogger(this).debug("[onStart] - $id")
    }

    override fun onResume() {
        super.onResume()
        getLogger(this).debug("[onResume] - $id")
        isPaused = false
    }

    override fun onPause() {
        super.onPause()
        getLogger(this).debug("[onPause] - $id")
        isPaused =  true
    }

    override fun onStop() {
        super.onStop()
        getLogger(this).debug("[onStop] - $id")
    }

    override fun onDetach() {
        super.onDetach()
        getLogger(this).debug("[onDetach] - $id")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        getLogger(this).debug("[onDestroyView] - $id")
    }

    override fun onDestroy() {
        super.onDestroy()
        getLogger(this).debug("[onDestroy] - $id")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        getLogger(this).debug("[onCreateView] - $id")
        // The inherited implementation returns null here, so subclasses override this method to
        // inflate their layout and store it in mView.
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        getLogger(this).debug("[setUserVisibleHint] - $isVisibleToUser - $id")
        super.setUserVisibleHint(isVisibleToUser)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        getLogger(this).debug("[onActivityCreated] - $id")
        super.onActivityCreated(savedInstanceState)
    }

    override fun onClick(v: View) {
        getLogger(this).debug("[onClick] - " + v.javaClass + ", " + v.id)
    }

    fun setViewOnClickListener(vararg resId: Int) {
        resId.forEach {
            // Each id is searched under mView, and the click goes to this fragment, not to the
            // activity.
            mView.findViewById<View>(it).setOnClickListener(this)
        }
    }

    fun setViewOnClickListener(vararg view: View) {
        view.forEach {
            it.setOnClickListener(this)
        }
    }

    fun setViewOnClickListener(cls: Class<*>) {
        val rootView = mView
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
     * Recurses depth-first. Nested ViewGroups are only searched and never bound, so only leaf
     * views of type cls receive the listener.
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
