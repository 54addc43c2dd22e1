/*
 * Finds the app's Firebase messaging service through the MESSAGING_EVENT intent filter, builds it
 * with Robolectric and passes it two messages. One is built with only data fields. The other is
 * built from raw bundle keys, which put the title and body under notification keys. Both must post
 * a notification with their title and text, the notification must use the one registered channel,
 * and tapping it must open MainActivity.
 */
package com.ixrotix.lotto

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @Test
    fun drawPushShowsNotificationOpeningTheApp() {
        val app = RuntimeEnvironment.getApplication()
        // FCM hands its messages to the app's service for the MESSAGING_EVENT action
        val info = app.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
        // single() requires exactly one matching service, and its class is loaded by name.
        val service = Robolectric.buildService(Class.forName(info.single().serviceInfo.name) as Class<FirebaseMessagingService>).create().get()
        // This message carries the title and body only as data fields.
        service.onMessageReceived(RemoteMessage.Builder("to").setMessageId("1").addData("title", "1150회 추첨").addData("body", "당첨 번호를 확인하세요").build())
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("google.message_id", "2"); putString("gcm.n.e", "1")
            putString("gcm.notification.title", "마감 임박"); putString("gcm.notification.body", "오늘 20시 마감")
        }))
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        val shown = manager.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getString(Notification.EXTRA_TEXT) }
        // Sets are compared, so the order in which the notifications were posted does not matter.
        assertEquals(setOf("1150회 추첨" to "당첨 번호를 확인하세요", "마감 임박" to "오늘 20시 마감"), shown.toSet())
        val notification = manager.allNotifications.first()
        assertEquals(notification.channelId, manager.notificationChannels.single().id)
        // The saved intent of the content PendingIntent must target MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }
}
