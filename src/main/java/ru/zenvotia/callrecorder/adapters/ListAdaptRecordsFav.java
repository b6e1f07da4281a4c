/*
 * Binds favourite call records into favorites_row rows and reports clicks and long clicks to the
 * hosting FragmentFavorites, reading selection through SelectableAdapter's isSelected. recordslist
 * is what is shown; the constructor and swapRecords copy rows into arraylist, and filter()
 * rebuilds recordslist from that copy and recomputes the total size returned by getmTotalSize.
 * Each bind sets the note, name, number, time, duration, size, direction icon and avatar, then
 * attaches listeners that carry the bind position and the record id.
 */
package ru.zenvotia.callrecorder.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.fragments.FragmentFavorites;
import ru.zenvotia.callrecorder.models.Records;
import ru.zenvotia.callrecorder.ui.FlipView;
import ru.zenvotia.callrecorder.ui.ImageLoader;
import ru.zenvotia.callrecorder.ui.RoundedImageView;
import ru.zenvotia.callrecorder.utils.FileUtils;
import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

/**
 * Adapter for the favorites list. It has no day headers and keeps its context per instance.
 * recordslist is shown; arraylist is a copy of the rows last set by the constructor or
 * swapRecords, which filter() searches.
 */
public class ListAdaptRecordsFav extends SelectableAdapter<ListAdaptRecordsFav.RecordsViewHolder> {
    private List<Records> recordslist;
    private Context mContext;
    private ImageLoader imageLoader;
    private Fragment mFragment;
    private String mTotalSize;


    private ArrayList<Records> arraylist;

    public ListAdaptRecordsFav(Context context, List<Records> recordsList, Fragment mFragment) {
        this.mContext = context;
        this.recordslist = recordsList;
        this.imageLoader = new ImageLoader(this.mContext);
        this.mFragment = mFragment;
        // Copied so that filter(), which clears recordslist in place, can restore or re-search the
        // rows; the passed list must not be null because addAll reads it.
        this.arraylist = new ArrayList<Records>();
        this.arraylist.addAll(recordsList);

    }

    /**
     * Caches the views of favorites_row by their Fav-suffixed ids, except the avatar, which uses
     * the same imageview_front id as records_row.
     */
    static class RecordsViewHolder extends RecyclerView.ViewHolder {

        TextView contactName;
        TextView contactNumber;
        RoundedImageView contactImage;
        FlipView contactIcon;
        TextView dateTime;
        TextView duration;
        ImageView direction;
        LinearLayout noteLayout;
        TextView note;

        RelativeLayout row;
        CardView cardRoot;

        TextView fileSize;

        RecordsViewHolder(View itemView) {
            super(itemView);

            contactName = (TextView) itemView.findViewById(R.id.cnameFav);
            contactNumber = (TextView) itemView.findViewById(R.id.cnumberFav);
            contactIcon = (FlipView) itemView.findViewById(R.id.contact_iconFav);
            contactImage = (RoundedImageView) itemView.findViewById(R.id.imageview_front);
            dateTime = (TextView) itemView.findViewById(R.id.datetimeFav);
            duration = (TextView) itemView.findViewById(R.id.durationFav);
            direction = (ImageView) itemView.findViewById(R.id.directionFav);
            cardRoot = (CardView) itemView.findViewById(R.id.ly_rootFav);
            row = (RelativeLayout) itemView.findViewById(R.id.rl_rowFav);
            fileSize = (TextView) itemView.findViewById(R.id.fileSizeFav);
            noteLayout = (LinearLayout) itemView.findViewById(R.id.noteInRow_llFav);
            note = (TextView) itemView.findViewById(R.id.noteInRowFav);
        }
    }

