/*
 * Shows visitors in a RecyclerView fed by the view model's records, with swipe deletion, a
 * long-press menu to rename or delete, and a scroll-to-top button. onCreateView wires the adapter,
 * swipe helper, list observer and scroll listener. The menu entries built in createListener carry
 * the pressed view's id as item id and use order 0 or 1. onContextItemSelected reads that order to
 * open a rename or delete dialog, and passes the item id to the view model as the visitor id.
 */
package ru.solnorix.vdv.ui.main.visitors

import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.database.helper.tasks.Visitor
import app.ui.callbacks.ContextMenuClickListener
import app.ui.lists.VisitorAdapter
import app.ui.lists.VisitorSwipeCallback
import app.ui.records.RecordsViewModel
import ru.solnorix.vdv.R
import ru.solnorix.vdv.ui.main.MainActivity
import ru.solnorix.vdv.ui.main.recycler.CustomLayoutManager

class VisitorsFragment : Fragment() {
    /**
     * The viewModels delegate scopes this to the fragment and creates it lazily on first access.
     */
    val viewModel by viewModels<RecordsViewModel>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_visitors, container, false)
        // The cast requires the host to be MainActivity, otherwise ClassCastException is thrown.
        val activity = (activity as MainActivity)
        val rvVisitors: RecyclerView = rootView.findViewById(R.id.rvVisitors)
        rvVisitors.layoutManager = CustomLayoutManager(activity)
        val recyclerViewAdapter = VisitorAdapter(eventListener = createListener())
        // The swipe callback gets a handler forwarding to viewModel.onVisitorDelete, the same call
        // the menu's delete option makes after confirmation.
        val callback = VisitorSwipeCallback(recyclerViewAdapter, VisitorDeleteHandler(viewModel))
        ItemTouchHelper(callback).attachToRecyclerView(rvVisitors)
        rvVisitors.adapter = recyclerViewAdapter
        val observer = VisitorListObserver<List<Visitor>>(recyclerViewAdapter, this)
        // Observing with viewLifecycleOwner ties the observer to this view's lifetime, so a
        // recreated view adds a fresh observer without the old one lingering.
        viewModel.records.observe(viewLifecycleOwner, observer)
        val btUp: Button = rootView.findViewById(R.id.btUp)
        btUp.setOnClickListener { scrollToTop(it_ = rvVisitors, view = it) }
        val onScrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        // The cast requires CustomLayoutManager to be a LinearLayoutManager.
                        val llm = recyclerView.layoutManager as LinearLayoutManager
                        val firstVisibleItemPosition = llm.findFirstVisibleItemPosition()
                        // The button is shown only when scrolling stops away from the top: if row
                        // 3 is first visible it fades in, while stopping at row 0 leaves it
                        // unchanged.
                        if (firstVisibleItemPosition > 0) {
                            val animFadein = AnimationUtils.loadAnimation(context, R.anim.fade_in)
                            btUp.visibility = View.VISIBLE
                            btUp.startAnimation(animFadein)
                        }
                    }
                    RecyclerView.SCROLL_STATE_DRAGGING, RecyclerView.SCROLL_STATE_SETTLING -> {
                        // Hiding only when visible keeps repeated drag and settle states from
                        // replaying the fade-out.
                        if (btUp.visibility == View.VISIBLE) {
                            val animFadein = AnimationUtils.loadAnimation(context, R.anim.fade_out)
                            btUp.startAnimation(animFadein)
                            btUp.visibility = View.GONE
                        }
                    }
                }
            }
        }
        rvVisitors.addOnScrollListener(onScrollListener)
        return rootView
    }

    /**
     * onClick is empty, so only context menu creation is handled here.
     */
    private fun createListener(): ContextMenuClickListener {
        return object : ContextMenuClickListener() {
            override fun onClick(v: View) {}
            override fun onCreateContextMenu(
                contextMenu: ContextMenu?,
                view: View?,
                contextMenuInfo: ContextMenu.ContextMenuInfo?,
                position: Int
            ) {
                // Both entries sit in group 0 with the view's id as item id; order 0 means rename
                // and order 1 means delete, as onContextItemSelected expects. view!! throws if the
                // view is null.
                contextMenu?.add(0, view!!.id, 0, getString(R.string.context_visitors_setName))
                contextMenu?.add(0, view!!.id, 1, getString(R.string.delete))
            }
        }
    }

    /**
     * This returns false even when a dialog was opened, so the framework keeps dispatching the
     * selection.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        val activity = (activity as MainActivity)
        if (item.groupId != 0) {
            return false
        }
        // On OK, the entered text is saved under the item id, even if it is empty; cancel discards
        // it.
        if (item.order == 0) {
            val mBuilder = AlertDialog.Builder(activity)
            val etName = EditText(activity)
            mBuilder.setTitle(R.string.context_visitors_setName)
            mBuilder.setView(etName)
            mBuilder.setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                viewModel.saveVisitorName(item.itemId, etName.text.toString())
                dialog.dismiss()
            }
            mBuilder.setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.cancel() }
            mBuilder.create().show()
        }
        // The delete runs only after the user confirms with OK.
        if (item.order == 1) {
            val mBuilder = AlertDialog.Builder(activity)
            mBuilder.setTitle(R.string.dialog_visitor_delete_title)
            mBuilder.setMessage(R.string.dialog_visitor_delete_message)
            mBuilder.setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                viewModel.onVisitorDelete(item.itemId)
                dialog.dismiss()
            }
            mBuilder.setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                dialog.cancel()
            }
            mBuilder.create().show()
        }
        return false
    }

    companion object {
        /**
         * The smooth scroll passes through the settling state, which makes the scroll listener
         * fade the button out.
         */
        private fun scrollToTop(it_: RecyclerView, view: View?) {
            it_.smoothScrollToPosition(0)
        }
    }
}
