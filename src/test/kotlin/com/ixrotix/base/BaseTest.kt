/*
 * Robolectric tests for the base library. They cover the list adapter over several container
 * types, alarm scheduling, the delayed refresh task, click-listener wiring with fragment
 * replacement, and Firebase topic calls. Each test uses the application from RuntimeEnvironment.
 * The topic test sets up Firebase and a proxy itself and removes both in finally, so later tests
 * start without them.
 */
package com.ixrotix.base

import android.app.AlarmManager
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.ixrotix.base.firebase.FirebaseMessagingUtil
import com.ixrotix.base.push.LocalPush
import com.ixrotix.base.receiver.PBaseBroadcastReceiver
import com.ixrotix.base.util.RefreshTask
import com.ixrotix.base.view.PAutoCompleteTextView
import com.ixrotix.base.view.PBaseActivity
import com.ixrotix.base.view.PBaseAdapter
import com.ixrotix.base.view.PBaseFragment
import com.ixrotix.lotto.idle
import com.ixrotix.lotto.waitFor
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.ServerSocket
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BaseTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun adapterOverEachContainerAndAutocomplete() {
        fun adapter(list: Any) = object : PBaseAdapter(app, list) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?) = View(context)
        }
        // A JSONArray, a List and an array are each accepted, and the item at the last index is
        // their last element.
        for ((list, last) in listOf(JSONArray("[1,2,3]") to 3, listOf("a", "b") to "b", arrayOf(7) to 7)) {
            val a = adapter(list)
            assertEquals(last, a.getItem(a.count - 1))
        }
        // A value that is no supported container gives an empty adapter.
        assertEquals(0, adapter("not a list").count)
        // A Set is not read by index, so item 0 is null.
        assertNull(adapter(setOf(1)).getItem(0))

        // A plain AutoCompleteTextView with no text is not enough to filter, while
        // PAutoCompleteTextView reports enough even with threshold 3 and no text.
        assertFalse(AutoCompleteTextView(app).enoughToFilter())
        assertTrue(PAutoCompleteTextView(app).apply { threshold = 3 }.enoughToFilter())
    }

    @Test
    fun alarmIsSetReplacedAndCancelled() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        fun intent() = LocalPush.createPendingIntent(app, PBaseBroadcastReceiver::class.java, "draw")
        // The first registration returns true and schedules the alarm at 1,000 ms.
        assertTrue(LocalPush.registRegularPush(app, intent(), 1_000L))
        assertEquals(1_000L, alarms.nextScheduledAlarm!!.triggerAtMs)
        // Registering an equal pending intent again replaces the alarm rather than adding one, so
        // only 2,000 remains.
        LocalPush.registRegularPush(app, intent(), 2_000L)
        assertEquals(listOf(2_000L), alarms.scheduledAlarms.map { it.triggerAtMs })
        // The alarm must be allowed to fire while the device is idle.
        assertTrue(alarms.nextScheduledAlarm!!.isAllowWhileIdle)
        // Cancelling with an equal pending intent clears the schedule.
        assertTrue(LocalPush.cancelPush(app, intent()))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun refreshTaskRunsAfterDelayUnlessStopped() {
        var runs = 0
        val looper = shadowOf(Looper.getMainLooper())
        val task = RefreshTask("test")
        task.start({ runs++ }, 1_000)
        // Nothing has run at 999 ms, and one more millisecond reaches the 1,000 ms delay.
        looper.idleFor(Duration.ofMillis(999))
        assertEquals(0, runs)
        looper.idleFor(Duration.ofMillis(1))
        assertEquals(1, runs)
        task.start({ runs++ }, 1_000)
        // Stopping before the delay means the second run never happens, even after two seconds.
        task.stop()
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals(1, runs)
    }

    /** ids 1, 2 and 4 are leaves, 3 a group holding 4, 5 an empty container */
    private fun tree(c: Context) = LinearLayout(c).apply {
        addView(Button(c).apply { id = 1 })
        addView(TextView(c).apply { id = 2 })
        addView(LinearLayout(c).apply { id = 3; addView(Button(c).apply { id = 4 }) })
        addView(FrameLayout(c).apply { id = 5 })
    }

    /**
     * Gives the ids among 1 to 5 whose click listener is the given object, compared by identity.
     */
    private fun wired(root: View, listener: Any) =
        (1..5).filter { shadowOf(root.findViewById<View>(it)).onClickListener === listener }

    @Test
    fun clickWiringAndFragments() {
        val activity = Robolectric.buildActivity(PBaseActivity::class.java).setup().get()
        activity.setContentView(tree(activity))
        val root = activity.findViewById<View>(3).parent as View
        // Wiring by class View reaches only leaves, so 1, 2 and 4 are wired while groups 3 and 5
        // are not.
        activity.setViewOnClickListener(View::class.java)
        assertEquals(listOf(1, 2, 4), wired(root, activity))
        // A fresh tree, so the earlier wiring does not carry over.
        activity.setContentView(tree(activity))
        // Wiring by id or by view object reaches any view, groups included.
        activity.setViewOnClickListener(2, 5)
        activity.setViewOnClickListener(activity.findViewById<View>(3))
        assertEquals(listOf(2, 3, 5), wired(activity.findViewById<View>(3).parent as View, activity))

        val fragment = PBaseFragment()
        fragment.mView = tree(activity)
        // Wiring by class Button reaches buttons 1 and 4, including the one nested in group 3.
        fragment.setViewOnClickListener(Button::class.java)
        fragment.setViewOnClickListener(5)
        assertEquals(listOf(1, 4, 5), wired(fragment.mView, fragment))

        // With no container id set, replaceFragment leaves no top fragment.
        activity.replaceFragment(fragment)
        idle()
        assertNull(activity.getTopFragment())
        // Once container 5 is set, the fragment is placed into it and takes 5 as its id.
        activity.setFragmentContainerViewId(5)
        activity.replaceFragment(fragment)
        idle()
        assertSame(fragment, activity.getTopFragment())
        assertEquals(5, fragment.id)
    }

    @Test
    fun topicListenersAreCalled() {
        // A minimal FirebaseApp, so the topic calls have an app to run against.
        FirebaseApp.initializeApp(app, FirebaseOptions.Builder().setApplicationId("1:1:android:1").setProjectId("p")
            .setApiKey("AIza" + "k".repeat(35)).build())
        // Firebase's own HTTPS calls go to a closed loopback port, never off this machine
        System.setProperty("https.proxyHost", "127.0.0.1")
        // Port 0 picks a free port, and the socket is closed at once, so connections to it are
        // refused.
        System.setProperty("https.proxyPort", ServerSocket(0).use { it.localPort }.toString())
        try {
            // Play services, which FCM's topic sync needs before it tries anything
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = "com.google.android.gms"
                requestedPermissions = arrayOf("com.google.android.c2dm.permission.SEND")
            })
            val done = ArrayList<Task<Void>>()
            // Each listener receives the finished task, and both must be called even when the
            // calls fail.
            FirebaseMessagingUtil.subscribeToToic("draw_lotto") { done += it }
            FirebaseMessagingUtil.unsubscribeToToic("draw_720") { done += it }
            // Waits until both listeners have run.
            waitFor("topic listeners") { done.size == 2 }
            // With no server reachable, neither call succeeds, yet the listeners still get their
            // tasks.
            assertFalse(done.any { it.isSuccessful })
        } finally {
            // Deleting the app and clearing the proxy keeps later tests from seeing this setup.
            FirebaseApp.getInstance().delete()
            System.clearProperty("https.proxyHost")
            System.clearProperty("https.proxyPort")
        }
    }
}
