/*
 * Binds call records into rows of a RecyclerView and reflects the selection state that the records
 * fragment drives. The constructor copies the given rows into arraylist while recordslist stays
 * the caller's list; filter() rebuilds recordslist in place from that copy and recomputes the
 * total file size, and swapRecords replaces both lists. Each bind fills one row with a day label
 * from setTimeText, the file size, note, contact name and number, direction icon and avatar. It
 * then wires click and long-click listeners that pass the row position and record id to the
 * hosting FragmentRecords, and it reads selection through SelectableAdapter's isSelected to set
 * the flip icon.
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
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.fragments.FragmentRecords;
import ru.zenvotia.callrecorder.models.Records;
import ru.zenvotia.callrecorder.ui.FlipView;
import ru.zenvotia.callrecorder.ui.ImageLoader;
import ru.zenvotia.callrecorder.ui.RoundedImageView;
import ru.zenvotia.callrecorder.utils.FileUtils;
import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

/**
 * RecyclerView adapter for call records. recordslist is the list shown; arraylist is a separate
 * copy of the rows last set by the constructor or swapRecords, and filter() searches that copy.
 */
public class ListAdaptRecords extends SelectableAdapter<ListAdaptRecords.RecordsViewHolder> {
    private List<Records> recordslist;
    /**
     * Static because the static RecordsViewHolder reads it to set its font; each new adapter
     * overwrites it, so holders built afterwards use the context of the most recently constructed
     * adapter.
     */
    private static Context mContext;
    private ImageLoader imageLoader;
    /**
     * Human-readable total of the shown rows' file sizes; only setmTotalSize writes it and only
     * filter() calls that, so it stays null until a filter has computed it.
     */
    private String mTotalSize;
    private Fragment mFragment;

    private ArrayList<Records> arraylist;

    public ListAdaptRecords(Context mContext, List<Records> recordsList, Fragment mFragment) {
        ListAdaptRecords.mContext = mContext;
        this.recordslist = recordsList;
        this.imageLoader = new ImageLoader(ListAdaptRecords.mContext);
        this.mFragment = mFragment;

        // A fresh list rather than a reference, because filter() clears recordslist, which is the
        // caller's list; without this copy a search would lose the rows it narrows away.
        this.arraylist = new ArrayList<Records>();
        this.arraylist.addAll(recordsList);

    }

    /**
     * Looks up every view of records_row once per inflated row so binding does not repeat
     * findViewById, and applies the utility font to the day label using the static adapter
     * context.
     */
    static class RecordsViewHolder extends RecyclerView.ViewHolder {

        TextView contactName;
        TextView contactNumber;
        RoundedImageView contactImage;
        FlipView contactIcon;
        protected TextView duration;

        protected ImageView direction;
        TextView dateTime;
        LinearLayout noteLayout;

        TextView note;

        RelativeLayout row;
        CardView cardRoot;

        TextView fileSize;
        TextView timeText;

        RecordsViewHolder(View itemView) {
            super(itemView);

            contactName = (TextView) itemView.findViewById(R.id.cname);
            contactNumber = (TextView) itemView.findViewById(R.id.cnumber);
            contactIcon = (FlipView) itemView.findViewById(R.id.contact_icon);
            contactImage = (RoundedImageView) itemView.findViewById(R.id.imageview_front);
            dateTime = (TextView) itemView.findViewById(R.id.datetime);
            duration = (TextView) itemView.findViewById(R.id.duration);
            direction = (ImageView) itemView.findViewById(R.id.direction);
            cardRoot = (CardView) itemView.findViewById(R.id.ly_root);
            row = (RelativeLayout) itemView.findViewById(R.id.rl_row);
            noteLayout = (LinearLayout) itemView.findViewById(R.id.noteInRow_ll);
            note = (TextView) itemView.findViewById(R.id.noteInRow);
            fileSize = (TextView) itemView.findViewById(R.id.fileSize);
            timeText = (TextView) itemView.findViewById(R.id.timeText);
            Utility.setFont(mContext, timeText);

        }
    }

