package ru.zenvotia.callrecorder.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.models.Contact;

/**
 * Keeps the checked state of each row in a SparseBooleanArray keyed by its position in the full
 * list, plus a snapshot of the full list so filter() can rebuild the shown list in place.
 */
public class ListViewAdapter extends ArrayAdapter<Contact> {
    private ArrayList<Contact> arraylist;
    private Context context;
    private LayoutInflater inflater;
    private List<Contact> list;
    private SparseBooleanArray mIsChecked;

    public ListViewAdapter(Context context, int resource, List<Contact> list) {
        super(context, resource, list);
        // Every starting position is seeded with false, so the checked keys run 0..n-1.
        this.mIsChecked = new SparseBooleanArray();
        this.context = context;
        // The same list object is handed to super. filter() and remove() change it in place, so
        // the counts the ArrayAdapter reports follow.
        this.list = list;
        this.inflater = LayoutInflater.from(context);
        for (int i = 0; i < this.list.size(); i++) {
            this.mIsChecked.put(i, false);
        }
        // Unfiltered copy used by filter()
        this.arraylist = new ArrayList<>();
        this.arraylist.addAll(this.list);
    }

    public void allChecked() {
        for (int i = 0; i < this.list.size(); i++) {
            this.mIsChecked.put(i, true);
        }
        notifyDataSetChanged();
    }

    /**
     * Matches the query as a substring of the name or the number, ignoring case in the default
     * locale. An empty query restores the full list. A null query throws.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        // Clearing first means no match leaves an empty list.
        this.list.clear();
        if (charText.length() == 0) {
            this.list.addAll(this.arraylist);
        } else {
            Iterator<Contact> it = this.arraylist.iterator();
            while (it.hasNext()) {
                Contact contact = it.next();
                if (contact.getName().toLowerCase(Locale.getDefault()).contains(charText) || contact.getNumber().toLowerCase(Locale.getDefault()).contains(charText)) {
                    this.list.add(contact);
                }
            }
        }
        notifyDataSetChanged();
    }

    public List<Integer> getCheckedItemPositions() {
        List<Integer> checkedItems = new ArrayList<>();
        // The loop index is used as the key. This holds only while keys stay contiguous from 0.
        for (int i = 0; i < this.mIsChecked.size(); i++) {
            if (this.mIsChecked.get(i)) {
                checkedItems.add(i);
            }
        }
        return checkedItems;
    }

    public List<String> getCheckedItemsNames() {
        List<String> checkedItems = new ArrayList<>();
        for (int i = 0; i < this.mIsChecked.size(); i++) {
            if (this.mIsChecked.get(i)) {
                // The checked keys index the full list, as in getView, so a filter or a removal
                // does not move them.
                checkedItems.add(this.arraylist.get(i).getName());
            }
        }
        return checkedItems;
    }

    public List<String> getCheckedItemsNumbers() {
        List<String> checkedItems = new ArrayList<>();
        for (int i = 0; i < this.mIsChecked.size(); i++) {
            if (this.mIsChecked.get(i)) {
                checkedItems.add(this.arraylist.get(i).getNumber());
            }
        }
        return checkedItems;
    }

    public List<Contact> getList() {
        return this.list;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        View view;
        if (convertView == null) {
            holder = new ViewHolder();
            view = this.inflater.inflate(R.layout.simple_list_item_2, null);
            holder.titleView = (TextView) view.findViewById(R.id.text1);
            holder.subtitleView = (TextView) view.findViewById(R.id.text2);
            holder.checkBox = (CheckBox) view.findViewById(R.id.chk1);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }
        String name = this.list.get(position).getName().trim();
        String number = this.list.get(position).getNumber().trim();
        holder.titleView.setText(name);
        // When the name is just the number, the subtitle is hidden so the value is not shown
        // twice.
        if (name.equals(number)) {
            holder.subtitleView.setVisibility(View.GONE);
        } else {
            holder.subtitleView.setText(number);
            holder.subtitleView.setVisibility(View.VISIBLE);
        }
        // While filtered, checked states are keyed by the position in the full list
        int checkedIndex = fullListPosition(position);
        Boolean checked = this.mIsChecked.get(checkedIndex);
        if (checked != null) {
            holder.checkBox.setChecked(checked);
        }
        return view;
    }

    @Override
    public void remove(Contact contact) {
        // Only the shown list loses the contact. The snapshot keeps it, so a later filter() brings
        // it back, unchecked.
        this.mIsChecked.put(this.arraylist.indexOf(contact), false);
        this.list.remove(contact);
        notifyDataSetChanged();
    }

    public void removeSelection() {
        // Reseeds false for every position of the full list, which the keys index.
        this.mIsChecked = new SparseBooleanArray();
        for (int i = 0; i < this.arraylist.size(); i++) {
            this.mIsChecked.put(i, false);
        }
        notifyDataSetChanged();
    }

    /** The position in the full list, which the checked keys index, of a row shown at position. */
    private int fullListPosition(int position) {
        return !this.arraylist.equals(this.list) ? this.arraylist.indexOf(this.list.get(position)) : position;
    }

    public void toggleChecked(int position) {
        // A position with no key reads as false, so toggling it sets it to true. While filtered,
        // the key is the position in the full list, as in getView.
        position = fullListPosition(position);
        if (this.mIsChecked.get(position)) {
            this.mIsChecked.put(position, false);
        } else {
            this.mIsChecked.put(position, true);
        }
        notifyDataSetChanged();
    }

    private class ViewHolder {
        CheckBox checkBox;
        TextView subtitleView;
        TextView titleView;

        private ViewHolder() {
        }
    }
}
