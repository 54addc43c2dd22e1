/*
 * Schedules and cancels alarms that fire a broadcast PendingIntent. A caller builds the
 * PendingIntent with createPendingIntent, then passes it to registRegularPush or cancelPush. Both
 * of those return false when no AlarmManager is available.
 */
package com.ixrotix.base.push

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

class LocalPush {
    companion object {
        fun createPendingIntent(context: Context, clazz: Class<*>, action: String): PendingIntent {
            val intent = Intent(context, clazz)
            intent.action = action
            // Request code 0 and flags 0 mean that intents to the same receiver class with the
            // same action share one PendingIntent, so each registration replaces the earlier
            // alarm.
            return PendingIntent.getBroadcast(context, 0, intent, 0)
        }

        fun registRegularPush(
            context: Context, pendingIntent: PendingIntent,
            timeInMillis: Long
        ): Boolean {
            (context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.run {
                cancel(pendingIntent)
                // From API 23 the alarm fires once at timeInMillis, even in idle mode. From API 19
                // it fires once at the exact time. Only below API 19 does it repeat every day.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent)
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent)
                } else {
                    setRepeating(
                        AlarmManager.RTC_WAKEUP, timeInMillis,
                        AlarmManager.INTERVAL_DAY, pendingIntent
                    )
                }
                return true
            }
            return false
        }

        fun cancelPush(context: Context, pendingIntent: PendingIntent): Boolean {
            (context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.run {
                cancel(pendingIntent)
                return true
            }
            return false
        }
    }
}
