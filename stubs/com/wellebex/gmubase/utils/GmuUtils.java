// Stand-in for the Light container's GmuUtils (com.wellebex.gmubase, not served): md5, sandbox path, asset names, files.
package com.wellebex.gmubase.utils;

import com.wellebex.gmubase.manager.HybridCore;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GmuUtils {

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's private files folder, without a trailing slash. */
    public static String getSandBoxPathNoSlash() {
        return HybridCore.getInstance().getContext().getFilesDir().getAbsolutePath();
    }

    /** Asset names are used as they are: the app's assets hold the gmu folders at their root. */
    public static String constructAssetName(String name) {
        return name;
    }

    public static void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    public static boolean fileIsExists(String path) {
        return new File(path).exists();
    }
}
