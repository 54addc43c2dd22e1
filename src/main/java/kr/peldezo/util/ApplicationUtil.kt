/*
 * Gathers app and device facts from the PackageManager and Build, and opens the store page and the
 * in-app review flow. Each method stands alone, takes the Context or Activity it needs and keeps
 * no state. Package lookups use the app's own package name.
 */
package kr.peldezo.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Base64
import com.google.android.play.core.review.ReviewManagerFactory
import kr.peldezo.logger
import java.security.MessageDigest
import java.util.Locale

object ApplicationUtil {

    fun getAppVersionName(context: Context): String {
        // Flags 0 fetches the basic PackageInfo for this app.
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }

    fun getAppVersionCode(context: Context): Int {
        return context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    }

    fun getOSVersion(): Int {
        return Build.VERSION.SDK_INT
    }

    fun getDeviceModel(): String {
        return Build.MODEL
    }

    @SuppressLint("PackageManagerGetSignatures")
    fun getAppKeyHash(context: Context): String? {
        // This lookup sits outside the try block, so a failure in getPackageInfo reaches the
        // caller instead of returning null.
        val packageInfo: PackageInfo =
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)

        try {
            val signatures = packageInfo.signatures
            if (signatures.isNotEmpty()) {
                // Only the first signing signature is hashed, and any others are ignored.
                val signature = signatures[0]
                // "SHA" resolves to SHA-1, which gives a 20-byte digest; Base64 turns that into a
                // 28-character string, and NO_WRAP leaves out any line break.
                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                val key = md.digest()
                val hashKey = Base64.encode(key, Base64.NO_WRAP).toString(Charsets.UTF_8)
                logger.info("HASH KEY : $hashKey")
                return hashKey
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * 설치된 마켓 정보
     */
    fun getFromInstalledMarket(context: Context): String? {
        // Null when the system has no installer recorded for this package.
        return context.packageManager.getInstallerPackageName(context.packageName)
    }

    fun getLocale(): String {
        return Locale.getDefault().language
    }

    fun startMarketUrl(context: Context): Boolean {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName)))
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    fun startReview(activity: Activity) {
        val manager = ReviewManagerFactory.create(activity)
        val request = manager.requestReviewFlow()
        // The request runs asynchronously, so startReview returns before either listener fires.
        // launchReviewFlow is only called after a successful request and uses that request's
        // ReviewInfo.
        request.addOnCompleteListener { task ->
            logger.info("requestReviewFlow - " + task.isSuccessful)
            if (task.isSuccessful) {
                val reviewInfo = task.result
                val flow = manager.launchReviewFlow(activity, reviewInfo)
                flow.addOnCompleteListener { flowTask ->
                    logger.info("launchReviewFlow - " + flowTask.isSuccessful)
                }
            }
        }
    }
}
