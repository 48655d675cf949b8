/*
 * Builds a one-shot share of a content Uri. The Builder collects the activity, the Uri and the
 * chooser title, and build() copies them into final fields. shareBySystem() then sends them as an
 * ACTION_SEND through the system chooser. setShareFileUri must be called before shareBySystem,
 * because the Uri is read there to look up its MIME type.
 */
package com.wellebex.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Shares a local file through the system chooser.
 */
public class SystemShare {
    private final Activity mActivity;
    private final Uri mShareFileUri;
    private final String mTitle;

    private SystemShare(Builder builder) {
        mActivity = builder.mActivity;
        mShareFileUri = builder.mShareFileUri;
        mTitle = builder.mTitle;
    }

    public void shareBySystem() {
        String type = mActivity.getContentResolver().getType(mShareFileUri);
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType(type != null ? type : "*/*")
                .putExtra(Intent.EXTRA_STREAM, mShareFileUri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mActivity.startActivity(Intent.createChooser(send, mTitle));
    }

    public static class Builder {
        private final Activity mActivity;
        private Uri mShareFileUri;
        private String mTitle;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder setShareFileUri(Uri shareFileUri) {
            mShareFileUri = shareFileUri;
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public SystemShare build() {
            return new SystemShare(this);
        }
    }
}
