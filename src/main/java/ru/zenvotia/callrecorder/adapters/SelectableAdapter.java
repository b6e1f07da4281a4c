package ru.zenvotia.callrecorder.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the list adapters whose rows can be selected. Selection is kept by adapter position.
 */
public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private SparseBooleanArray selectedItems = new SparseBooleanArray();

    public boolean isSelected(int position) {
        return selectedItems.get(position, false);
    }

    /**
     * Selects an unselected row or unselects a selected one, and redraws that row.
     */
    public void toggleSelection(int position) {
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    /**
     * Unselects every row, redrawing the rows that were selected.
     */
    public void clearSelection() {
        List<Integer> selection = getSelectedItems();
        selectedItems.clear();
        for (Integer position : selection) {
            notifyItemChanged(position);
        }
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * The selected positions in ascending order, in a new list that the caller may change and
     * keep; later selection changes do not touch it.
     */
    public List<Integer> getSelectedItems() {
        List<Integer> items = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }
}
