package app.ui.callbacks;

import android.view.ContextMenu;
import android.view.View;

/**
 * Row events of the lists: the adapters pass on a row's context menu request with the holder's
 * adapter position, and its clicks.
 */
public abstract class ContextMenuClickListener {

    public abstract void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo,
                                             int position);

    public abstract void onClick(View v);
}
