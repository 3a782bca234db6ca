/*
 * Passes the given Visitor straight to the visitor DAO's insert with no lookup first, and must run
 * in a coroutine after DatabaseHolder.sDatabase is set.
 */
package app.database.helper.tasks

import ru.solnorix.vdv.helper.database.Database

internal class InsertVisitorJob(private val visitor: Visitor) {

    suspend fun execute() {
        val database: Database = DatabaseHolder.sDatabase ?: throw DatabaseHolder.DatabaseNotInitializedException()

        database.getVisitorDao().insert(visitor)
    }
}