    // Shows a day header when the next record falls on a different day
    private void setTimeText(String datetime, String datetimeNext, TextView text){
        // Both values are epoch milliseconds held as strings; "0" for the next one means there is
        // no neighbour, and it parses cleanly, so this first parse does not fail on it.
        long recordTimeNext = Long.parseLong(datetimeNext);
        long recordTime = Long.parseLong(datetime);

        boolean needsShow = false;
        if (datetimeNext.equalsIgnoreCase("0")){
            needsShow = false;
        } else {
            Calendar trCal = Calendar.getInstance();
            Calendar nextCal = Calendar.getInstance();
            trCal.setTimeInMillis(recordTime);
            nextCal.setTimeInMillis(recordTimeNext);
            // Shown when the two calendar dates differ in the default time zone: a record at 10
            // May 23:50 followed by one at 11 May 00:10 shows the header, while 10 May 14:00
            // followed by 10 May 09:00 keeps it hidden.
            needsShow = !(trCal.get(Calendar.YEAR) == nextCal.get(Calendar.YEAR) &&
                    trCal.get(Calendar.MONTH) == nextCal.get(Calendar.MONTH) &&
                    trCal.get(Calendar.DAY_OF_MONTH) == nextCal.get(Calendar.DAY_OF_MONTH));
        }

        if (needsShow) {
            text.setVisibility(View.VISIBLE);

            long needTime = Long.parseLong(datetime);

            Calendar trCal = Calendar.getInstance();
            CharSequence time_text;
            trCal.setTimeInMillis(needTime);
            Calendar nowCal = Calendar.getInstance();
            // The label is relative to today: the same day gives the today string, one
            // day-of-month earlier gives yesterday, two to six days earlier gives the capitalised
            // weekday and date, any other date this year gives day and month, and other years add
            // the year. The day difference is only taken within the same month, so with today on 1
            // March a record from 28 February takes the plain d MMMM branch.
            if (nowCal.get(Calendar.YEAR) == trCal.get(Calendar.YEAR)) {
                if (nowCal.get(Calendar.MONTH) == trCal.get(Calendar.MONTH)) {
                    if (nowCal.get(Calendar.DAY_OF_MONTH) == trCal.get(Calendar.DAY_OF_MONTH)) {
                        time_text = mContext.getResources().getString(R.string.today);
                    } else if (nowCal.get(Calendar.DAY_OF_MONTH) - trCal.get(Calendar.DAY_OF_MONTH) == 1) {
                        time_text = mContext.getResources().getString(R.string.yesterday);
                    } else {
                        if (nowCal.get(Calendar.DAY_OF_MONTH) - trCal.get(Calendar.DAY_OF_MONTH) == 2 ||
                                nowCal.get(Calendar.DAY_OF_MONTH) - trCal.get(Calendar.DAY_OF_MONTH) == 3 ||
                                nowCal.get(Calendar.DAY_OF_MONTH) - trCal.get(Calendar.DAY_OF_MONTH) == 4 ||
                                nowCal.get(Calendar.DAY_OF_MONTH) - trCal.get(Calendar.DAY_OF_MONTH) == 5 ||
                                nowCal.get(Calendar.DAY_OF_MONTH) - trCal.get(Calendar.DAY_OF_MONTH) == 6) {
                            String str = DateFormat.format("EEEE, d MMMM", trCal).toString();
                            // Weekday names may start in lower case for the device locale, so the
                            // first character is upper-cased, turning "monday, 3 June" into
                            // "Monday, 3 June".
                            time_text = str.trim().substring(0, 1).toUpperCase() + str.trim().substring(1);
                        } else {
                            time_text = DateFormat.format("d MMMM", trCal).toString();
                        }
                    }
                } else {
                    time_text = DateFormat.format("d MMMM", trCal).toString();
                }
            } else {
                time_text = DateFormat.format("d MMMM yyyy", trCal).toString();
            }
            text.setText(time_text);

        } else {
            // Visibility is set on both branches because holders are recycled, and GONE rather
            // than INVISIBLE means rows without a label take no space for it.
            text.setVisibility(View.GONE);
        }
    }

