/*
 * DiffUtil callback that pairs old and new Message2 items by id, then compares five displayed
 * fields; a null list counts as empty. It also counts in changeCount how often an id comparison
 * fails.
 */
package app.ui.lists;

import app.database.helper.tasks.Message2;

import androidx.recyclerview.widget.DiffUtil;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class MessageDiffCallback extends DiffUtil.Callback {
    public final List<Message2> oldList;
	public final List<Message2> newList;

	/**
	 * Raised by one on each id mismatch in areItemsTheSame and never reset. DiffUtil may compare
	 * the same pair more than once, so it counts failed comparisons rather than distinct changed
	 * items.
	 */
	public int changeCount;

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
		Message2 oldItem;
		if (oldList == null) {
			oldItem = null;
		} else {
			oldItem = oldList.get(oldItemPosition);
		}
		Message2 newItem;
		if (newList == null) {
			newItem = null;
		} else {
			newItem = newList.get(newItemPosition);
		}
		// Intrinsics.areEqual is a null-safe equals, so two null items match on every field. id is
		// not checked here because DiffUtil asks about contents only for pairs already reported as
		// the same item.
		return (Intrinsics.areEqual(oldItem == null ? null : oldItem.address, newItem == null ? null : newItem.address) &&
				Intrinsics.areEqual(oldItem == null ? null : oldItem.date, newItem == null ? null : newItem.date) &&
				Intrinsics.areEqual(oldItem == null ? null : oldItem.bookmarked, newItem == null ? null : newItem.bookmarked) &&
				Intrinsics.areEqual(oldItem == null ? null : oldItem.text, newItem == null ? null : newItem.text) &&
				Intrinsics.areEqual(oldItem == null ? null : oldItem.type, newItem == null ? null : newItem.type));
	}

	// compares the item ids and counts the mismatches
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

		final boolean result = Intrinsics.areEqual(id1, id2);
		if (!result) {
			changeCount += 1;
		}
		return result;
	}

	public MessageDiffCallback(List<Message2> oldList, List<Message2> newList) {
		this.oldList = oldList;
		this.newList = newList;
	}
}
