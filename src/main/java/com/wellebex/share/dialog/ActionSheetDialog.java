/*
 * Builds a dialog with no window title whose content is a white vertical LinearLayout. The
 * constructor adds a centred title view first, and each addActionItem call appends one row below
 * it, so rows appear in call order. Each row shows the item's name with its drawable on the left.
 * It carries the item's index as its view tag and hands clicks to the item's listener, which can
 * read that tag to tell rows apart.
 */
package com.wellebex.share.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A sheet with a title and one entry per ActionItem, its icon and name; a tap runs the item's
 * listener.
 */
public class ActionSheetDialog extends Dialog {
    private final LinearLayout mContent;
    private final TextView mTitle;

    public ActionSheetDialog(Context context) {
        super(context);
        // This has to run before setContentView, because the platform refuses window features once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContent = new LinearLayout(context);
        mContent.setOrientation(LinearLayout.VERTICAL);
        mContent.setBackgroundColor(Color.WHITE);
        mTitle = new TextView(context);
        mTitle.setTextColor(Color.DKGRAY);
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setPadding(24, 24, 24, 24);
        mContent.addView(mTitle);
        setContentView(mContent);
    }

    /**
     * Writes into the sheet's own title view, since the window title was removed in the
     * constructor.
     */
    @Override
    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    public void addActionItem(ActionItem item) {
        TextView entry = new TextView(getContext());
        entry.setText(item.mName);
        entry.setTextColor(Color.BLACK);
        entry.setCompoundDrawablesWithIntrinsicBounds(item.mIcon, 0, 0, 0);
        entry.setCompoundDrawablePadding(24);
        entry.setGravity(Gravity.CENTER_VERTICAL);
        entry.setPadding(24, 16, 24, 16);
        entry.setTag(item.mIndex);
        entry.setOnClickListener(item.mListener);
        mContent.addView(entry);
    }

    public class ActionItem {
        private final String mName;
        private final int mIcon;
        private final int mIndex;
        private final View.OnClickListener mListener;

        public ActionItem(String name, int icon, int index, View.OnClickListener listener) {
            mName = name;
            mIcon = icon;
            mIndex = index;
            mListener = listener;
        }
    }
}