    @Override
    public RecordsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.records_row, parent, false);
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

        String dateTimeNext;
        // Picks the value compared for the day label: the following row's time when there is one;
        // for the last row of a longer list, this moment plus one day, so a last row dated today
        // or earlier gets its label; a single-row list passes "0", so its only row gets none.
        if (recordslist.size() > 1) {
            if (position < (recordslist.size() - 1)) {
                dateTimeNext = recordslist.get(position + 1).getDatetime();
            } else {
                Calendar nextDate = Calendar.getInstance();
                nextDate.add(Calendar.DAY_OF_YEAR, 1);
                dateTimeNext = String.valueOf(nextDate.getTimeInMillis());
            }
        } else {
            dateTimeNext = "0";
        }

        setTimeText(dateTime, dateTimeNext, holder.timeText);

        // A null or unparsable size is only logged, and the size text stays empty.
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

        String note = record.getNote();
        // Both branches set visibility and text so a recycled row never keeps another record's
        // note; the span greys only the prefix, the note label string plus ": ", and the note
        // itself is appended after it.
        if (!note.trim().equalsIgnoreCase("")) {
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
        // The number may arrive as the literal text "null" as well as a real null, and both show
        // the unknown string; a missing name uses a different resource, unknown_.
        if (contactNumber == null || contactNumber.equalsIgnoreCase("null")) {
            contactNumberNew = mContext.getResources().getString(R.string.unknown);
        }
        String contactNameNew = contactName;
        if (contactName == null) {
            contactNameNew = mContext.getResources().getString(R.string.unknown_);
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

        holder.direction.setVisibility(View.VISIBLE);
        // Only "in" and "out", in any case, get an icon; any other value hides the view, and the
        // VISIBLE set just above undoes that on a recycled row. setBackground needs API 16, so
        // older devices use setBackgroundDrawable.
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

        // The letter avatar is drawn from the shown name and set before imageLoader is asked to
        // display the contact image into the same view.
        if (Utility.getLetterBitmap(mContext, contactNameNew, contactNameNew) != null){
            holder.contactImage.setImageBitmap(Utility.getLetterBitmap(mContext,contactNameNew, contactNameNew));
        }

        imageLoader.DisplayImage(contactNumberNew, contactNameNew, holder.contactImage, "contact");

        // Captured at bind time; the listeners below use this value rather than looking the
        // position up again at click time.
        final int contactIdPos = holder.getAdapterPosition();

        // flipSilently sets the icon side without animation to match this position's selection,
        // since a recycled holder may still show another row's state.
        if (isSelected(contactIdPos))
            holder.contactIcon.flipSilently(true);
        else
            holder.contactIcon.flipSilently(false);

        holder.contactIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (mFragment != null) {
                    if (mFragment instanceof FragmentRecords) {
                        ((FragmentRecords) mFragment).onListItemClickCustom(contactIdPos, id, true);

                        // Checked after the fragment has handled the click, so the animated flip
                        // shows whatever selection state that call left for this position.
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
            public void onClick(View arg0) {
                if (mFragment != null) {
                    if (mFragment instanceof FragmentRecords) {
                        ((FragmentRecords) mFragment).onListItemClickCustom(contactIdPos, id, false);

                    }
                }
            }
        });

        holder.row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                if (mFragment != null) {
                    if (mFragment instanceof FragmentRecords) {
                        ((FragmentRecords) mFragment).onLongListItemClickCustom(contactIdPos, id);
                    }
                }
                // Returning true consumes the long press, so the row's plain click listener does
                // not also fire for it.
                return true;
            }
        });

    }

    /**
     * Case-insensitive substring match on name or number over the copy; an empty query restores
     * every row. A missing name or number does not match.
     */
    public void filter(String charText) {
        Logger.d("QAS_ filter");
        charText = charText.toLowerCase(Locale.getDefault());
        // Clears the shown list in place; until swapRecords runs this is the list the caller
        // passed to the constructor, which is emptied too.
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

                // Runs once per examined row, so the last pass leaves the total for the final
                // filtered list; when arraylist is empty nothing is computed and the previous
                // total stays.
                setmTotalSize(recordslist);
            }
        }
        notifyDataSetChanged();
    }


    /**
     * Returns the previous list, or null without notifying if the same instance is passed.
     * arraylist is refilled from the new rows, so filter() searches them.
     */
    public List<Records> swapRecords(List<Records> newList) {
        List<Records> oldList = null;
        if (recordslist == newList) {
            Logger.d("SSD_ datas are equaled");
            return null;
        }
        oldList = this.recordslist;
        this.recordslist = newList;
        this.arraylist.clear();
        if (newList != null) {
            this.arraylist.addAll(newList);
        }
        this.notifyDataSetChanged();
        return oldList;
    }

    /**
     * Empties the shown list in place and returns that same, now empty, object; arraylist keeps
     * its rows, so a later filter with an empty query brings them back.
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
     * The rows as shown, after any search: the list the selected positions index.
     */
    public List<Records> getList() {
        return recordslist;
    }

    // Return the size of your itemsData (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // A null list, which swapRecords(null) allows, counts as no rows.
        if (recordslist == null) return 0;
        return recordslist.size();
    }

    /**
     * Sums the sizes parsed as longs and formats the sum, so sizes "1024" and "2048" give 3072 and
     * an empty list gives 0. A single null or non-numeric size makes parseLong throw, and the
     * whole total becomes the error string.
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

    public String getmTotalSize() {
        return mTotalSize;
    }
}
