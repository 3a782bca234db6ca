/*
 * Deletes one visitor by passing visitorId to the visitor DAO's deleteById, and needs
 * DatabaseHolder.sDatabase set before execute runs.
 */
package app.database.helper.tasks

import ru.solnorix.vdv.helper.database.Database

internal class DeleteVisitorJob(private val visitorId: Int) {

    suspend fun execute() {
        val database: Database = DatabaseHolder.sDatabase ?: throw DatabaseHolder.DatabaseNotInitializedException()

        database.getVisitorDao().deleteById(visitorId)
    }
}
