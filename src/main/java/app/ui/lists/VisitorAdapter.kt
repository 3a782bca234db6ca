/*
 * Lists visitors. Each row is a VisitorView inflated from a layout and filled with id, address,
 * name, type and date from the Visitor at that position. Rows support only a context menu, which
 * is forwarded to the ContextMenuClickListener with the row position. A null items list yields no
 * rows.
 */
package app.ui.lists

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.database.helper.tasks.Visitor
import app.ui.callbacks.ContextMenuClickListener
import ru.solnorix.vdv.R
import ru.solnorix.vdv.ui.custom_views.VisitorView

class VisitorAdapter(
    private val eventListener: ContextMenuClickListener
) :
    RecyclerView.Adapter<VisitorAdapter.VisitorHolder>() {

    var items: List<Visitor>? = null

    /**
     * Returns -1 when items is null. RecyclerView uses this only when stable ids are enabled.
     */
    override fun getItemId(position: Int): Long {
        return items?.get(position)?.id?.toLong() ?: -1
    }

    override fun onBindViewHolder(holder: VisitorHolder, position: Int) {
        val visitor = items?.get(position)
        holder.itemView.setId(visitor?.id ?: 0)
        holder.itemView.setAddress(visitor?.address)
        holder.itemView.setName(visitor?.name)
        holder.itemView.setType(visitor?.type ?: 0)
        holder.itemView.setDate(visitor?.date)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VisitorHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.custom_view_visitor_row, parent, false) as VisitorView
        return VisitorHolder(view)
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    inner class VisitorHolder(val itemView: VisitorView) :
        RecyclerView.ViewHolder(itemView) {
        init {
            // adapterPosition is read when the menu is created, so it reflects the current
            // position and can be NO_POSITION for a row being removed.
            itemView.setOnCreateContextMenuListener { contextMenu, view, menuInfo ->
                eventListener.onCreateContextMenu(contextMenu, view, menuInfo, adapterPosition)
            }
        }
    }

}
