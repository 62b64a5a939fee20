/*
 * Shows a chat notification for an incoming event unless its ticket is the one AppInfo reports as
 * currently open.
 */
package com.syvinor.shake.internal

internal class ChatNotificationUseCase(
    private val chatNotificationBuilder: NotificationHelper,
) : BaseUseCase<ChatNotificationUseCase.Params, Unit>() {

    override fun execute(params: Params?) {
        val event = params?.event
        // A null params or event does nothing.
        if (event != null && AppInfo.getOpenTicketId() != event.ticketId) {
            chatNotificationBuilder.showNotification(
                event.ticketId,
                event.title,
                event.message
            )
        }
    }

    data class Params(
        val event: ChatNotificationEvent
    )

}
