/*
 * Applies each emitted visitor list to the adapter with a DiffUtil diff, then hides the fragment's
 * loading panel once data arrives.
 */
package ru.solnorix.vdv.ui.main.visitors

import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import app.database.helper.tasks.Visitor
import app.ui.lists.VisitorAdapter
import app.ui.lists.VisitorDiffCallback
import ru.solnorix.vdv.R

internal class VisitorListObserver<T>(
    private val adapter: VisitorAdapter,
    private val fragment: VisitorsFragment
) :
    Observer<T> {
    override fun onChanged(t: T) {
        t as List<Visitor>
        val result = DiffUtil.calculateDiff(VisitorDiffCallback(adapter.items, t))
        // The items are replaced after the diff is computed from the old list and before dispatch,
        // so the notified adapter binds the new rows.
        adapter.items = t
        result.dispatchUpdatesTo(adapter)
        fragment.view?.findViewById<View>(R.id.loadingPanel)?.visibility = View.GONE
    }
}
