/*
 * Swipe handling for visitor rows: a left or right swipe opens a delete confirmation, while the
 * zero drag flags and onMove returning false turn off drag moves. Confirming hands the
 * VisitorView's id to onDelete. Cancel or back cancels the dialog, and its listener redraws the
 * row through the adapter so it returns from its swiped position.
 */
package app.ui.lists;

import android.content.DialogInterface;

import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import ru.solnorix.vdv.R;
import ru.solnorix.vdv.ui.custom_views.VisitorView;

public final class VisitorSwipeCallback extends ItemTouchHelper.SimpleCallback {
	public final VisitorAdapter adapter;
	public final Function1<Integer, Unit> onDelete;

	public VisitorSwipeCallback(final VisitorAdapter adapter,
								final Function1<? super Integer, Unit> onDelete) {
		super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);

		this.adapter = adapter;
		// The cast only narrows the wildcard type for invoke; erasure makes it a no-op at runtime.
		this.onDelete = (Function1<Integer, Unit>)onDelete;
	}

	@Override
	public final boolean onMove(final RecyclerView recyclerView,
								final RecyclerView.ViewHolder viewHolder,
								final RecyclerView.ViewHolder target) {
		return false;
	}

	@Override
	public final void onSwiped(final RecyclerView.ViewHolder viewHolder,
							   final int i) {
		// The holder must be a VisitorAdapter.VisitorHolder; another type throws
		// ClassCastException.
		final VisitorView view = ((VisitorAdapter.VisitorHolder) viewHolder).getItemView();
		final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
		builder.setTitle(R.string.dialog_visitor_delete_title);
		builder.setMessage(R.string.dialog_visitor_delete_message);
		builder.setPositiveButton(view.getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialogInterface, int i) {
				VisitorSwipeCallback.confirmDelete(VisitorSwipeCallback.this, view, dialogInterface, i);
			}
		});
		// Routing Cancel through cancel() fires the OnCancelListener, which restores the row. The
		// OK button dismisses without canceling, so the row is not redrawn.
		builder.setNegativeButton(view.getContext().getString(R.string.cancel), VisitorSwipeCallback::cancelDialog);
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public final void onCancel(DialogInterface dialogInterface) {
				VisitorSwipeCallback.restoreItem(VisitorSwipeCallback.this, viewHolder, dialogInterface);
			}
		};
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	// Redraws the swiped item so it slides back into place
	public static final void restoreItem(final VisitorSwipeCallback callback,
									final RecyclerView.ViewHolder viewHolder,
									final DialogInterface dialogInterface) {
		final RecyclerView.Adapter adapter = callback.adapter;
		// getAdapterPosition() gives the row's current position, which is the one
		// notifyItemChanged needs in order to redraw it.
		adapter.notifyItemChanged(((VisitorAdapter.VisitorHolder)viewHolder).getAdapterPosition());
	}

	public static final void cancelDialog(final DialogInterface dialogInterface, final int i) {
		dialogInterface.cancel();
	}

	public static final void confirmDelete(final VisitorSwipeCallback callback,
									  final VisitorView view,
									  final DialogInterface dialogInterface,
									  final int i) {
		// Passes getId() of the swiped VisitorView, boxed to an Integer; dialogInterface and i are
		// not used.
		callback.onDelete.invoke(view.getId());
	}
}
