package com.talravio.DataVault;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Popup shown by an anchor view with a horizontal row of action items. A tap runs the item's
 * listener, which is expected to dismiss the popup itself.
 */
public class QuickAction {

	private View _anchor;
	private LinearLayout _row;
	private PopupWindow _window;

	public QuickAction(View anchor) {
		_anchor = anchor;
		Context context = anchor.getContext();

		_row = new LinearLayout(context);
		_row.setOrientation(LinearLayout.HORIZONTAL);

		HorizontalScrollView scroll = new HorizontalScrollView(context);
		scroll.addView(_row);

		_window = new PopupWindow(scroll, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		_window.setBackgroundDrawable(new ColorDrawable(0xee333333));
		_window.setOutsideTouchable(true);
	}

	public void addActionItem(final ActionItem action) {
		TextView view = new TextView(_anchor.getContext());
		view.setText(action.getTitle());
		view.setTextColor(Color.WHITE);
		view.setGravity(Gravity.CENTER);
		view.setPadding(16, 8, 16, 8);
		view.setCompoundDrawablesWithIntrinsicBounds(null, action.getIcon(), null, null);
		view.setClickable(true);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (action.getListener() != null) action.getListener().onClick(v);
			}
		});
		_row.addView(view);
	}

	public void dismiss() {
		_window.dismiss();
	}

	public void show() {
		_window.showAsDropDown(_anchor);
	}
}
