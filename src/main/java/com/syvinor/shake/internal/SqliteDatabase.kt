/*
 * Keeps tickets, chat messages, participants and branding in a local SQLite file. Every read goes
 * through `query`, which maps each cursor row with a row function. Every write goes through
 * `write`, which runs in one transaction and then toggles `changes`. The inner Flow classes run
 * their read again on each upstream emission. Passing `changes` as the upstream therefore gives
 * collectors fresh data after each committed write.
 */
package com.syvinor.shake.internal

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.syvinor.shake.internal.data.db.models.DbBranding
import com.syvinor.shake.internal.data.db.models.DbChatMessage
import com.syvinor.shake.internal.data.db.models.DbChatParticipant
import com.syvinor.shake.internal.data.db.models.DbTicket
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

internal class SqliteDatabase(context: Context) : SQLiteOpenHelper(context, "shake_sdk.db", null, 1) {

    /** Toggled after every write, so each flow below reads again. */
    val changes = MutableStateFlow(false)

    override fun onCreate(db: SQLiteDatabase) {
        // The mappers `ticket`, `message` and the branding lambda read columns by index, so the
        // column order in these statements must match those indices.
        db.execSQL("CREATE TABLE tickets (id TEXT PRIMARY KEY, title TEXT NOT NULL, unread INTEGER NOT NULL)")
        db.execSQL(
            "CREATE TABLE messages (id TEXT PRIMARY KEY, ticket_id TEXT NOT NULL, sender_id TEXT NOT NULL, " +
                "message TEXT NOT NULL, timestamp INTEGER NOT NULL, status INTEGER NOT NULL)"
        )
        db.execSQL("CREATE TABLE participants (id TEXT PRIMARY KEY, role TEXT NOT NULL)")
        // Holds at most one row, because `saveBranding` always writes id 1 with replace.
        db.execSQL("CREATE TABLE branding (id INTEGER PRIMARY KEY, color TEXT, slogan TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Passing null columns selects all of them. `generateSequence` stops at the first failed
     * `moveToNext`, so an empty result gives an empty list, and `use` closes the cursor
     * afterwards.
     */
    private fun <T> query(table: String, where: String?, args: Array<String>?, order: String?, row: (Cursor) -> T): List<T> =
        readableDatabase.query(table, null, where, args, null, null, order).use { c ->
            generateSequence { if (c.moveToNext()) row(c) else null }.toList()
        }

    /**
     * `unread` is stored as an integer, and any non-zero value maps to true.
     */
    private fun ticket(c: Cursor) = DbTicket(c.getString(0), c.getString(1), c.getInt(2) != 0)
    private fun message(c: Cursor) =
        DbChatMessage(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getLong(4), c.getInt(5))

    /**
     * Rows come back in rowid order. `saveTickets` deletes all tickets before inserting, so this
     * follows the order of the last saved list.
     */
    fun getTickets(): List<DbTicket> = query("tickets", null, null, "rowid", ::ticket)

    /**
     * `orEmpty` keeps a null out of the bind arguments. If no row matches, the result is null.
     */
    fun getTicket(ticketId: String?): DbTicket? =
        query("tickets", "id = ?", arrayOf(ticketId.orEmpty()), null, ::ticket).firstOrNull()

    fun getParticipants(): List<DbChatParticipant> =
        query("participants", null, null, null) { DbChatParticipant(it.getString(0), it.getString(1)) }

    fun getChatMessages(ticketId: String?): List<DbChatMessage> =
        query("messages", "ticket_id = ?", arrayOf(ticketId.orEmpty()), "timestamp", ::message)

    fun getChatMessages(): List<DbChatMessage> = query("messages", null, null, "timestamp", ::message)

    /**
     * Reads color and slogan from columns 1 and 2 and skips the id. Before any branding is saved,
     * it returns a default with null color and an empty slogan.
     */
    fun getBranding(): DbBranding =
        query("branding", null, null, null) { DbBranding(it.getString(1), it.getString(2)) }.firstOrNull()
            ?: DbBranding(null, "")

    /** Replaces the stored tickets with the server's, keeping unsent messages of this device. */
    fun saveTickets(tickets: List<DbTicket>, messages: List<DbChatMessage>, participants: List<DbChatParticipant>) {
        // Deletes every ticket but only messages with `STATUS_SENT`, so messages still sending or
        // failed survive. Incoming rows replace rows with the same id. For example, if local sent
        // A and sending B meet server A and C, the result is A, B and C. Participants are not
        // cleared first, only replaced by id.
        write {
            delete("tickets", null, null)
            delete("messages", "status = ?", arrayOf(STATUS_SENT.toString()))
            tickets.forEach { insertRow("tickets", ContentValues().apply {
                put("id", it.id); put("title", it.title); put("unread", it.unread)
            }) }
            messages.forEach { insertRow("messages", values(it)) }
            participants.forEach { insertRow("participants", ContentValues().apply {
                put("id", it.id); put("role", it.role)
            }) }
        }
    }

    /**
     * Uses replace, so saving a message again with the same id overwrites it, for example to
     * change its status.
     */
    fun saveMessage(message: DbChatMessage) = write { insertRow("messages", values(message)) }

    fun deleteMessage(messageId: String) = write { delete("messages", "id = ?", arrayOf(messageId)) }

    fun setTicketRead(ticketId: String) = write {
        update("tickets", ContentValues().apply { put("unread", false) }, "id = ?", arrayOf(ticketId))
    }

    fun saveBranding(branding: DbBranding) = write {
        insertRow("branding", ContentValues().apply {
            put("id", 1); put("color", branding.color); put("slogan", branding.slogan)
        })
    }

    private fun values(m: DbChatMessage) = ContentValues().apply {
        put("id", m.id); put("ticket_id", m.ticketId); put("sender_id", m.senderId)
        put("message", m.message); put("timestamp", m.timestamp); put("status", m.status)
    }

    /**
     * On a primary key clash the old row is removed and the new one inserted.
     */
    private fun SQLiteDatabase.insertRow(table: String, values: ContentValues) =
        insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE)

    /**
     * If `block` throws, `setTransactionSuccessful` is skipped and `endTransaction` rolls the
     * changes back. The exception then propagates, so `changes` is toggled only after a committed
     * write.
     */
    private fun write(block: SQLiteDatabase.() -> Unit) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.block()
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        changes.toggle()
    }

