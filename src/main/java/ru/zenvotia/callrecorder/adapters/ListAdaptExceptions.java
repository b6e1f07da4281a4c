/*
 * Binds a list of exception entries, each with a name, number and id, into RecyclerView rows
 * showing a name, a number and a flippable contact avatar. Selection state comes from the
 * inherited isSelected. Each bind syncs the avatar's flip side to that state, and avatar taps, row
 * taps and long presses are routed to the hosting ExceptionActivity by position and id.
 * swapFilters replaces the backing list and clear empties it in place.
 */
package ru.zenvotia.callrecorder.adapters;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import ru.zenvotia.callrecorder.ExceptionActivity;
import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.models.Exceptions;
import ru.zenvotia.callrecorder.ui.FlipView;
import ru.zenvotia.callrecorder.ui.ImageLoader;
import ru.zenvotia.callrecorder.ui.RoundedImageView;
import ru.zenvotia.callrecorder.utils.Utility;

public class ListAdaptExceptions extends SelectableAdapter<ListAdaptExceptions.FiltersViewHolder> {
    private List<Exceptions> filterslist;
    private AppCompatActivity mActivity;
    private ImageLoader imageLoader;
    private Context mContext;

    public ListAdaptExceptions(Context context, List<Exceptions> filterslist, AppCompatActivity mActivity) {
        this.mContext = context;
        this.filterslist = filterslist;
        // One ImageLoader per adapter is shared by all rows this adapter binds.
        this.imageLoader = new ImageLoader(mContext);
        this.mActivity = mActivity;

    }

    /**
     * Empties the list object passed to the constructor or to swapFilters, so its owner sees it
     * emptied too. It returns that same, now empty, list.
     */
    public List<Exceptions> clear() {
        filterslist.clear();
        if (filterslist != null) {
            this.notifyDataSetChanged();
        }
        return filterslist;
    }

    @Override
    public int getItemCount() {
        return (null != filterslist ? filterslist.size() : 0);
    }

    @Override
    public void onBindViewHolder(final FiltersViewHolder holder, final int position) {

        // Missing names and numbers both fall back to the localized "unknown" text so the later
        // string comparisons never see null.
        Exceptions filters = filterslist.get(position);
        String contactName = filters.getName();
        String contactNumber = filters.getNumber();
        final long contactId = filters.getId();

        if (contactNumber == null){
            contactNumber = mContext.getResources().getString(R.string.unknown);
        }

        if (contactName == null){
            contactName = mContext.getResources().getString(R.string.unknown);
        }
        holder.nameText.setText(contactName);
        holder.numberText.setText(contactNumber);


        // When name and number match, the number line is hidden to avoid showing the same text
        // twice. For example, an entry with neither set shows "unknown" once.
        if (contactName.equalsIgnoreCase(contactNumber)){
            holder.numberText.setVisibility(View.GONE);
        } else {
            holder.numberText.setVisibility(View.VISIBLE);
        }



        // The letter bitmap is built from the name. If Utility returns null the default contact
        // drawable is used instead.
        if (Utility.getLetterBitmap(mContext, contactName,contactName)!= null) {
            holder.frontImage.setImageBitmap(Utility.getLetterBitmap(mContext, contactName,contactName));
        } else {
            holder.frontImage.setImageResource(R.drawable.ic_contact_def);
        }

         // Only a real number is handed to the ImageLoader, and the load is keyed by that number.
         if (!contactNumber.equalsIgnoreCase(mContext.getResources().getString(R.string.unknown))) {
             imageLoader.DisplayImage(contactNumber, holder.frontImage, "contact");
         }



        // Rows are recycled, so every bind must set the avatar side explicitly. flipSilently is
        // used here, while flip is used in the tap handler.
        if (isSelected(position)) {
            holder.contactIcon.flipSilently(true);
        } else {
            holder.contactIcon.flipSilently(false);
        }

        // The number as shown, including the "unknown" fallback, is captured for the click
        // handlers.
        final String clickNumber = contactNumber;

        // The activity is notified first, so it can toggle the selection. isSelected is then read
        // afterwards to animate the avatar to the new state.
        holder.contactIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clicks do nothing unless the adapter was built with an ExceptionActivity.
                if (mActivity != null && mActivity instanceof ExceptionActivity) {
                    ((ExceptionActivity) mActivity).onListItemClickCustom(position, contactId, clickNumber,true);
                    if (isSelected(position)) {
                        holder.contactIcon.flip(true);
                    } else {
                        holder.contactIcon.flip(false);
                    }
                }
            }
        });

        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mActivity != null && mActivity instanceof ExceptionActivity) {
                    ((ExceptionActivity) mActivity).onListItemClickCustom(position, contactId, clickNumber,false);
                }
            }
        });

        holder.rootLayout.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (mActivity != null && mActivity instanceof ExceptionActivity) {
                    ((ExceptionActivity) mActivity).onLongListItemClickCustom(position, contactId);
                }
                // Returning true consumes the long press even when no ExceptionActivity is
                // attached, so the click listener does not also fire.
                return true;
            }
        });
    }

    @Override
    public FiltersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.filter_row, parent, false);

        return new FiltersViewHolder(view);
    }

    /**
     * Returns null when given the list already in use, without refreshing. Otherwise it returns
     * the previous list after redrawing with the new one.
     */
    public List<Exceptions> swapFilters(List<Exceptions> newList) {
        if (filterslist == newList) {
            return null; // Item is the same, nothing to do
        }

        List<Exceptions> oldList = filterslist;
        filterslist = newList;
        this.notifyDataSetChanged();
        return oldList;
    }

    /**
     * Looks up the row's child views once, when the holder is created.
     */
    static class FiltersViewHolder extends RecyclerView.ViewHolder {
        protected TextView nameText;
        protected TextView numberText;
        RelativeLayout rootLayout;
        RoundedImageView frontImage;
        FlipView contactIcon;

        FiltersViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.name);
            numberText = (TextView) itemView.findViewById(R.id.number);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.rl_main_root);
            frontImage = (RoundedImageView) itemView.findViewById(R.id.imageview_front);
            contactIcon = (FlipView) itemView.findViewById(R.id.contact_icon);
        }

    }

}
