/*
 * Wraps HttpRequest so callers get parsed JSON instead of raw text. requestGet and requestPost
 * pass method, URL, body and headers to HttpRequest.request, whose callback runs on the main
 * thread. createResponseData then turns each HttpResponse into a ResponseData carrying the URL,
 * the sent params, this request's tag, the parsed body and any error. GET sends no params, so its
 * ResponseData has null params.
 */
package kr.peldezo.rest

import org.json.JSONArray
import org.json.JSONObject

class APIRequest(val tag: Any? = null) {

    fun requestGet(url: String, headerMap: Map<String, String>?, callback: APICallback?) {
        HttpRequest.request("GET", url, null, headerMap) { response ->
            callback?.onCallback(createResponseData(null, response))
        }
    }

    fun requestPost(url: String, params: JSONObject, headerMap: Map<String, String>?, callback: APICallback?) {
        HttpRequest.request("POST", url, params.toString(), headerMap) { response ->
            callback?.onCallback(createResponseData(params, response))
        }
    }

    private fun createResponseData(params: JSONObject?, response: HttpRequest.HttpResponse): ResponseData {
        try {
            // A body starting with "[" becomes an array, anything else an object. An unreadable
            // body gives a response with no data and the parse error.
            response.data?.let { data ->
                return if (data.startsWith("["))
                    ResponseData(response.url, params, tag, JSONArray(data), response.error)
                else
                    ResponseData(response.url, params, tag, JSONObject(data), response.error)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // An error already reported by the HTTP layer wins over the parse exception, and
            // params are rebuilt from the string that was actually sent.
            return ResponseData(response.url, response.params?.let { JSONObject(it) }, tag, null, response.error ?: e)
        }
        // Reached when no body was read at all, such as a failed connection with no readable error
        // stream.
        return ResponseData(response.url, response.params?.let { JSONObject(it) }, tag, null, response.error)
    }

    /**
     * Exactly one of data and arrData is non-null for a parsed body, depending on its JSON type.
     * status and errorMessage come from the object only, and optString yields an empty string for
     * a missing key, so they are null only for array or empty bodies.
     */
    inner class ResponseData(val url: String, val params: JSONObject?, val tag: Any?, data: Any?, val error: Exception? = null) {
        val data: JSONObject? = data as? JSONObject
        val arrData: JSONArray? = data as? JSONArray
        val status: String? = this.data?.optString("status")
        val errorMessage: String? = this.data?.optString("errorMessage")

        //deprecated: sprin 서버 대응 필드(현재 코인나우만 사용 중)
        @Deprecated(" 스프링 서버에서 사용하던 파라미터 (현재 코인나우만 사용 중)")
        val responseCode: String? = this.data?.optString("RES_CD")
        @Deprecated(" 스프링 서버에서 사용하던 파라미터 (현재 코인나우만 사용 중)")
        val responseMessage: String? = this.data?.optString("RES_MSG")


        //deprecated: sprin 서버 대응 필드(현재 코인나우만 사용 중)
        @Deprecated(" 스프링 서버에서 사용하던 메서드 (현재 코인나우만 사용 중)")
        val isSuccess: Boolean
            get() = responseCode == "000"

        /**
         * True only for the exact string "success"; an array body leaves status null, so this is
         * false.
         */
        val isSuccessNew: Boolean
            get() = status == "success"
    }
}
