package com.syvinor.shake.internal

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.syvinor.shake.internal.domain.models.Ticket

/** A screen title row (type 11), shared by the home, new-ticket and history lists. */
internal class HeaderItem(@StringRes val title: Int) : BaseComponent(title) {
    override val viewType: Int = 11
}

/** The logo row (type 3) closing the home and new-ticket lists. */
internal class LogoItem(
    @StringRes val text: Int,
    @DrawableRes val icon: Int,
    val onPressed: () -> Unit,
) : BaseComponent(text) {
    override val viewType: Int = 3
}

/** One of the user's tickets (type 8); onPressed receives the ticket id. */
internal class TicketItem(
    val id: String,
    val title: CharSequence,
    val unread: Boolean,
    val onPressed: (String) -> Unit,
) : BaseComponent(id.hashCode()) {
    override val viewType: Int = 8
}

/** A report still waiting to be sent (type 10). */
internal class PendingItemComponent(val title: CharSequence, id: Int) : BaseComponent(id) {
    override val viewType: Int = 10
}

internal class TicketItemMapper {
    fun map(tickets: List<Ticket>, onPressed: (String) -> Unit): List<TicketItem> =
        tickets.map { TicketItem(it.id, it.title, it.unread, onPressed) }
}

internal class PendingItemMapper {
    fun map(tickets: List<Ticket>): List<PendingItemComponent> =
        tickets.map { PendingItemComponent(it.title, it.id.hashCode()) }
}
