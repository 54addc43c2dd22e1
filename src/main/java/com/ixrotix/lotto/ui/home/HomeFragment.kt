/*
 * Runs a continuous QR scanner on the home screen and registers each accepted ticket code through
 * LottonowAPI.requestHistoryRegist, then draws the first entry of the response's result.list with
 * BuyHistoryViewModel.gridView. The camera runs only between onResume and onPause; when CAMERA is
 * not granted, onResume shows a permission guide instead. HomeViewModel.qrData holds the last
 * accepted text so repeated frames of one code are not sent twice, and runCamera clears it each
 * time the camera restarts. A separate button starts LinkDHLotteryActivity for a result, and an OK
 * result navigates to the buy history screen.
 */
package com.ixrotix.lotto.ui.home

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController

import com.google.zxing.integration.android.IntentIntegrator
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.ixrotix.base.view.PAlertDialog
import com.ixrotix.base.view.PBaseFragment
import com.ixrotix.lotto.QRDataParser
import com.ixrotix.lotto.R
import com.ixrotix.lotto.api.LottonowAPI
import com.ixrotix.lotto.ui.buy_history.BuyHistoryViewModel
import com.ixrotix.lotto.ui.link_dhlottery.LinkDHLotteryActivity

import kr.peldezo.getLogger
import kr.peldezo.rest.APICallback
import kr.peldezo.rest.APIRequest

class HomeFragment : PBaseFragment() {

    /**
     * Assigned first in onCreateView; ViewModelProvider(this) scopes it to this fragment, so
     * qrData outlives a recreated view.
     */
    private lateinit var homeViewModel: HomeViewModel


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        homeViewModel =
            ViewModelProvider(this).get(HomeViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_home, container, false)
        // Set before any listener is attached, because every callback below looks up views through
        // mView.
        mView = root

        mView.findViewById<Button>(R.id.btn_dhlottery).setOnClickListener {
            // The request code routes the activity's answer back to onActivityResult.
            startActivityForResult(
                Intent(context, LinkDHLotteryActivity::class.java),
                REQUEST_CODE_LINK_DHLOTTERY
            )
        }

