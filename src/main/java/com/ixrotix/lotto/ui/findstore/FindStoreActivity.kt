/*
 * Lists nearby lottery stores. Once a location permission is held, it takes a location, asks the
 * API for stores around it, and redraws a list that reads the stores field directly. The
 * permission is either already granted at creation or arrives through onRequestPermissionsResult,
 * and both paths lead to findLocation. Because the adapter reads stores on each call,
 * notifyDataSetChanged must follow each replacement of the array.
 */
package com.ixrotix.lotto.ui.findstore

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ixrotix.base.view.PBaseRecyclerViewAdapter
import com.ixrotix.base.view.PBaseViewHolder
import com.ixrotix.lotto.R
import com.ixrotix.lotto.api.LottonowAPI
import com.ixrotix.lotto.base.LottonowBaseActivity
import kr.peldezo.rest.APICallback
import org.json.JSONArray

/**
 * Lists the lottery stores nearest to the device's location.
 */
class FindStoreActivity : LottonowBaseActivity() {
    /**
     * Replaced as a whole by each API answer. It starts empty, so the list shows no rows before
     * the first answer.
     */
    private var stores = JSONArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_find_store)

        findViewById<AppCompatImageButton>(R.id.btn_toolbar_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.toolbar_title).text = "판매점 찾기"
        findViewById<RecyclerView>(R.id.list).adapter = object : PBaseRecyclerViewAdapter(R.layout.item_find_store) {
            override fun getItemCount() = stores.length()

            override fun onBindViewHolder(holder: PBaseViewHolder, position: Int) {
                val store = stores.getJSONObject(position)
                // Distance is taken as whole metres, and a missing value reads as 0. For example,
                // 850 shows "850m", and 1530 shows "1.5km" because 1530 / 1000.0 = 1.53, formatted
                // to one decimal.
                val distance = store.optInt("distance")
                holder.itemView.findViewById<TextView>(R.id.text_name).text = store.optString("name")
                holder.itemView.findViewById<TextView>(R.id.text_address).text = store.optString("address")
                holder.itemView.findViewById<TextView>(R.id.text_distance).text =
                    if (distance < 1000) "${distance}m" else String.format("%.1fkm", distance / 1000.0)
            }
        }

        // Either fine or coarse location is enough. With neither granted, the system dialog is
        // shown and its result comes back in onRequestPermissionsResult.
        if (LOCATION_PERMISSIONS.any { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
            findLocation()
        } else {
            ActivityCompat.requestPermissions(this, LOCATION_PERMISSIONS, REQUEST_CODE_LOCATION)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any one granted entry is enough. On a denial nothing is requested and the list stays
        // empty.
        if (requestCode == REQUEST_CODE_LOCATION && grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
            findLocation()
        }
    }

    /**
     * The last known location of any enabled provider, else the first fix that one reports.
     */
    @SuppressLint("MissingPermission")
    private fun findLocation() {
        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        // Only enabled providers are listed. With none, nothing is requested at all.
        val providers = locationManager.getProviders(true)
        // The first provider with a cached fix wins, in the order getProviders returns them, and
        // no fresh fix is waited for.
        providers.firstNotNullOfOrNull { locationManager.getLastKnownLocation(it) }?.let {
            requestStores(it)
            return
        }
        // With no cached fix, the first enabled provider is asked for updates with no minimum time
        // or distance, so its first fix comes as soon as it can.
        val provider = providers.firstOrNull() ?: return
        locationManager.requestLocationUpdates(provider, 0L, 0f, object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // Unregistering on the first fix means stores are requested once, not on every
                // later update.
                locationManager.removeUpdates(this)
                requestStores(location)
            }
        })
    }

    private fun requestStores(location: Location) {
        LottonowAPI.requestFirmList(this, location.latitude, location.longitude, APICallback { data ->
            stores = data?.data?.optJSONObject("result")?.optJSONArray("list") ?: JSONArray()
            findViewById<RecyclerView>(R.id.list).adapter?.notifyDataSetChanged()
            findViewById<View>(R.id.text_empty).visibility = if (stores.length() == 0) View.VISIBLE else View.GONE
        })
    }

    companion object {
        /**
         * Compared in onRequestPermissionsResult to tell this request's answer apart.
         */
        const val REQUEST_CODE_LOCATION = 1003
        val LOCATION_PERMISSIONS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }
}
