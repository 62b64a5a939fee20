/*
 * Cancels the app's active chat notifications for one ticket: a notification is matched when its
 * id equals the ticket id's hash code and its tag is "chatNotification". Below Android M it does
 * nothing.
 */
package com.syvinor.shake.internal

import android.app.NotificationManager
import android.content.Context
import android.os.Build

class ClearChatNotificationsUseCase(private val context: Context) :
    SuspendUseCase<ClearChatNotificationsUseCase.Params, Unit>() {

    data class Params(val ticketId: String)

    override suspend fun execute(params: Params?) {
        /**
         * getActiveNotifications exists only from API 23, so on older devices no notification is
         * cancelled.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.activeNotifications
                .filter { notification ->
                    notification.id == params?.ticketId.hashCode()
                }
                .filter { notification ->
                    notification.tag == "chatNotification"
                }
                .forEach { notification ->
                    notificationManager.cancel(
                        "chatNotification",
                        notification.id
                    )
                }
        }
    }
}
