// Stand-in for the Light container's SharedPreferencesManager (com.wellebex.gmubase, not served): one preference file.
package com.wellebex.gmubase.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.wellebex.gmubase.manager.HybridCore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SharedPreferencesManager {
    private static final String NAME = "light_preferences";
    private final Context mContext;

    public SharedPreferencesManager(Context context) {
        mContext = context;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void setPreferenceValue(String key, String value) {
        preferences(HybridCore.getInstance().getContext()).edit().putString(key, value).commit();
    }

    /** "" when nothing is stored. */
    public static String getStringPreferenceSaveValue(String key) {
        return preferences(HybridCore.getInstance().getContext()).getString(key, "");
    }

    /** The map is stored as a serialized object in Base64; an empty map when nothing is stored. */
    @SuppressWarnings("unchecked")
    public Map<String, List<String>> getListMapDataFromSharePreference(String key) throws IOException, ClassNotFoundException {
        String stored = preferences(mContext).getString(key, "");
        if (stored.isEmpty()) {
            return new HashMap<>();
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.DEFAULT)))) {
            return (Map<String, List<String>>) in.readObject();
        }
    }

    public void saveListMapDataToSharePreference(String key, Map<String, List<String>> map) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new HashMap<>(map));
        }
        preferences(mContext).edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).commit();
    }
}
