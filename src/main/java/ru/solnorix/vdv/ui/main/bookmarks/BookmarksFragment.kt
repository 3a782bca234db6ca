/*
 * Lists messages from the view model's records in a RecyclerView, with a scroll-to-top button that
 * fades in when scrolling stops past the first item and fades out while the list moves. Messages
 * are deleted by swiping or through a long-press context menu. The menu's first entry asks for
 * confirmation before deleting, and its second entry clears the bookmark. Each emission of records
 * goes to BookmarksListObserver, which diffs the adapter's old items against the new list, swaps
 * them in, dispatches the changes and hides the loading panel.
 */
package ru.solnorix.vdv.ui.main.bookmarks

import android.app.AlertDialog
import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.callbacks.ContextMenuClickListener
import app.ui.layout.SpacingItemDecoration
import app.database.helper.tasks.Message2
import app.ui.lists.MessageAdapter
import app.ui.lists.MessageDiffCallback
import app.ui.lists.MessageSwipeCallback
import app.ui.main.viewmodel.RecordsViewModel
import ru.solnorix.vdv.R
import ru.solnorix.vdv.ui.main.recycler.CustomLayoutManager

class BookmarksFragment : Fragment() {

    /**
     * viewModels() scopes the view model to this fragment, so it outlives view recreation but is
     * not shared with other fragments.
     */
    private val viewModel: RecordsViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root: View = inflater.inflate(R.layout.fragment_bookmarks, container, false)
        val rvBookmarks = root.findViewById<RecyclerView>(R.id.rvBookmarks)

        // The scroll listener below casts the layout manager to LinearLayoutManager, so
        // CustomLayoutManager must stay a subclass of it or the cast throws.
        rvBookmarks.layoutManager = CustomLayoutManager(requireContext())
        val spacingInPixels = resources.getDimensionPixelSize(R.dimen.messagesSpacer)
        rvBookmarks.addItemDecoration(SpacingItemDecoration(spacingInPixels))

        val scrollTo = root.findViewById<Button>(R.id.btUp)
        scrollTo.setOnClickListener {
            rvBookmarks.scrollToPosition(0)
        }

        rvBookmarks.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
                        val firstVisibleItemPosition =
                            linearLayoutManager.findFirstVisibleItemPosition()
                        // Position 0 means the top is already showing, so the button stays hidden.
                        // An empty list reports a negative position and also keeps it hidden.
                        if (firstVisibleItemPosition > 0) {
                            val fadeIn =
                                AnimationUtils.loadAnimation(context, R.anim.fade_in)
                            scrollTo.visibility = View.VISIBLE
                            scrollTo.startAnimation(fadeIn)
                        }
                    }
                    // The visibility check keeps repeated drag and settle states from replaying
                    // the fade-out on a button that is already gone.
                    RecyclerView.SCROLL_STATE_DRAGGING, RecyclerView.SCROLL_STATE_SETTLING -> // Hide button
                        if (scrollTo.visibility == View.VISIBLE) {
                            val fadeOut =
                                AnimationUtils.loadAnimation(context, R.anim.fade_out)
                            scrollTo.startAnimation(fadeOut)
                            scrollTo.visibility = View.GONE
                        }
                }
            }
        })

        val contextMenuClickListener = object : ContextMenuClickListener() {

            override fun onClick(v: View) {
                return
            }

            override fun onCreateContextMenu(
                menu: ContextMenu?,
                v: View,
                menuInfo: ContextMenu.ContextMenuInfo?,
                position: Int
            ) {

                // The clicked view's id becomes the menu item id, which onContextItemSelected
                // passes to the view model as the message id. The order value, 0 here and 1 below,
                // selects the action.
                menu?.add(3, v.id, 0, getString(R.string.delete_from_database))
                menu?.add(3, v.id, 1, getString(R.string.delete_from_bookmarks))

            }
        }

        val messageAdapter = MessageAdapter(
            contextMenuClickListener,
            viewModel::onMessageBookmarkChanged
        )

        // A swipe deletes through the same view model call as the menu, but without the
        // confirmation dialog.
        val messageSwipeCallback = MessageSwipeCallback(messageAdapter, viewModel::onMessageDelete)
        ItemTouchHelper(messageSwipeCallback).attachToRecyclerView(rvBookmarks)

        rvBookmarks.adapter = messageAdapter

        // Observing with viewLifecycleOwner detaches the observer when the view is destroyed, so a
        // destroyed view's adapter gets no more updates.
        viewModel.records.observe(
            viewLifecycleOwner,
            BookmarksListObserver(messageAdapter, this)
        )

        return root

    }

    override fun onContextItemSelected(item: MenuItem): Boolean {

        // Order 0: delete from database (after confirmation), order 1: remove from bookmarks
        if (item.order == 0) {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(getString(R.string.dialog_message_delete_title))
                .setMessage(getString(R.string.dialog_message_delete_message))
                .setPositiveButton(
                    getString(R.string.ok)
                ) { _, _ -> viewModel.onMessageDelete(item.itemId) }
                .setNegativeButton(
                    getString(R.string.cancel)
                ) { dialog, _ -> dialog.cancel() }
            builder.create().show()
        }

        // This branch changes only the bookmark flag, so the message itself stays in the database.
        if (item.order == 1) {
            viewModel.onMessageBookmarkChanged(item.itemId, false)
        }
        return false

    }

    class BookmarksListObserver<T>(
        private val adapter: MessageAdapter,
        private val fragment: BookmarksFragment
    ) : Observer<T> {

        override fun onChanged(list: T) {

            // This cast is unchecked: the code assumes records emits a List of Message2, and
            // nothing here checks the element types.
            @Suppress("UNCHECKED_CAST")
            val newList = list as List<Message2>

            // The diff must be computed against the adapter's current items before they are
            // replaced. Otherwise old and new would be the same list and no changes would be
            // dispatched.
            val diffCallback = MessageDiffCallback(adapter.items, newList)
            val diffResult = DiffUtil.calculateDiff(diffCallback)

            adapter.items = newList
            // Items are assigned before dispatching, so the rebinds triggered by the dispatch read
            // the new data.
            diffResult.dispatchUpdatesTo(adapter)

            // The fragment's view can be null when an update arrives without a view, so the panel
            // lookup is null-guarded. The panel is hidden on every update, not only the first.
            val loadingPanel = fragment.view?.findViewById<View>(R.id.loadingPanel)
            if (loadingPanel != null) {
                (loadingPanel).visibility = View.GONE
            }
        }
    }
}
