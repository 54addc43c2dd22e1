/*
 * Builds JSON request bodies for a lottery backend and passes each one, with its endpoint and the
 * caller's callback, to the inherited request method of BaseAPI. Endpoint strings are set once in
 * the init block by appending a path to BASE_URL, and every method reads one of them. Methods that
 * act for a user add a user_id, which is the device UUID with its dashes removed. The firm,
 * recommend and draw requests send no user_id. The four notification toggles share one update
 * endpoint, and the two recommend variants share another, told apart by the keys they send.
 */
package com.ixrotix.lotto.api

import android.content.Context
import android.content.pm.PackageManager

import com.ixrotix.base.util.PCommonUtil

import kr.peldezo.rest.APICallback
import kr.peldezo.rest.BaseAPI

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object LottonowAPI : BaseAPI() {

    /**
     * Only this object can assign these URLs, so callers can read the endpoints but cannot
     * redirect them.
     */
    var BASE_URL = "https://lotto-api.example/lotto"
        private set

    var URL_LOGIN = "https://lotto-api.example/lotto/api/v1/user/login"
        private set
    var URL_USER_INFO = "https://lotto-api.example/lotto/api/v1/user/info"
        private set
    var URL_USER_UPDATE_RECV = "https://lotto-api.example/lotto/api/v1/user/update_recv"
        private set

    var URL_HISTORY_LIST = "https://lotto-api.example/lotto/api/v1/history/list"
        private set
    var URL_HISTORY_ADD = "https://lotto-api.example/lotto/api/v1/history/add"
        private set
    var URL_HISTORY_ADD_LIST = "https://lotto-api.example/lotto/api/v1/history/addList"
        private set
    var URL_HISTORY_DELETE = "https://lotto-api.example/lotto/api/v1/history/delete"
        private set

    var URL_FIRM_LIST = "https://lotto-api.example/lotto/api/v1/firm/list"
        private set

    var URL_RECOMMEND = "https://lotto-api.example/lotto/api/v1/recommend/recommend"
        private set

    var URL_DRAW_LIST = "https://lotto-api.example/lotto/api/v1/draw/list"
        private set
    var URL_DRAW_LATEST = "https://lotto-api.example/lotto/api/v1/draw/latest"
        private set

    /**
     * Property initializers run before this block, so the literals above are always replaced here;
     * changing BASE_URL in this block redirects every endpoint at once. The system property
     * "lotto.api.url" points it at another server.
     */
    init {
        // When the property is unset, the default equals the literal above. Each path below begins
        // with a slash, so a value ending in "/" produces a double slash; for example,
        // ".../lotto/" plus "/api/v1/draw/list" gives ".../lotto//api/v1/draw/list".
        BASE_URL = System.getProperty("lotto.api.url", "https://lotto-api.example/lotto")

        URL_LOGIN = BASE_URL + "/api/v1/user/login"
        URL_USER_INFO = BASE_URL + "/api/v1/user/info"
        URL_USER_UPDATE_RECV = BASE_URL + "/api/v1/user/update_recv"

        URL_HISTORY_LIST = BASE_URL + "/api/v1/history/list"
        URL_HISTORY_ADD = BASE_URL + "/api/v1/history/add"
        URL_HISTORY_ADD_LIST = BASE_URL + "/api/v1/history/addList"
        URL_HISTORY_DELETE = BASE_URL + "/api/v1/history/delete"

        URL_FIRM_LIST = BASE_URL + "/api/v1/firm/list"

        URL_RECOMMEND = BASE_URL + "/api/v1/recommend/recommend"

        URL_DRAW_LIST = BASE_URL + "/api/v1/draw/list"
        URL_DRAW_LATEST = BASE_URL + "/api/v1/draw/latest"
    }

    /**
     * push_token, review_yn and first_run are sent as given, with no Y/N conversion, unlike the
     * toggle methods below.
     */
    fun requestLogin(context: Context, push_token: String, review_yn: String, first_run: String, callback: APICallback?) {
        var params = JSONObject()
            .put("user_id", getUUID(context))
            .put("push_token", push_token)
            .put("review_yn", review_yn)
            .put("first_run", first_run)

        request(URL_LOGIN, params, callback, context)
    }

    fun requestUserInfo(context: Context, callback: APICallback?) {
        var params = JSONObject()
            .put("user_id", getUUID(context))

        request(URL_USER_INFO, params, callback, context)
    }

    /**
     * Each call sends only one recv flag, mapping true to "Y" and false to "N". The three methods
     * below do the same for their own key on the same endpoint, so changing two settings takes two
     * requests.
     */
    fun requestUserUpdateRecvLotto(context: Context, isChecked: Boolean, callback: APICallback?) {
        var params = JSONObject()
            .put("user_id", getUUID(context))
            .put("recv_draw_lotto", if (isChecked) "Y" else "N")

        request(URL_USER_UPDATE_RECV, params, callback, context)
    }

    fun requestUserUpdateRecv720(context: Context, isChecked: Boolean, callback: APICallback?) {
        var params = JSONObject()
            .put("user_id", getUUID(context))
            .put("recv_draw_720", if (isChecked) "Y" else "N")

        request(URL_USER_UPDATE_RECV, params, callback, context)
    }

    fun requestUserUpdateRecvDeadlineLotto(context: Context, isChecked: Boolean, callback: APICallback?) {
        var params = JSONObject()
            .put("user_id", getUUID(context))
            .put("recv_deadline_lotto", if (isChecked) "Y" else "N")

        request(URL_USER_UPDATE_RECV, params, callback, context)
    }

    fun requestUserUpdateRecvDeadline720(context: Context, isChecked: Boolean, callback: APICallback?) {
        var params = JSONObject()
            .put("user_id", getUUID(context))
            .put("recv_deadline_720", if (isChecked) "Y" else "N")

        request(URL_USER_UPDATE_RECV, params, callback, context)
    }

    @Throws(PackageManager.NameNotFoundException::class, JSONException::class)
    fun requestHistoryList(context: Context, page:Int?, callback: APICallback?) {
        // org.json removes a key when put is given null, so a null page sends a body with user_id
        // only.
        var params = JSONObject()
            .put("user_id", getUUID(context))
            .put("page", page)

        request(URL_HISTORY_LIST, params, callback, context)
    }

    @Throws(PackageManager.NameNotFoundException::class, JSONException::class)
    fun requestHistoryRegist(context: Context, data: JSONObject, callback: APICallback?) {
        // JSONObject.put returns the same object, so the caller's data itself gains user_id,
        // replacing any user_id already in it, and that object is what gets sent.
        var params = data.put("user_id", getUUID(context))

        request(URL_HISTORY_ADD, params, callback, context)
    }

    fun requestHistoryRegistList(context: Context, data: JSONArray, callback: APICallback?) {
        // The array is nested unchanged under "list"; its elements are not checked here.
        var params = JSONObject()
            .put("user_id", getUUID(context))
            .put("list", data)

        request(URL_HISTORY_ADD_LIST, params, callback, context)
    }

    @Throws(PackageManager.NameNotFoundException::class, JSONException::class)
    fun requestHistoryDelete(context: Context, his_no: Long, callback: APICallback?) {
        var params = JSONObject()
            .put("user_id", getUUID(context))
            .put("his_no", his_no)

        request(URL_HISTORY_DELETE, params, callback, context)
    }

    fun requestFirmList(context: Context, lat: Double, lng: Double, callback: APICallback?) {
        // put with a double throws JSONException for NaN or infinite values, so such coordinates
        // fail before any request is made.
        var params = JSONObject()
            .put("lat", lat)
            .put("lng", lng)

        request(URL_FIRM_LIST, params, callback, context)
    }

    @Throws(PackageManager.NameNotFoundException::class, JSONException::class)
    fun requestRecommendLotto(context: Context,
                              count: Int,
                              include: JSONArray,
                              exclude: JSONArray, callback: APICallback?) {
        // lot_type "L" selects this variant on the shared recommend endpoint.
        var params = JSONObject()
            .put("count", count)
            .put("lot_type", "L")
            .put("include", include)
            .put("exclude", exclude)

        request(URL_RECOMMEND, params, callback, context)
    }

    @Throws(PackageManager.NameNotFoundException::class, JSONException::class)
    fun requestRecommend720(context: Context,
                            count: Int,
                            include: JSONArray,
                            exclude: JSONArray,
                            grp_include: JSONArray,
                            grp_exclude: JSONArray,
                            callback: APICallback?) {
        // This uses the same endpoint as requestRecommendLotto, but sends lot_type "7" and two
        // more arrays, grp_include and grp_exclude.
        var params = JSONObject()
            .put("count", count)
            .put("lot_type", "7")
            .put("include", include)
            .put("exclude", exclude)
            .put("grp_include", grp_include)
            .put("grp_exclude", grp_exclude)

        request(URL_RECOMMEND, params, callback, context)
    }

    @Throws(PackageManager.NameNotFoundException::class, JSONException::class)
    fun requestDrawList(context: Context, lot_type:String, page:Int?, callback: APICallback?) {
        // Unlike the history list, this carries no user_id, and lot_type is passed through as
        // given. As with the history list, a null page drops the page key.
        var params = JSONObject()
            .put("lot_type", lot_type)
            .put("page", page)

        request(URL_DRAW_LIST, params, callback, context)
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun requestDrawLatest(context: Context,
                            callback: APICallback?) {
        var params = JSONObject()

        request(URL_DRAW_LATEST, params, callback, context)
    }

    /**
     * Reads the device UUID through PCommonUtil and removes every "-"; for example, "ab12-cd34"
     * becomes "ab12cd34". Nothing is cached, so each user request reads it again.
     */
    private fun getUUID(context: Context):String {
        var uuid = PCommonUtil.getDeviceUUID(context)
        uuid = uuid.replace("-", "")
        return uuid
    }

}
