/*
 * Posts one chat notification per ticket, each with a direct-reply action. On API 26+
 * showNotification creates the channel first, and then buildNotification assembles the
 * notification. A tap opens ShakeActivity for the ticket, and a reply is broadcast to
 * NotificationReceiver. The new message is added to the conversation taken from the ticket's
 * notification if it is still showing. ticketId.hashCode() is both the notification id and the
 * request code of both pending intents.
 */
package com.syvinor.shake.internal

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import com.syvinor.shake.R
import com.syvinor.shake.ui.ShakeActivity

internal class NotificationHelper(private val context: Context) {

    /**
     * Runs before every notification. Creating a channel again with the same id does not add a
     * second channel.
     */
    private fun createChannel() {
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT
        )
        channel.setShowBadge(false)
        // Replaces the IMPORTANCE_DEFAULT passed to the constructor.
        channel.importance = NotificationManager.IMPORTANCE_HIGH

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager

        notificationManager.createNotificationChannel(channel)
    }

    fun showNotification(ticketId: String, title: String, message: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel()
        }
        val notification = buildNotification(ticketId, title, message)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager
        // The tag and id stay the same for a ticket, so a new message replaces that ticket's
        // earlier notification instead of adding another one.
        notificationManager.notify("chatNotification", ticketId.hashCode(), notification)
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private fun buildNotification(ticketId: String, title: String, message: String): Notification {
        val intent = Intent(context, ShakeActivity::class.java)
        intent.putExtra("shakeScreen", 3)
        intent.putExtra("ticketId", ticketId)
        // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TASK clears
        // any existing task of the activity first.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

        // FLAG_IMMUTABLE exists from API 23. Older versions use FLAG_UPDATE_CURRENT, which puts
        // the new extras into an existing pending intent with the same request code.
        val contentIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.getActivity(
                context,
                ticketId.hashCode(),
                intent,
                PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            PendingIntent.getActivity(
                context,
                ticketId.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        val replyIntent = Intent(context, NotificationReceiver::class.java)
        replyIntent.putExtra("ticket_id", ticketId)
        val replyLabel: String = context.getString(R.string.shake_sdk_direct_reply_label)
        // The typed reply is stored under KEY_TEXT_REPLY in the results bundle.
        val remoteInput: RemoteInput = RemoteInput.Builder(KEY_TEXT_REPLY).build()
        // One reply intent per ticket, so replies keep their own ticket id
        val replyPendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31 a pending intent must state its mutability. It has to be mutable so the
            // system can add the reply text to it.
            PendingIntent.getBroadcast(
                context, ticketId.hashCode(), replyIntent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        else {
            PendingIntent.getBroadcast(
                context, ticketId.hashCode(), replyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        val action: NotificationCompat.Action = NotificationCompat.Action.Builder(
            R.drawable.shake_sdk_ic_invoke_report_icon, replyLabel, replyPendingIntent
        )
            .addRemoteInput(remoteInput)
            .build()

        // This one Person is both the conversation's user and the sender of each message.
        val operator = Person.Builder()
            .setKey("operatorId")
            .setName(context.getString(R.string.shake_sdk_notification_sender_name))
            .build()

        // Reusing the style from the notification that is still showing keeps the earlier
        // messages, so the new message is appended. A fresh style is made only when none is found.
        var initialMessagingStyle = findExistingStyle(context, ticketId)
        if (initialMessagingStyle == null) {
            initialMessagingStyle = NotificationCompat.MessagingStyle(operator)
                .setConversationTitle(title)
                .setGroupConversation(true)
        }

        val notificationBuilder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setContentIntent(contentIntent)
            .setSmallIcon(R.drawable.shake_sdk_ic_notification_chat_message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setStyle(initialMessagingStyle.addMessage(message, System.currentTimeMillis(), operator))

        // The direct-reply action is added only from API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationBuilder.addAction(action)
        }

        return notificationBuilder.build()
    }

    private fun findExistingStyle(
        context: Context,
        ticketId: String
    ): NotificationCompat.MessagingStyle? {
        // activeNotifications needs API 23. Below that, every message starts a new conversation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val activeNotifications: Array<StatusBarNotification> = nm.activeNotifications

            // The ticket's earlier notification, if there is one
            val match: StatusBarNotification? = activeNotifications.firstOrNull { it.id == ticketId.hashCode() }
            // Matching is by id alone, among this app's active notifications.
            if (match == null) return null

            val existing = match.notification ?: return null

            // The conversation so far, from that notification's MessagingStyle
            return NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(existing)
        }
        return null
    }

    companion object {
        private const val NOTIFICATION_CHANNEL_ID: String = "chat_messages"
        private const val CHANNEL_NAME: String = "Chat messages"
        private const val KEY_TEXT_REPLY: String = "key_text_reply"
    }
}
