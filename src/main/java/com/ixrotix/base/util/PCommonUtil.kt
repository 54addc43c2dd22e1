package com.ixrotix.base.util

import android.content.Context
import android.media.MediaDrm
import java.util.UUID

object PCommonUtil {
    private const val KEY_DEVICE_UUID = "device_uuid"
    private val WIDEVINE_UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")

    /**
     * A random UUID made on the first call and kept in preferences, so it stays the same for the
     * app's install.
     */
    @Synchronized
    fun getDeviceUUID(context: Context): String {
        val prefs = context.getSharedPreferences(PPreferences.NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_DEVICE_UUID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_DEVICE_UUID, it).apply()
        }
    }

    /**
     * The Widevine DRM device id as hex; a device without Widevine gets its device UUID instead.
     */
    fun getWidevineId(context: Context): String = try {
        val drm = MediaDrm(WIDEVINE_UUID)
        try {
            drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID).joinToString("") { "%02x".format(it) }
        } finally {
            drm.close()
        }
    } catch (e: Exception) {
        getDeviceUUID(context).replace("-", "")
    }
}
