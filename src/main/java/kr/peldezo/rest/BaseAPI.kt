/*
 * Gives subclasses one POST entry point that sends a JSON body with a JSON content type and an
 * app-info header describing app and device. It then hands off to APIRequest so the callback's
 * ResponseData carries the given tag.
 */
package kr.peldezo.rest

import android.content.Context
import android.content.pm.PackageManager
import com.ixrotix.base.util.PCommonUtil
import kr.peldezo.util.ApplicationUtil
import org.json.JSONObject

open class BaseAPI {

    // app-info: platform;OS version;app version;device model;locale;device id;install market
    @Throws(PackageManager.NameNotFoundException::class)
    protected open fun request(url: String, params: JSONObject, callback: APICallback?, context: Context, tag: Any? = null) {
        val headerMap = HashMap<String, String>()
        headerMap["Content-Type"] = "application/json"
        // Fields are joined by semicolons in the fixed order of the comment above, so the receiver
        // can split them by position.
        headerMap["app-info"] = "A;" + ApplicationUtil.getOSVersion() + ";" + ApplicationUtil.getAppVersionName(context) + ";" + ApplicationUtil.getDeviceModel() + ";" + ApplicationUtil.getLocale() + ";" + PCommonUtil.getWidevineId(context) + ";" + ApplicationUtil.getFromInstalledMarket(context)
        APIRequest(tag).requestPost(url, params, headerMap, callback)
    }
}