    @Override
    public RecordsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.favorites_row, parent, false);
        return new RecordsViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecordsViewHolder holder, int position) {
        final Records record = recordslist.get(position);

        final String contactNumber = record.getContactNumber();
        final String contactName = record.getContactName();
        final String dateTime = record.getDatetime();
        final String duration = record.getDuration();
        final String direction = record.getDirection();
        final long id = record.getId();
        // Kept apart from contactIdPos below: the fragment calls receive this bind position, while
        // the flip check uses the adapter position.
        final int pos = position;

        String note = record.getNote();
        // Both branches reset visibility and text so a recycled row does not keep another record's
        // note; the span greys only the note label plus ": ", and the note is appended after it.
        if(!note.trim().equalsIgnoreCase("")){
            holder.noteLayout.setVisibility(View.VISIBLE);
            String noteBold = mContext.getResources().getString(R.string.note) + ": ";
            Spannable spanableString = new SpannableString(noteBold);
            spanableString.setSpan(
                    new ForegroundColorSpan(mContext.getResources().getColor(android.R.color.darker_gray)),
                    0,
                    noteBold.length(), 0);
            holder.note.setText(spanableString);
            holder.note.append(note);
        } else {
            holder.noteLayout.setVisibility(View.GONE);
            holder.note.setText("");
        }
        String contactNumberNew = contactNumber;
        // Only a real null is replaced here, and name and number fall back to the same unknown
        // string, so a row with neither value shows unknown once and hides its number line through
        // the equality check below.
        if (contactNumber == null) {
            contactNumberNew = this.mContext.getResources().getString(R.string.unknown);
        }

        String contactNameNew = contactName;
        if (contactName == null) {
            contactNameNew = this.mContext.getResources().getString(R.string.unknown);
        }

        holder.contactNumber.setText(contactNumberNew);
        holder.contactName.setText(contactNameNew);
        holder.dateTime.setText(Utility.getFormattedDate(mContext, dateTime));
        holder.duration.setText(duration);

        if (contactNameNew.equalsIgnoreCase(contactNumberNew)) {
            holder.contactNumber.setVisibility(View.GONE);
        } else {
            holder.contactNumber.setVisibility(View.VISIBLE);
        }

        // A null or unparsable size is only logged, leaving the size text empty.
        holder.fileSize.setText("");
        try {
            String fileSize = record.getFilesize();
            if (fileSize != null) {
                String fileSizeText = FileUtils.getHumanSizeFromSize(Long.parseLong(fileSize));

                holder.fileSize.setText(fileSizeText);
            }
        } catch (Exception e) {
            Logger.e("VEF_ " + e.getMessage());
        }

        holder.direction.setVisibility(View.VISIBLE);
        // Only "in" or "out", ignoring case, show an icon; other values hide the view, which the
        // VISIBLE set above re-enables on reuse. Devices older than API 16 need
        // setBackgroundDrawable.
        if (direction.equalsIgnoreCase("in")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                holder.direction.setBackground(ContextCompat.getDrawable(mContext, R.drawable.call_incoming));
            } else {
                holder.direction.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.call_incoming));
            }
        } else if (direction.equalsIgnoreCase("out")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                holder.direction.setBackground(ContextCompat.getDrawable(mContext, R.drawable.call_outgoing));
            } else {
                holder.direction.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.call_outgoing));
            }
        } else {
            holder.direction.setVisibility(View.GONE);
        }

        if (Utility.getLetterBitmap(mContext, contactNameNew, contactNameNew) != null){
            holder.contactImage.setImageBitmap(Utility.getLetterBitmap(mContext,contactNameNew, contactNameNew));
        }

        // Unlike the records adapter, this call passes only the number and the view, with no
        // contact name.
        imageLoader.DisplayImage(contactNumberNew, holder.contactImage, "contact");

        final int contactIdPos = holder.getAdapterPosition();

        // Sets the flip side without animation so a recycled holder matches this position's
        // selection.
        if (isSelected(contactIdPos))
            holder.contactIcon.flipSilently(true);
        else
            holder.contactIcon.flipSilently(false);

        holder.contactIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFragment != null) {
                    if (mFragment instanceof FragmentFavorites) {
                        ((FragmentFavorites) mFragment).onListItemClickCustom(pos, id, true);

                        // Read after the fragment has handled the click, so the animation follows
                        // the selection that call left.
                        if (isSelected(contactIdPos))
                            holder.contactIcon.flip(true);
                        else
                            holder.contactIcon.flip(false);
                    }
                }

            }
        });

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFragment != null) {
                    if (mFragment instanceof FragmentFavorites) {
                        ((FragmentFavorites) mFragment).onListItemClickCustom(pos, id, false);

                    }
                }
            }
        });

        holder.row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mFragment != null) {
                    if (mFragment instanceof FragmentFavorites) {
                        ((FragmentFavorites) mFragment).onLongListItemClickCustom(pos, id);
                    }
                }
                // True consumes the long press, so no plain click follows it.
                return true;
            }
        });

    }

    /**
     * newList must not be null, since its size is logged first. Passing the same instance
     * returns null without notifying. arraylist is refilled from the new rows.
     */
    public List<Records> swapRecords(List<Records> newList) {
        List<Records> oldList = null;
        Logger.d("SWE_ data from adapter size =" + newList.size());
        if (recordslist == newList) {
            return null;
        }
        oldList = this.recordslist;
        this.recordslist = newList;
        this.arraylist.clear();
        this.arraylist.addAll(newList);
        this.notifyDataSetChanged();
        return oldList;
    }

    /**
     * Empties the shown list in place and returns that same empty object; arraylist is untouched,
     * so filter("") restores the rows.
     */
    public List<Records> clear() {
        this.recordslist.clear();
        List<Records> oldList = this.recordslist;
        if (oldList != null) {
            this.notifyDataSetChanged();
        }
        return oldList;
    }

    /**
     * Case-insensitive substring search on name or number over the copy; a missing name or number
     * does not match. The caller's list is cleared and refilled.
     */
    public void filter(String charText) {
        Logger.d("QAS_ filter");
        charText = charText.toLowerCase(Locale.getDefault());
        recordslist.clear();
        if (charText.length() == 0) {
            recordslist.addAll(arraylist);
            setmTotalSize(recordslist);
        } else {
            for (Records wp : arraylist) {
                if ((wp.getContactName() != null && wp.getContactName().toLowerCase(Locale.getDefault()).contains(charText)) ||
                        (wp.getContactNumber() != null && wp.getContactNumber().toLowerCase(Locale.getDefault()).contains(charText))) {
                    recordslist.add(wp);
                }

                // Recomputed after each examined row, so the final value matches the filtered
                // list; with an empty arraylist the earlier total is kept.
                setmTotalSize(recordslist);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The rows as shown, after any search: the list the selected positions index.
     */
    public List<Records> getList() {
        return recordslist;
    }

    // Return the size of your itemsData (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (recordslist == null) return 0;
        return recordslist.size();
    }

    /**
     * Adds each size parsed with Long.parseLong and formats the sum, so "500" and "1500" give
     * 2000; any null or non-numeric size makes the total the error string instead.
     */
    private void setmTotalSize(List<Records> records){
        try {
            long size = 0;
            for (int i = 0; i < records.size(); i++) {
                long fileSize = Long.parseLong(records.get(i).getFilesize());
                size += fileSize;
            }
            mTotalSize = FileUtils.getHumanSizeFromSize(size);

        } catch (Exception e){
            Logger.e(e.getMessage());
            mTotalSize = mContext.getResources().getString(R.string.error);
        }
    }

    /**
     * Null until filter() has computed a total, because neither the constructor nor swapRecords
     * sets it.
     */
    public String getmTotalSize() {
        return mTotalSize;
    }
}
