/*
 * Shows filter entries (name, number, id) in a RecyclerView, with an optional trailing footer row
 * whose tap goes to FragmentFilters. A copy of the starting entries is kept so that filter can
 * narrow the shown list by a search text and restore it again. Entry rows bind text, a letter
 * bitmap, a loaded contact image and a flip avatar synced to the inherited selection state. Avatar
 * taps, row taps and long presses reach the fragment with the position and id. The base holder
 * type is empty, so footer and entry rows can share one adapter type parameter.
 */
package ru.zenvotia.callrecorder.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.fragments.FragmentFilters;
import ru.zenvotia.callrecorder.models.Filters;
import ru.zenvotia.callrecorder.ui.FlipView;
import ru.zenvotia.callrecorder.ui.ImageLoader;
import ru.zenvotia.callrecorder.ui.RoundedImageView;
import ru.zenvotia.callrecorder.utils.Utility;

public class ListAdaptFilters extends SelectableAdapter<ListAdaptFilters.FiltersViewHolder> {

    /**
     * View type ids returned by getItemViewType and checked in onCreateViewHolder.
     */
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;
    private List<Filters> filterslist;
    private Fragment mFragment;
    private ImageLoader imageLoader;
    private Context mContext;
    /**
     * Copy of the entries given to the constructor. filter reads from it, and swapFilters and
     * clear leave it unchanged.
     */
    private ArrayList<Filters> arraylist;
    /**
     * When set, getItemCount reports one extra row after the entries for the footer.
     */
    private boolean hasFooter = false;

    public ListAdaptFilters(Context context, List<Filters> filterslist, Fragment mFragment) {
        this.mContext = context;
        this.filterslist = filterslist;
        this.imageLoader = new ImageLoader(mContext);
        this.mFragment = mFragment;

        this.arraylist = new ArrayList<>();
        this.arraylist.addAll(filterslist);

    }

    /**
     * The footer sits one past the last entry. For example, with 3 entries the footer is at
     * position 3.
     */
    private boolean isPositionFooter (int position) {
        return position == filterslist.size();
    }

    private boolean isPositionHeader (int position) {
        return position == 0;
    }


    /**
     * This only sets the flag and does not refresh the list, so the new row appears at the next
     * notify or layout.
     */
    public void addFooter() {
        hasFooter = true;
    }

    /**
     * Empties the shown list in place, which is the caller's list object. The search copy in
     * arraylist is left intact.
     */
    public List<Filters> clear() {
        filterslist.clear();
        if (filterslist != null) {
            this.notifyDataSetChanged();
        }
        return filterslist;
    }


