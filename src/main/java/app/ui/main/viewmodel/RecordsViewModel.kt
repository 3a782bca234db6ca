package app.ui.main.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import app.database.helper.tasks.DatabaseHolder
import app.database.helper.tasks.DeleteMessageJob
import app.database.helper.tasks.Message2
import app.database.helper.tasks.SetBookmarkedJob
import kotlinx.coroutines.launch

/**
 * Bookmarked messages for the bookmarks screen. Changes run as jobs on the database scope; the
 * list follows them through the DAO's live query.
 */
class RecordsViewModel : ViewModel() {
    val records: LiveData<List<Message2>> = DatabaseHolder.sDatabase.getMessageDao().getBookmarked()

    fun onMessageBookmarkChanged(id: Int, bookmarked: Boolean) {
        DatabaseHolder.SCOPE.launch { SetBookmarkedJob(id, bookmarked).execute() }
    }

    fun onMessageDelete(id: Int) {
        DatabaseHolder.SCOPE.launch { DeleteMessageJob(id).execute() }
    }
}
