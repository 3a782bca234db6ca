package app.ui.records

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import app.database.helper.tasks.ChangeVisitorNameJob
import app.database.helper.tasks.DatabaseHolder
import app.database.helper.tasks.DeleteVisitorJob
import app.database.helper.tasks.Visitor
import kotlinx.coroutines.launch

/**
 * Visitor records for the visitors screen. Changes run as jobs on the database scope; the list
 * follows them through the DAO's live query.
 */
class RecordsViewModel : ViewModel() {
    val records: LiveData<List<Visitor>> = DatabaseHolder.sDatabase.getVisitorDao().getAll()

    fun onVisitorDelete(id: Int) {
        DatabaseHolder.SCOPE.launch { DeleteVisitorJob(id).execute() }
    }

    fun saveVisitorName(id: Int, name: String) {
        DatabaseHolder.SCOPE.launch { ChangeVisitorNameJob(id, name).execute() }
    }
}
