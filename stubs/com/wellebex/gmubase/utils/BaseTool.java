// Stand-in for the Light container's BaseTool (com.wellebex.gmubase, not served): device facts and version order.
package com.wellebex.gmubase.utils;

import android.os.Build;

import java.io.File;

public class BaseTool {

    public static boolean isDeviceRoot() {
        return new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    /**
     * Compares dotted versions part by part as numbers: 1 when first is newer, -1 when older, 0
     * when equal. An empty or null side is the oldest, so "1.0" against null gives 1.
     */
    public static int compareVersion(String first, String second) {
        if (first == null || first.isEmpty()) {
            return (second == null || second.isEmpty()) ? 0 : -1;
        }
        if (second == null || second.isEmpty()) {
            return 1;
        }
        String[] a = first.split("\\.");
        String[] b = second.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? parse(a[i]) : 0;
            long y = i < b.length ? parse(b[i]) : 0;
            if (x != y) {
                return x > y ? 1 : -1;
            }
        }
        return 0;
    }

    private static long parse(String part) {
        try {
            return Long.parseLong(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
