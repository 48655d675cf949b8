/*
 * Shows a short toast. When the caller passes null it falls back to the context held by
 * HybridCore, so callers without a context can still show one.
 */
package com.wellebex.share.utils;

import android.content.Context;
import android.widget.Toast;

import com.wellebex.gmubase.manager.HybridCore;

/**
 * Toasts; with no context, the application's.
 */
public class MessageUtils {

    public static void showToast(Context context, String message) {
        Toast.makeText(context != null ? context : HybridCore.getInstance().getContext(), message, Toast.LENGTH_SHORT).show();
    }
}
