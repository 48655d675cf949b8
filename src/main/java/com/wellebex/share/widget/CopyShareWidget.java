/*
 * Copies the link to the clipboard as plain text labelled with the title, shows a toast and
 * reports success. It reads mContext, mTitle and mUrl, so setParams must have run first.
 */
package com.wellebex.share.widget;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.wellebex.share.utils.MessageUtils;

/**
 * 复制: puts the link on the clipboard.
 */
public class CopyShareWidget extends BaseShareWidget {

    public CopyShareWidget(String name, int icon) {
        super(name, icon);
    }

    @Override
    public void share() {
        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(mTitle, mUrl));
        MessageUtils.showToast(mContext, "已复制链接");
        report(true);
    }
}
