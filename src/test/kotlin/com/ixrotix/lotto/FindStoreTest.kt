/*
 * Checks that the store finder lists the server's nearest stores for one fixed GPS location, along
 * two paths. In the first, fine-location permission is granted and a last known fix exists before
 * the screen starts. In the second, the screen requests the permission, the grant is delivered by
 * hand, and the location then arrives as a simulated fix. Both paths end in assertListsNearest,
 * which compares each visible row with LottonowAPI's answer for the same coordinates, in order.
 */
package com.ixrotix.lotto

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrotix.lotto.ui.findstore.FindStoreActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.ixrotix.lotto.api.LottonowAPI
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class FindStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Both tests share this shadow, one to set the last known location and the other to simulate a
     * fix.
     */
    private val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
    // at the store "행운복권방" (stubs/data/stores.json)
    private val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 37.5661; longitude = 126.9915; time = System.currentTimeMillis() }

    /** The rows shown are the server's nearest stores for [here], nearest first. */
    private fun assertListsNearest(activity: FindStoreActivity) {
        val list = activity.findViewById<RecyclerView>(R.id.list)
        waitFor("stores") { list.childCount > 0 }
        // The expected rows come from the same request for the same coordinates, so the store data
        // is not written into the test.
        val stores = answer { LottonowAPI.requestFirmList(app, here.latitude, here.longitude, it) }.getJSONObject("result").getJSONArray("list")
        assertEquals("행운복권방", list.getChildAt(0).textOf(R.id.text_name))
        for (i in 0 until list.childCount) {
            val store = stores.getJSONObject(i)
            // Distances under 1000 m show as metres, such as 850m. Larger ones show as kilometres
            // with one decimal, so 1234 becomes 1.2km. Locale.US keeps the decimal point a dot.
            val m = store.getInt("distance")
            assertEquals(listOf(store.getString("name"), store.getString("address"), if (m < 1000) "${m}m" else String.format(Locale.US, "%.1fkm", m / 1000.0)),
                listOf(R.id.text_name, R.id.text_address, R.id.text_distance).map { list.getChildAt(i).textOf(it) })
        }
    }

    @Test
    fun listsTheStoresNearestTheDevice() {
        StandIns.api
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, here)
        assertListsNearest(Robolectric.buildActivity(FindStoreActivity::class.java).setup().get())
    }

    @Test
    fun asksForThePermissionAndListsOnceGrantedAndLocated() {
        StandIns.api
        val activity = Robolectric.buildActivity(FindStoreActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        // The shadow is granted the permissions first, and then the result callback is called
        // directly with every requested permission granted.
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // no last known location: the first fix is used
        locationManager.simulateLocation(here)
        assertListsNearest(activity)
    }
}
