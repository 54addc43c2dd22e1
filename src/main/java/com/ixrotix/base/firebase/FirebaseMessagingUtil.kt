/*
 * Subscribes or unsubscribes this app instance to a Firebase Cloud Messaging topic, and reports
 * completion through the caller's listener.
 */
package com.ixrotix.base.firebase

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging

object FirebaseMessagingUtil {
    fun subscribeToToic(topic: String, listener: OnCompleteListener<Void>) {
        FirebaseMessaging.getInstance()
            .subscribeToTopic(topic)
            .addOnCompleteListener(listener)
    }

    fun unsubscribeToToic(topic: String, listener: OnCompleteListener<Void>) {
        FirebaseMessaging.getInstance()
            .unsubscribeFromTopic(topic)
            .addOnCompleteListener(listener)
    }

    /**
     * Subscribes to the topic named test with a listener that ignores the outcome.
     */
    fun test() = subscribeToToic("test", OnCompleteListener<Void>{

    })
}
