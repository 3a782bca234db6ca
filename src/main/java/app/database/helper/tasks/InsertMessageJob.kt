package app.database.helper.tasks

import androidx.room.withTransaction
import app.logger.Logger
import ru.solnorix.vdv.helper.database.Database

internal class InsertMessageJob(private val message: Message2) {

    suspend fun execute() {
        val database: Database = DatabaseHolder.sDatabase ?: throw DatabaseHolder.DatabaseNotInitializedException()

        // Looks up msgId first, so an already stored message is only logged and never inserted a
        // second time. One transaction at a time: a repeat arriving meanwhile sees the first row.
        database.withTransaction {
            val result: Message2? = database.getMessageDao().getByMsgId(message.msgId)
            if (result == null) {
                database.getMessageDao().insert(message)
            } else {
                Logger.instance.debugOnly("DatabaseHelper", "msgId ${message.msgId} is already exists", Logger.Importance.HIGH, false)
            }
        }
    }
}
