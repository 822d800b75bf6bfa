/*
 * Draws the menu as plain rows on each measure; unlike material's widget, it inflates no menu from
 * the XML attributes.
 */
package com.google.android.material.navigation;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Stand-in for material's NavigationView (not served): shows its menu as a list of rows, icon and
 * title, the checked one highlighted; a tap on a row goes to the item-selected listener.
 */
public class NavigationView extends FrameLayout {
	private final Menu menu;
	private final LinearLayout rows;
	private OnNavigationItemSelectedListener listener;

	public interface OnNavigationItemSelectedListener {
		boolean onNavigationItemSelected(MenuItem item);
	}

	public NavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		menu = new PopupMenu(context, this).getMenu();
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		ScrollView scroll = new ScrollView(context);
		scroll.addView(rows);
		addView(scroll);
		setBackgroundColor(Color.WHITE);
	}

	public Menu getMenu() {
		return menu;
	}

	public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		showMenu();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private void showMenu() {
		while (rows.getChildCount() > menu.size()) {
			rows.removeViewAt(rows.getChildCount() - 1);
		}
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			TextView row;
			if (i < rows.getChildCount()) {
				row = (TextView) rows.getChildAt(i);
			} else {
				row = new TextView(getContext());
				row.setPadding(pad, pad, pad, pad);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setCompoundDrawablePadding(pad);
				row.setTextColor(Color.BLACK);
				rows.addView(row);
			}
			row.setText(item.getTitle());
			row.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getIcon(), null, null, null);
			row.setBackgroundColor(item.isChecked() ? 0xFFBBDEFB : Color.TRANSPARENT);
			row.setOnClickListener(v -> {
				if (listener != null) {
					// The return value is ignored, so unlike material's widget, a true result does
					// not mark the item as selected.
					listener.onNavigationItemSelected(item);
				}
			});
		}
	}
}
