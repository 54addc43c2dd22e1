/*
 * Performs one blocking HTTP exchange on a new background thread and delivers the outcome to the
 * callback on the Android main looper. Headers, method and timeouts are set before connecting, the
 * body is written only for POST, and the full response text is read with byte-order marks
 * stripped. On any exception it tries the connection's error stream, so a server's error body
 * still reaches the caller along with the exception. Failing that, it delivers a response with no
 * code or data. The connection is disconnected in finally either way.
 */
package kr.peldezo.rest

import android.os.Handler
import android.os.Looper
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kr.peldezo.getLogger

object HttpRequest {

    /**
     * Milliseconds used for both connect and read timeouts; 100000 is 100 seconds, and since this
     * is a mutable field of a singleton a change applies to every later request.
     */
    var interval = 100000

    fun request(
        method: String,
        url: String,
        params: String?,
        headerMap: Map<String, String>?,
        charset: String = "UTF-8",
        callback: (response: HttpResponse) -> kotlin.Unit
    ) {
        Thread {
            var connection: HttpURLConnection? = null

            try {
                val obj = URL(url)
                connection = obj.openConnection() as HttpURLConnection
                connection.requestMethod = method
                connection.connectTimeout = interval
                connection.readTimeout = interval

                getLogger().debug("URL ::: $url")
                getLogger().debug("METHOD ::: ${connection.requestMethod}")
                getLogger().debug("PARAMS ::: $params")

                // A supplied headerMap replaces the default entirely, so callers passing one must
                // add Content-Type themselves.
                if (headerMap != null) {
                    for(key in headerMap.keys) {
                        connection.setRequestProperty(key, headerMap[key])
                    }
                } else {
                    connection.setRequestProperty("Content-Type", "application/json")
                }

                // doOutput must be set before connect, because HttpURLConnection rejects it once
                // connected.
                if (method == "POST") {
                    connection.doOutput = true
                }
                connection.connect()

                if (method == "POST") {
                    val os = connection.outputStream
                    if (params != null) {
                        val writer = BufferedWriter(OutputStreamWriter(os, charset))
                        writer.write(params)
                        writer.flush()
                        writer.close()
                    }
                }
                getLogger().debug("RESPONSE CODE ::: ${connection.responseCode}")
                // For status codes of 400 and above, inputStream throws, which moves control to
                // the catch block where the error stream is read.
                val result = BufferedReader(InputStreamReader(connection.inputStream, charset)).readText().replace("\uFEFF", "")
                getLogger().debug("RESPONSE ::: $result")

                Handler(Looper.getMainLooper()).post {
                    callback(HttpResponse(url, params, connection.responseCode, result, null))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Falls back to a response without code and data when the error body can't be read
                var handled = false
                if (connection != null) {
                    try {
                        getLogger().debug("RESPONSE CODE ::: ${connection.responseCode}")
                        val errorStream = connection.errorStream
                        if (errorStream != null) {
                            val result = BufferedReader(InputStreamReader(errorStream, charset)).readText().replace("\uFEFF", "")
                            getLogger().debug("RESPONSE ::: $result")
                            Handler(Looper.getMainLooper()).post {
                                callback(HttpResponse(url, params, connection.responseCode, result, e))
                            }
                            // Set only after posting, so the fallback below never delivers a
                            // second callback for the same request.
                            handled = true
                        }
                    } catch (e2: Exception) {
                        e2.printStackTrace()
                    }
                }
                if (!handled) {
                    Handler(Looper.getMainLooper()).post {
                        callback(HttpResponse(url, params, null, null, e))
                    }
                }
            } finally {
                connection?.disconnect()
            }
        }.start()
    }
    /**
     * responseCode and data are null when nothing was read from the server, while error is set on
     * any failure, even when data holds an error body.
     */
    class HttpResponse (val url: String, val params: String?, val responseCode: Int?, val data: String?, val error: Exception? = null)
}
