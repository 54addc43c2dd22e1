/*
 * Stand-in for Firebase Cloud Functions' client (com.google.firebase.functions), which no
 * registry here serves: a callable is an HTTP POST of {"data": data} to the functions URL set in
 * the system property "firebase.functions.url", answered with {"result": ...} or {"error": ...}.
 */
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class FirebaseFunctions private constructor(private val baseUrl: String?) {

    fun getHttpsCallable(name: String) = HttpsCallableReference(baseUrl, name)

    companion object {
        // Builds a new client from the system property on every call, whereas Firebase's
        // getInstance returns the default FirebaseApp's client.
        @JvmStatic
        fun getInstance() = FirebaseFunctions(System.getProperty("firebase.functions.url"))
    }
}

class HttpsCallableReference internal constructor(private val baseUrl: String?, private val name: String) {

    fun call(data: Any?): Task<HttpsCallableResult> {
        val source = TaskCompletionSource<HttpsCallableResult>()
        Thread {
            try {
                if (baseUrl == null) throw IOException("firebase.functions.url is not set")
                val connection = URL("${baseUrl.trimEnd('/')}/$name").openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use {
                    it.write(JSONObject().put("data", JSONObject.wrap(data) ?: JSONObject.NULL).toString().toByteArray())
                }
                val ok = connection.responseCode in 200..299
                val body = JSONObject((if (ok) connection.inputStream else connection.errorStream).bufferedReader().readText())
                if (ok && body.has("result")) source.setResult(HttpsCallableResult(body.opt("result")))
                else source.setException(IOException(body.optJSONObject("error")?.optString("message") ?: "HTTP ${connection.responseCode}"))
            } catch (e: Exception) {
                // Errors surface as plain exceptions here, not as the FirebaseFunctionsException
                // that Firebase uses.
                source.setException(e)
            }
        }.start()
        return source.task
    }
}

class HttpsCallableResult internal constructor(val data: Any?)
