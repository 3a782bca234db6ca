/*
 * Calls the message DAO's deleteAll from a coroutine, and throws DatabaseNotInitializedException
 * while DatabaseHolder.sDatabase is null.
 */
package app.database.helper.tasks

import ru.solnorix.vdv.helper.database.Database

internal class DeleteAllMessagesJob {

    suspend fun execute() {
        val database: Database = DatabaseHolder.sDatabase ?: throw DatabaseHolder.DatabaseNotInitializedException()

        database.getMessageDao().deleteAll()
    }
}
