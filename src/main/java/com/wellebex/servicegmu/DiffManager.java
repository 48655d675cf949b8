package com.wellebex.servicegmu;

import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.SharedPreferencesManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

/**
 * Applies a diff zip to the installed old version of a pack. A diff zip holds every file that is new
 * or changed in the new version, at its path, and the file DELETED_LIST naming, one path a line,
 * what the new version no longer has.
 */
public class DiffManager {
    public static final String DELETED_LIST = ".diff-deleted";
    private static final String TAG = "DiffManager";
    private static final DiffManager sInstance = new DiffManager();

    public static DiffManager getInstance() {
        return sInstance;
    }

    /**
     * Builds stream/&lt;h5AppId&gt;/&lt;version&gt; from the version kept in the saved version map and the
     * diff zip, and keeps it only when its content gives contentCRC32. false on any fault, so that the
     * caller falls back to the full pack; the caller removes the temp and diff folders.
     */
    public boolean diffAction(String h5AppId, String version, String contentCRC32, String fileId, String diffZipPath) {
        try {
            Map<?, ?> versions = OfflineUpdateManager.transStringToMap(
                    SharedPreferencesManager.getStringPreferenceSaveValue("offline_version_map"));
            Object oldVersion = versions.get(h5AppId);
            File oldFolder = new File(Constant.LightStreamDirectory + "/stream/" + h5AppId + "/" + oldVersion);
            if (oldVersion == null || !oldFolder.isDirectory()) {
                return false;
            }
            LogUtils.d(TAG, "diff " + fileId + ": " + h5AppId + " " + oldVersion + " -> " + version);
            File diffFolder = new File(Constant.StreamDiffDirectory + "/" + h5AppId + "_" + version);
            File tempFolder = new File(Constant.StreamDiffTempDirectory + "_" + h5AppId + "_" + version);
            GmuUtils.deleteFile(diffFolder);
            GmuUtils.deleteFile(tempFolder);
            copyDirectory(oldFolder, tempFolder);
            OfflineUpdateManager.unzipFiles(new File(diffZipPath), diffFolder.getAbsolutePath());

            File deletedList = new File(diffFolder, DELETED_LIST);
            if (deletedList.exists()) {
                String base = tempFolder.getCanonicalPath() + File.separator;
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(deletedList), StandardCharsets.UTF_8))) {
                    for (String path; (path = reader.readLine()) != null; ) {
                        File gone = new File(tempFolder, path);
                        if (!path.isEmpty() && gone.getCanonicalPath().startsWith(base)) {
                            GmuUtils.deleteFile(gone);
                        }
                    }
                }
                deletedList.delete();
            }
            if (!OfflineUpdateManager.moveDirectory(diffFolder.getAbsolutePath(), tempFolder.getAbsolutePath())
                    || !contentCRC32(tempFolder).equals(contentCRC32)) {
                return false;
            }
            String target = Constant.LightStreamDirectory + "/stream/" + h5AppId + "/" + version;
            if (!OfflineUpdateManager.moveDirectory(tempFolder.getAbsolutePath(), target)) {
                GmuUtils.deleteFile(new File(target));
                return false;
            }
            return true;
        } catch (Exception e) {
            LogUtils.e(TAG, "diff failed: " + e);
            return false;
        }
    }

    /**
     * CRC32, as a decimal string, over every file under folder in path order: each file's path
     * relative to folder (with '/'), a zero byte, then its bytes.
     */
    public static String contentCRC32(File folder) throws IOException {
        TreeMap<String, File> files = new TreeMap<>();
        listFiles(folder, "", files);
        CRC32 crc = new CRC32();
        byte[] buffer = new byte[8192];
        for (Map.Entry<String, File> entry : files.entrySet()) {
            crc.update(entry.getKey().getBytes(StandardCharsets.UTF_8));
            crc.update(0);
            try (InputStream in = new FileInputStream(entry.getValue())) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    crc.update(buffer, 0, n);
                }
            }
        }
        return String.valueOf(crc.getValue());
    }

    private static void listFiles(File folder, String prefix, Map<String, File> files) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                listFiles(child, prefix + child.getName() + "/", files);
            } else {
                files.put(prefix + child.getName(), child);
            }
        }
    }

    private static void copyDirectory(File from, File to) throws IOException {
        to.mkdirs();
        for (File child : from.listFiles()) {
            File target = new File(to, child.getName());
            if (child.isDirectory()) {
                copyDirectory(child, target);
            } else {
                try (InputStream in = new FileInputStream(child); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
    }
}
