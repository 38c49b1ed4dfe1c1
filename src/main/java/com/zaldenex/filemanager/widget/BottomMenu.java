/*
 * Builds and drives a row of icon-and-label buttons inside a given view. addItem inflates each
 * button into the bottom_menu_container layout. The other methods find buttons or groups by id to
 * attach listeners, change visibility, or enable and grey them. Long-pressing any added button
 * shows its label in a toast next to it.
 */
package com.zaldenex.filemanager.widget;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldenex.filemanager.core.AppUtils;
import com.vkkarthiapp.filemanager.R;

public class BottomMenu {

	View parent;
	LinearLayout container;
	LayoutInflater inflater;
	/**
	 * Opaque white. It is applied to labels when they are added and restored when a group is
	 * re-enabled.
	 */
	int textColor = 0xFFFFFFFF;

	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		public boolean onLongClick(View v) {
			TextView text = (TextView) v.findViewById(R.id.text);
			Toast toast = Toast.makeText(parent.getContext(), text.getText(),
					Toast.LENGTH_SHORT);
			// Places the toast at the item's left edge, 20 dp below its bottom.
			toast.setGravity(Gravity.LEFT | Gravity.BOTTOM, v.getLeft(),
					v.getBottom() + AppUtils.dpToPx(parent.getContext(), 20));
			toast.show();
			return true;
		}

	};

	public BottomMenu(AppCompatActivity activity, View view) {
		parent = view;
		container = (LinearLayout) parent.findViewById(R.id.bottom_menu_container);
		// Inflating with the action bar's themed context gives the items that theme, so the
		// activity must have a support action bar.
		inflater = LayoutInflater.from(activity.getSupportActionBar().getThemedContext());
	}

	public void setVisibility(int visibility) {
		parent.setVisibility(visibility);
	}
	
	public int getVisibility() {
		return parent.getVisibility();
	}

	public void setChildVisibility(int id, int visibility) {
		// Searches only the container, while setGroupEnabled and setClickListener search the whole
		// parent view.
		View parent = container.findViewById(id);
		parent.setVisibility(visibility);
	}

	public View addItem(int actionId, int titleId, int iconId,
			View.OnClickListener listener) {
		View itemView = inflater.inflate(R.layout.item_bottom_menu, container, false);
		// The action id becomes the view id, so setChildVisibility and setClickListener can find
		// the item later.
		itemView.setId(actionId);
		TextView textView = (TextView) itemView.findViewById(R.id.text);
		textView.setText(titleId);
		textView.setTextColor(textColor);
		ImageView iconView = (ImageView) itemView.findViewById(R.id.icon);
		iconView.setImageResource(iconId);
		container.addView(itemView);
		itemView.setOnClickListener(listener);
		itemView.setOnLongClickListener(longClickListener);
		return itemView;
	}

	public void setGroupEnabled(int groupId, boolean enabled) {
		ViewGroup group = (ViewGroup) parent.findViewById(groupId);
		group.setEnabled(enabled);
		// Only direct children of the group are updated. mutate keeps the gray MULTIPLY filter
		// from reaching other users of the same drawable.
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			child.setEnabled(enabled);
			if (child instanceof ImageView) {
				if (enabled) {
					((ImageView) child).getDrawable().mutate().setColorFilter(null);
				} else {
					((ImageView) child).getDrawable().mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
				}
			} else if (child instanceof TextView) {
				if (enabled) {
					((TextView) child).setTextColor(textColor);
				} else {
					((TextView) child).setTextColor(Color.GRAY);
				}
			}
		}

	}

	public void showAnimated() {
		Animation a1 = AnimationUtils.loadAnimation(parent.getContext(),
				R.anim.scale_up);
		container.setAnimation(a1);
		a1.start();
	}

	public void setClickListener(int id, View.OnClickListener listener) {
		View view = parent.findViewById(id);
		view.setOnClickListener(listener);
	}

	public void addDefaultItems() {
		// Both default items are added without click listeners, so setClickListener must attach
		// them.
		addItem(R.id.bottom_menu_cancel_paste, android.R.string.cancel, R.drawable.ic_close,
				null);
		addItem(R.id.bottom_menu_paste, R.string.menu_paste,
				R.drawable.ic_content_paste, null);
	}

	public View.OnLongClickListener getLongClickListener() {
		return longClickListener;
	}

}
