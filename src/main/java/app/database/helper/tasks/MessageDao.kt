package app.database.helper.tasks

import androidx.lifecycle.LiveData

/**
 * Suspend methods return through the continuation. getById and getByMsgId yield null when no
 * row matches.
 */
interface MessageDao {
    @Throws(Exception::class)
    suspend fun insert(msg: Message2)

    @Throws(Exception::class)
    suspend fun update(msg: Message2)

    @Throws(Exception::class)
    suspend fun getById(id: Int): Message2

    @Throws(Exception::class)
    suspend fun getByMsgId(msgId: Long): Message2?

    /**
     * Newest first by id.
     */
    fun getAll(): LiveData<List<Message2>>

    /**
     * Only rows whose bookmarked column is 1, newest first.
     */
    fun getBookmarked(): LiveData<List<Message2>>

    @Throws(Exception::class)
    suspend fun deleteById(id: Int)

    @Throws(Exception::class)
    suspend fun deleteAll()
}
