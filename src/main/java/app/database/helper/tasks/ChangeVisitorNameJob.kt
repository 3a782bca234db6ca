/*
 * Renames a visitor from a coroutine: execute reads the stored Visitor by visitorId, overwrites
 * its name, then writes the whole object back through update.
 */
package app.database.helper.tasks

import ru.solnorix.vdv.helper.database.Database

internal class ChangeVisitorNameJob(private val visitorId: Int, private val name: String) {

    suspend fun execute() {
        val database: Database = DatabaseHolder.sDatabase ?: throw DatabaseHolder.DatabaseNotInitializedException()

        val visitor: Visitor = database.getVisitorDao().getById(visitorId)
        visitor.name = name
        database.getVisitorDao().update(visitor)
    }
}
