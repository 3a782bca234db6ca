package ru.solnorix.vdv.ui.main.recycler;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.logger.Logger;

/**
 * `CustomLayoutManager` is a vertical [LinearLayoutManager] that overrides the [onLayoutChildren] method to handle
 * `IndexOutOfBoundsException` errors. In case of this exception, the error is logged instead of being rethrown;
 * otherwise, the superclass's [onLayoutChildren] method handles the layout process normally.
 */
public final class CustomLayoutManager extends LinearLayoutManager {
    public CustomLayoutManager(Context context) {
        // Orientation is fixed to vertical, and reverseLayout false keeps the first item at the
        // top.
        super(context, VERTICAL, false);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // An IndexOutOfBoundsException from the superclass layout pass is logged at HIGH
        // importance and swallowed, so that pass simply ends; any other exception still
        // propagates.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Logger.instance.log("CustomLayoutManager", "IndexOutOfBoundException caught",
                    Logger.Importance.HIGH, false);
        }
    }
}
