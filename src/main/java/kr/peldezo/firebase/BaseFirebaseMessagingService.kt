/*
 * Makes every subclass of FirebaseMessagingService supply its own handling for incoming push
 * messages.
 */
package kr.peldezo.firebase

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

abstract class BaseFirebaseMessagingService: FirebaseMessagingService() {
    abstract override fun onMessageReceived(message: RemoteMessage)
}