    // Keeps only the entries whose name or number contains the text
    public void filter(String charText) {
        // The query and each entry are lowercased with the same locale, so matching ignores case.
        // An empty query restores every entry. A missing name or number does not match.
        charText = charText.toLowerCase(Locale.getDefault());
        // The shown list is rebuilt inside the same object, so callers holding getList see the
        // result.
        filterslist.clear();
        if (charText.length() == 0) {
            filterslist.addAll(arraylist);
        }
        else
        {
            for (Filters wp : arraylist)
            {
                if ((wp.getName() != null && wp.getName().toLowerCase(Locale.getDefault()).contains(charText)) || (wp.getNumber() != null && wp.getNumber().toLowerCase(Locale.getDefault()).contains(charText))) {
                    filterslist.add(wp);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // For example, 4 entries with a footer give 5 rows, and 4 without one give 4.
        if (null == filterslist)
            return 0;
        else if (hasFooter)
            return (filterslist.size() + 1);
        else
            return filterslist.size();
    }

    @Override
    public void onBindViewHolder(FiltersViewHolder holder, int position) {

        // The footer row binds only a tap handler. It has no entry data, so nothing is read from
        // filterslist for it.
        if (holder instanceof FooterViewHolder) {
            ((FooterViewHolder) holder).footerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mFragment != null && mFragment instanceof FragmentFilters) {
                        ((FragmentFilters) mFragment).onFooterItemClickCustom();
                    }
                }
            });
        }
        if (holder instanceof ItemViewHolder) {
            final ItemViewHolder itemHolder = (ItemViewHolder) holder;

            // Entries are indexed by the holder's adapter position, which the handlers below also
            // capture.
            final int adapterPosition = itemHolder.getAdapterPosition();

            Filters filters = filterslist.get(adapterPosition);
            String contactName = filters.getName();
            String contactNumber = filters.getNumber();
            final long contactId = filters.getId();

            // Null fields fall back to the localized "unknown" text, so the comparisons below
            // never see null.
            if (contactNumber == null) {
                contactNumber = mContext.getResources().getString(R.string.unknown);
            }

            if (contactName == null) {
                contactName = mContext.getResources().getString(R.string.unknown);
            }
            itemHolder.nameText.setText(contactName);
            itemHolder.numberText.setText(contactNumber);


            // When name and number match, only the name is shown. For example, an entry with both
            // missing shows "unknown" once.
            if (contactName.equalsIgnoreCase(contactNumber)){
                itemHolder.numberText.setVisibility(View.GONE);
            } else {
                itemHolder.numberText.setVisibility(View.VISIBLE);
            }



            // If no letter bitmap is produced, the image view keeps whatever it already holds.
            if (Utility.getLetterBitmap(mContext, contactName,contactName)!= null) {
                itemHolder.frontImage.setImageBitmap(Utility.getLetterBitmap(mContext, contactName,contactName));
            }

            // The loader is called for every entry, including those whose number fell back to
            // "unknown".
            imageLoader.DisplayImage(contactNumber, itemHolder.frontImage, "contact");



            // A recycled holder must be reset to the current selection. flipSilently is used here,
            // while flip is used in the tap handler.
            if (isSelected(adapterPosition)) {
                itemHolder.contactIcon.flipSilently(true);
            } else {
                itemHolder.contactIcon.flipSilently(false);
            }

            final String clickNumber = contactNumber;

            // The fragment is told first, so it can toggle the selection. The flip then follows
            // the state read afterwards.
            itemHolder.contactIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mFragment != null && mFragment instanceof FragmentFilters) {
                        ((FragmentFilters) mFragment).onListItemClickCustom(adapterPosition, contactId, clickNumber, true);
                        if (isSelected(adapterPosition)) {
                            itemHolder.contactIcon.flip(true);
                        } else {
                            itemHolder.contactIcon.flip(false);
                        }
                    }
                }
            });

            itemHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mFragment != null && mFragment instanceof FragmentFilters) {
                        ((FragmentFilters) mFragment).onListItemClickCustom(adapterPosition, contactId, clickNumber,false);
                    }
                }
            });

            itemHolder.rootLayout.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    if (mFragment != null && mFragment instanceof FragmentFilters) {
                        ((FragmentFilters) mFragment).onLongListItemClickCustom(adapterPosition, contactId);
                    }
                    // Returning true consumes the long press so the row's click listener does not
                    // also fire.
                    return true;
                }
            });
        }
    }

    @Override
    public FiltersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        // A footer holder is made only when hasFooter is set as well. Otherwise the footer type
        // still gets an entry row.
        if (viewType == TYPE_FOOTER && hasFooter) {
            View customView = mInflater.inflate(R.layout.filter_footer, parent, false);
            return new FooterViewHolder(customView);
        }
        View view = mInflater.inflate(R.layout.filter_row, parent, false);

        return new ItemViewHolder(view);
    }


    @Override
    public int getItemViewType(int position) {
        // Every position is an entry except the one just after the last entry.
        int viewType = TYPE_ITEM;
        if (isPositionFooter(position)) {
            viewType = TYPE_FOOTER;
        }
        return viewType;
    }


    /**
     * Returns null when given the list already in use, without refreshing. Otherwise it returns
     * the previous list after redrawing. arraylist is not changed, so filter keeps searching the
     * constructor's entries.
     */
    public List<Filters> swapFilters(List<Filters> newList) {
        if (filterslist == newList) {
            return null; // Item is the same, nothing to do
        }

        List<Filters> oldList = filterslist;
        filterslist = newList;
        this.notifyDataSetChanged();
        return oldList;
    }


    /**
     * Counts entries only, without the footer. For example, 5 entries with a footer give 6 rows
     * here but 5 for selection.
     */
    public int getSelectionItemCount() {
        return (null != filterslist ? filterslist.size() : 0);
    }

    /**
     * The entries as shown, after any search.
     */
    public List<Filters> getList() {
        return filterslist;
    }


    /**
     * Has no fields of its own. FooterViewHolder and ItemViewHolder extend it, and
     * onBindViewHolder tells them apart with instanceof.
     */
    static class FiltersViewHolder extends RecyclerView.ViewHolder {


        FiltersViewHolder(View itemView) {
            super(itemView);

        }

    }

    private class FooterViewHolder extends FiltersViewHolder {
        RelativeLayout footerLayout;

        FooterViewHolder(View itemView) {
            super(itemView);
            footerLayout = (RelativeLayout) itemView.findViewById(R.id.rl_footer);
        }



    }

    /**
     * Looks up an entry row's child views once, when the holder is created.
     */
    private class ItemViewHolder extends FiltersViewHolder {
        protected TextView nameText;
        protected TextView numberText;
        RelativeLayout rootLayout;
        RoundedImageView frontImage;
        FlipView contactIcon;


        ItemViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.name);
            numberText = (TextView) itemView.findViewById(R.id.number);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.rl_main_root);
            contactIcon = (FlipView) itemView.findViewById(R.id.contact_icon);
            frontImage = (RoundedImageView) itemView.findViewById(R.id.imageview_front);
        }

    }

}