    companion object {
        /**
         * These values go in `messages.status`. Only `STATUS_SENT` rows are removed by
         * `saveTickets`.
         */
        const val STATUS_SENT = 0
        const val STATUS_SENDING = 1
        const val STATUS_ERROR = 2
    }

    /**
     * The upstream value itself is ignored, and each emission triggers a new blocking read on the
     * collecting coroutine.
     */
    inner class TicketsFlow(private val upstream: Flow<Boolean>) :
        Flow<List<DbTicket>> {
        override suspend fun collect(collector: FlowCollector<List<DbTicket>>) {
            upstream.collect { collector.emit(getTickets()) }
        }
    }

    /**
     * The ticket id is fixed when the flow is created, and each emission reads that ticket again.
     */
    inner class TicketFlow(
        private val upstream: Flow<Boolean>,
        private val ticketId: String?
    ) : Flow<DbTicket?> {
        override suspend fun collect(collector: FlowCollector<DbTicket?>) {
            upstream.collect { collector.emit(getTicket(ticketId)) }
        }
    }

    inner class ParticipantsFlow(private val upstream: Flow<Boolean>) :
        Flow<List<DbChatParticipant>> {
        override suspend fun collect(collector: FlowCollector<List<DbChatParticipant>>) {
            upstream.collect { collector.emit(getParticipants()) }
        }
    }

    inner class TicketChatMessagesFlow(
        private val upstream: Flow<Boolean>,
        private val ticketId: String?
    ) : Flow<List<DbChatMessage>> {
        override suspend fun collect(collector: FlowCollector<List<DbChatMessage>>) {
            upstream.collect { collector.emit(getChatMessages(ticketId)) }
        }
    }

    inner class ChatMessagesFlow(private val upstream: Flow<Boolean>) :
        Flow<List<DbChatMessage>> {
        override suspend fun collect(collector: FlowCollector<List<DbChatMessage>>) {
            upstream.collect { collector.emit(getChatMessages()) }
        }
    }

    inner class BrandingFlow(private val upstream: Flow<Boolean>) :
        Flow<DbBranding> {
        override suspend fun collect(collector: FlowCollector<DbBranding>) {
            upstream.collect { collector.emit(getBranding()) }
        }
    }
}