        mView.findViewById<Button>(R.id.btn_camera_permission).setOnClickListener {
            try {
                // The request goes through the activity, so its answer arrives there, not here;
                // this fragment sees the new permission state only when runCamera checks it again
                // in onResume.
                ActivityCompat.requestPermissions(
                    requireActivity(),
                    arrayOf(Manifest.permission.CAMERA),
                    REQUEST_CODE_REQUEST_PERMISSION_CAMERA
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // The integrator only builds an intent whose settings are applied to qr_view below; it
        // never starts a separate scan screen.
        val integrator = IntentIntegrator.forSupportFragment(this).apply {
            setOrientationLocked(false)
            setPrompt("")
        }
        // In continuous mode barcodeResult fires for each decoded frame while the view is resumed,
        // so one ticket held in front of the camera arrives many times.
        mView.findViewById<DecoratedBarcodeView>(R.id.qr_view).decodeContinuous(object :
            BarcodeCallback {

                override fun barcodeResult(result: BarcodeResult) {
                    this@HomeFragment.getLogger().info("############################### ${result.result}")

                    // Texts that checkQRCode rejects return null and are dropped without touching
                    // qrData.
                    QRDataParser.checkQRCode(requireContext(), result.result.text)?.let { qrObject ->
                        // ignore the same code scanned again in a row
                        if(!homeViewModel.qrData.isNullOrEmpty() && homeViewModel.qrData == result.result.text){
                            this@HomeFragment.getLogger().info("############################### same data")
                            return
                        }
                        // Stored before the request is sent, so frames arriving while it is in
                        // flight are ignored; a failed request does not clear it, so that code is
                        // retried only after runCamera resets qrData.
                        homeViewModel.qrData = result.result.text
                        //qr code detected.
                        try {
                            val vibrator = requireContext().getSystemService(AppCompatActivity.VIBRATOR_SERVICE) as? Vibrator
                            // Pattern {0, 200}: no delay, then 200 ms of vibration; -1 plays it
                            // once without repeating.
                            vibrator?.vibrate(longArrayOf(0, 200), -1)
                            LottonowAPI.requestHistoryRegist(
                                requireContext(),
                                qrObject,
                                object : APICallback {
                                    override fun onCallback(data: APIRequest.ResponseData) {
                                        // On failure the result area is left as it was.
                                        if (!data.isSuccessNew) {
                                            // A screen that is gone by now shows nothing.
                                            PAlertDialog.showAlertDialog(
                                                context ?: return,
                                                data.errorMessage
                                            )
                                            return
                                        }
                                        // All three result layouts are hidden first; if the
                                        // response has no list entry, they stay hidden and nothing
                                        // else is shown.
                                        mView.findViewById<ConstraintLayout>(R.id.layout_empty).visibility =
                                            View.GONE
                                        mView.findViewById<View>(R.id.layout_result_720).visibility =
                                            View.GONE
                                        mView.findViewById<View>(R.id.layout_result_lotto).visibility =
                                            View.GONE


                                        // Only the first element is displayed, e.g.
                                        // {"result":{"list":[A, B]}} passes just A to gridView.
                                        data.data?.optJSONObject("result")?.optJSONArray("list")
                                            ?.optJSONObject(0)?.let {
                                                mView.findViewById<LinearLayout>(R.id.layout).visibility =
                                                    View.VISIBLE
                                                try {
                                                    // gridView receives the whole root view and fills
                                                    // the result views inside it; its exceptions are
                                                    // caught so a bad entry does not crash the scan
                                                    // callback.
                                                    BuyHistoryViewModel.gridView(
                                                        requireContext(),
                                                        mView,
                                                        it
                                                    )
                                                } catch (e: Exception) {
                                                    e.printStackTrace()
                                                }
                                            }

                                    }
                                }
                            )
                        } catch (exception: Exception) {
                            exception.printStackTrace()
                        }
                    }
                }
            })
        // Applies the integrator's settings (orientation not locked, empty prompt) to the embedded
        // scanner view.
        mView.findViewById<DecoratedBarcodeView>(R.id.qr_view).initializeFromIntent(
            integrator.createScanIntent()
        )
        mView.findViewById<DecoratedBarcodeView>(R.id.qr_view).viewFinder.visibility = View.INVISIBLE

        return mView
    }

    /**
     * Paired with onPause so the camera is held only while the fragment is visible.
     */
    override fun onResume() {
        super.onResume()
        runCamera()
    }

    override fun onPause() {
        super.onPause()
        stopCamera()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the link activity's result is handled; any other request code is ignored.
        when (requestCode) {
            REQUEST_CODE_LINK_DHLOTTERY -> {
                if (resultCode == Activity.RESULT_OK)
                    activity?.findNavController(R.id.nav_host_fragment)
                        ?.navigate(R.id.navigation_buy_history)
            }
        }
    }

    private fun runCamera() {
        try {
            val permission = ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.CAMERA
            )

            when (permission) {

                // Granted: hide the guide, clear qrData so the previously scanned code can be
                // registered again, then start decoding.
                PackageManager.PERMISSION_GRANTED -> {
                    mView.findViewById<ConstraintLayout>(R.id.layout_permission_guide).visibility =
                        View.GONE
                    homeViewModel.qrData = null
                    mView.findViewById<DecoratedBarcodeView>(R.id.qr_view).resume()

                }

                // Denied: the guide is shown and the scanner is left paused.
                PackageManager.PERMISSION_DENIED -> {
                    mView.findViewById<ConstraintLayout>(R.id.layout_permission_guide).visibility =
                        View.VISIBLE
                }


            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * Called on every pause, even when the camera was never resumed because permission was denied.
     */
    private fun stopCamera() {
        try {
            mView.findViewById<DecoratedBarcodeView>(R.id.qr_view).pause()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    companion object {
        /**
         * Passed to requestPermissions only; nothing in this class checks it.
         */
        const val REQUEST_CODE_REQUEST_PERMISSION_CAMERA = 1001
        const val REQUEST_CODE_LINK_DHLOTTERY = 1002

    }
}
