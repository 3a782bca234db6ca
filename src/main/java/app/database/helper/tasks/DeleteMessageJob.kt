/*
 * Deletes one message by passing messageId to deleteById, which is a different DAO lookup from the
 * getByMsgId used when inserting messages.
 */
package app.database.helper.tasks

import ru.solnorix.vdv.helper.database.Database

internal class DeleteMessageJob(private val messageId: Int) {

    suspend fun execute() {
        val database: Database = DatabaseHolder.sDatabase ?: throw DatabaseHolder.DatabaseNotInitializedException()

        database.getMessageDao().deleteById(messageId)
    }
}
