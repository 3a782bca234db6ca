/*
 * Sets or clears a message's bookmark: execute loads the Message2 by messageId, changes only its
 * bookmarked flag, and writes the full object back with update.
 */
package app.database.helper.tasks

import ru.solnorix.vdv.helper.database.Database

internal class SetBookmarkedJob(private val messageId: Int, private val bookmarked: Boolean) {

    suspend fun execute() {
        val database: Database = DatabaseHolder.sDatabase ?: throw DatabaseHolder.DatabaseNotInitializedException()

        val message: Message2 = database.getMessageDao().getById(messageId)
        message.bookmarked = bookmarked
        database.getMessageDao().update(message)
    }
}
