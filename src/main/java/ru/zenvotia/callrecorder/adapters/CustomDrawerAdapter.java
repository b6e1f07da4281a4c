/*
 * Feeds a navigation drawer list from DrawerItem objects, inflating one row layout per position
 * and reusing recycled rows through a holder stored in the view's tag. Each row holds both a
 * section header and an icon entry. getView shows one of them or hides both, depending on which
 * fields the item has set.
 */
package ru.zenvotia.callrecorder.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.models.DrawerItem;
import ru.zenvotia.callrecorder.utils.Utility;

public class CustomDrawerAdapter extends ArrayAdapter<DrawerItem> {

	private Context context;
	private List<DrawerItem> drawerItemList;
	private int layoutResID;

	/**
	 * The same list is handed to ArrayAdapter and kept here, so getView and the base adapter read
	 * from one list.
	 */
	public CustomDrawerAdapter(Context context, int layoutResourceID,
                               List<DrawerItem> listItems) {
		super(context, layoutResourceID, listItems);
		this.context = context;
		this.drawerItemList = listItems;
		this.layoutResID = layoutResourceID;

	}

	@Override
	@NonNull
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {

		DrawerItemHolder drawerHolder;
		View view = convertView;

		if (view == null) {
			// The context given to the constructor must be an Activity, or this cast throws
			// ClassCastException.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			drawerHolder = new DrawerItemHolder();

			view = inflater.inflate(layoutResID, parent, false);
			drawerHolder.itemNameText = (TextView) view.findViewById(R.id.drawer_itemName);
					Utility.setFont(context, drawerHolder.itemNameText);
			drawerHolder.iconView = (AppCompatImageView) view.findViewById(R.id.drawer_icon);


			drawerHolder.titleText = (TextView) view.findViewById(R.id.drawerTitle);
			drawerHolder.headerLayout = (LinearLayout) view.findViewById(R.id.headerLayout);
			drawerHolder.itemLayout = (LinearLayout) view.findViewById(R.id.itemLayout);

			// Storing the holder in the tag lets a recycled row skip the findViewById lookups in
			// the else branch.
			view.setTag(drawerHolder);

		} else {
			drawerHolder = (DrawerItemHolder) view.getTag();

		}

		DrawerItem dItem = this.drawerItemList.get(position);
		
		// A title takes priority over an item name: a titled item is drawn as a header, an
		// untitled one with a name as an entry.
		if (dItem.getTitle() != null) {
			// The literal text "null" in any letter case marks a row to hide, so both layouts are
			// set to GONE and nothing is bound.
			if (dItem.getTitle().equalsIgnoreCase("null")) {
				drawerHolder.headerLayout.setVisibility(View.GONE);
				drawerHolder.itemLayout.setVisibility(View.GONE);
				return view;
			} else {
				drawerHolder.headerLayout.setVisibility(View.VISIBLE);
				drawerHolder.itemLayout.setVisibility(View.GONE);
				drawerHolder.titleText.setText(dItem.getTitle());
		    }
		} else if (dItem.getItemName() != null){
			drawerHolder.headerLayout.setVisibility(View.GONE);
			drawerHolder.itemLayout.setVisibility(View.VISIBLE);
			// getImgResID must be a valid drawable resource id for ContextCompat.getDrawable to
			// resolve.
			drawerHolder.iconView.setImageDrawable(ContextCompat.getDrawable(context,dItem.getImgResID()));
			drawerHolder.itemNameText.setText(dItem.getItemName());
		} else {
			// When both title and name are null, visibility and text are left as they were, so a
			// recycled row keeps its last contents.
			return view;
		}

		return view;
	}

	private static class DrawerItemHolder {
		TextView itemNameText;
		TextView titleText;
		AppCompatImageView iconView;
		LinearLayout headerLayout;
		LinearLayout itemLayout;
	}
}
