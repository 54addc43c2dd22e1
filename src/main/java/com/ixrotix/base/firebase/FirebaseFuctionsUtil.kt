/*
 * Invokes the named Firebase callable function with the given payload and returns its pending
 * result Task.
 */
package com.ixrotix.base.firebase

import com.google.android.gms.tasks.Task
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableResult

object FirebaseFuctionsUtil {
    fun call(name: String, data: Any?) : Task<HttpsCallableResult> =
         FirebaseFunctions.getInstance().getHttpsCallable(name).call(data)
}
