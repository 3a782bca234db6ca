/*
 * DiffUtil callback for two Visitor lists. A null list counts as empty, items match when their ids
 * are equal, and matched items count as unchanged when address, date, type and name are all equal.
 */
package app.ui.lists;

import app.database.helper.tasks.Visitor;

import androidx.recyclerview.widget.DiffUtil;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class VisitorDiffCallback extends DiffUtil.Callback {
	public final List<Visitor> oldList;
	public final List<Visitor> newList;

	public VisitorDiffCallback(List<Visitor> oldList, List<Visitor> newList) {
		this.oldList = oldList;
		this.newList = newList;
	}

	// size of the old list
	@Override
	public int getOldListSize() {
		return oldList == null ? 0 : oldList.size();
	}

	// size of the new list
	@Override
	public int getNewListSize() {
		return newList == null ? 0 : newList.size();
	}

	// compares the item fields
	@Override
	public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
		Visitor oldItem;
		if (oldList == null) {
			oldItem = null;
		} else {
			oldItem = oldList.get(oldItemPosition);
		}
		Visitor newItem;
		if (newList == null) {
			newItem = null;
		} else {
			newItem = newList.get(newItemPosition);
		}
		// A null item on either side compares as null for each field, so two null items count as
		// unchanged.
		return (Intrinsics.areEqual(oldItem == null ? null : oldItem.address, newItem == null ? null : newItem.address) &&
				Intrinsics.areEqual(oldItem == null ? null : oldItem.date, newItem == null ? null : newItem.date) &&
				Intrinsics.areEqual(oldItem == null ? null : oldItem.type, newItem == null ? null : newItem.type) &&
				Intrinsics.areEqual(oldItem == null ? null : oldItem.name, newItem == null ? null : newItem.name));
	}

	// compares the item ids
	@Override
	public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
		Integer id1;
		if (oldList != null && oldList.get(oldItemPosition) != null) {
			id1 = oldList.get(oldItemPosition).id;
		} else {
			id1 = null;
		}
		Integer id2;
		if (newList != null && newList.get(newItemPosition) != null) {
			id2 = newList.get(newItemPosition).id;
		} else {
			id2 = null;
		}
		// Null items on both sides give two null ids, which count as the same item.
		return Intrinsics.areEqual(id1, id2);
	}
}
