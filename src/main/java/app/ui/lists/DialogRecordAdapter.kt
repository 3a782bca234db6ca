/*
 * Shows dialog recordings in a RecyclerView. Each row is a DialogRecordView inflated from a layout
 * and filled from the DialogDataModel at the same position in items. Taps and context-menu
 * requests on a row go to the shared ContextMenuClickListener. Callers fill items and must notify
 * the adapter themselves, since nothing here does.
 */
package app.ui.lists

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ui.callbacks.ContextMenuClickListener
import app.ui.main.dialogs.DialogDataModel
import ru.solnorix.vdv.R
import ru.solnorix.vdv.ui.custom_views.DialogRecordView

class DialogRecordAdapter(private val eventListener: ContextMenuClickListener) :
    RecyclerView.Adapter<DialogRecordAdapter.DialogRecordHolder>() {

    @JvmField
    var items = ArrayList<DialogDataModel>()

    /**
     * RecyclerView uses this only when stable ids are enabled. The same randomId also becomes the
     * row's view id in onBindViewHolder.
     */
    override fun getItemId(position: Int): Long {
        return items[position].randomId.toLong()
    }

    override fun onBindViewHolder(holder: DialogRecordHolder, position: Int) {
        val item = items[position]
        holder.itemView.setId(item.randomId)
        holder.itemView.setName(item.fileName)
        holder.itemView.setDuration(item.duration)
        holder.itemView.setDefaults(item.duration)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DialogRecordHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.custom_view_dialog_record_row, parent, false) as DialogRecordView
        return DialogRecordHolder(view)
    }

    override fun getItemCount() = items.size

    inner class DialogRecordHolder(val itemView: DialogRecordView) :
        RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnCreateContextMenuListener { contextMenu, view, menuInfo ->
                eventListener.onCreateContextMenu(contextMenu, view, menuInfo, adapterPosition)
            }
            itemView.setOnClickListener { eventListener.onClick(it) }
        }
    }

}
