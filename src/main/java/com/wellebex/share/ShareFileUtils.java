package com.wellebex.share;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Content addresses of local files, through the app's FileProvider (authority
 * &lt;package&gt;.fileprovider).
 */
public class ShareFileUtils {

    public static Uri getFileUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
