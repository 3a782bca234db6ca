package app.shared.base.helper.database

import androidx.lifecycle.LiveData
import app.database.helper.tasks.Visitor

/**
 * Same shape as MessageDao for Visitor rows, without a msgId lookup or a bookmarked list.
 */
interface VisitorDao {
    suspend fun insert(visitor: Visitor)

    suspend fun update(visitor: Visitor)

    suspend fun getById(id: Int): Visitor

    fun getAll(): LiveData<List<Visitor>>

    suspend fun deleteById(id: Int)

    suspend fun deleteAll()
}
