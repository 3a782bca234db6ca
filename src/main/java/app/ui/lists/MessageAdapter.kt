/*
 * Lists stored messages. onCreateViewHolder inflates one MessageView per row, and onBindViewHolder
 * decodes the message text and fills in the date, the formatted address and the bookmark state.
 * The holder sends context-menu requests and bookmark toggles out through the two constructor
 * callbacks. A null items list is treated as empty.
 */
package app.ui.lists

import android.util.Base64
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.database.helper.tasks.Message2
import app.ui.callbacks.ContextMenuClickListener
import ru.solnorix.vdv.R
import ru.solnorix.vdv.ui.custom_views.MessageView
import java.nio.charset.Charset

class MessageAdapter (
    private val eventListener: ContextMenuClickListener,
    private val onBookmarkChanged: (id: Int, bookmarked: Boolean) -> Unit,
) : RecyclerView.Adapter<MessageAdapter.MessageHolder>() {

    /**
     * This is null until set, and getItemCount then returns 0, so no row is bound.
     */
    var items: List<Message2>? = null

    override fun getItemId(position: Int): Long {
        return items?.get(position)?.id?.toLong() ?: -1
    }

    override fun onBindViewHolder(holder: MessageHolder, position: Int) {
        val message = items?.get(position)
        // The view id carries the message id. The bookmark callback in MessageHolder reads it
        // back, so it reports the message id rather than the position. A missing message gives 0.
        holder.itemView.setId(message?.id ?: 0)
        // Message text is stored as unpadded Base64 of windows-1251 bytes
        holder.itemView.setMessage(
            Base64.decode(message?.text, Base64.NO_PADDING).toString(Charset.forName("windows-1251"))
        )
        holder.itemView.setDate(message?.date)
        // The address is inserted into the tvServerAddress format string, so the row shows
        // formatted text, not the bare address.
        holder.itemView.setAddress(
            holder.itemView.context.getString(R.string.tvServerAddress, message?.address)
        )
        holder.itemView.setBookmarked(message?.bookmarked ?: false)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.custom_view_message_row, parent, false) as MessageView
        return MessageHolder(view)
    }

    override fun getItemCount() = items?.size ?: 0

    inner class MessageHolder(val itemView: MessageView) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnCreateContextMenuListener { menu, view, menuInfo ->
                eventListener.onCreateContextMenu(menu, view, menuInfo, adapterPosition)
            }
            itemView.setBookmarkedListener { _, isChecked ->
                onBookmarkChanged(itemView.getId(), isChecked)
            }
        }
    }

}
