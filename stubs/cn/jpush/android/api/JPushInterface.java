// Stand-in for the JPush SDK's JPushInterface (cn.jpush.android, not served; its cloud can't be reached). It keeps
// the registration id, the stopped flag, the alias and the tags in the app's preferences, and answers each tag or
// alias call with its sequence by a broadcast to the app's JPushMessageReceiver, as the SDK does.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    /** Delivers tag and alias answers to the app's JPushMessageReceiver. */
    public static final String ACTION_OPERATOR_RESULT = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    /** A tag that is empty, longer than 40 bytes or holds a character other than a letter, digit or _-@#. */
    public static final int ERROR_INVALID_TAG = 6001;
    /** The same rule for an alias. */
    public static final int ERROR_INVALID_ALIAS = 6002;
    /** More than MAX_TAGS tags would be bound. */
    public static final int ERROR_TOO_MANY_TAGS = 6018;
    public static final int MAX_TAGS = 1000;

    private static final String PREFS = "jpush_stand_in";
    private static boolean sDebugMode;

    public static void setDebugMode(boolean debugMode) {
        sDebugMode = debugMode;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Registers once: the id is made, kept and announced by the REGISTRATION broadcast. */
    public static synchronized void init(Context context) {
        if (!getRegistrationID(context).isEmpty()) {
            return;
        }
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 18);
        prefs(context).edit().putString("registration_id", id).commit();
        if (sDebugMode) {
            Log.d("JPush", "registered " + id);
        }
        context.sendBroadcast(new Intent(ACTION_REGISTRATION_ID).setPackage(context.getPackageName())
                .putExtra(EXTRA_REGISTRATION_ID, id));
    }

    /** "" before init. */
    public static String getRegistrationID(Context context) {
        return prefs(context).getString("registration_id", "");
    }

    public static void stopPush(Context context) {
        prefs(context).edit().putBoolean("stopped", true).commit();
    }

    public static void resumePush(Context context) {
        prefs(context).edit().putBoolean("stopped", false).commit();
    }

    public static boolean isPushStopped(Context context) {
        return prefs(context).getBoolean("stopped", false);
    }

    public static void setAlias(Context context, int sequence, String alias) {
        int code = isValid(alias) ? 0 : ERROR_INVALID_ALIAS;
        if (code == 0) {
            prefs(context).edit().putString("alias", alias).commit();
        }
        answer(context, "alias", sequence, code, alias, Collections.<String>emptySet());
    }

    public static void deleteAlias(Context context, int sequence) {
        prefs(context).edit().remove("alias").commit();
        answer(context, "alias", sequence, 0, "", Collections.<String>emptySet());
    }

    public static void setTags(Context context, int sequence, Set<String> tags) {
        changeTags(context, sequence, tags, new HashSet<String>(tags));
    }

    public static void addTags(Context context, int sequence, Set<String> tags) {
        Set<String> bound = tags(context);
        bound.addAll(tags);
        changeTags(context, sequence, tags, bound);
    }

    public static void deleteTags(Context context, int sequence, Set<String> tags) {
        Set<String> bound = tags(context);
        bound.removeAll(tags);
        changeTags(context, sequence, tags, bound);
    }

    public static void cleanTags(Context context, int sequence) {
        changeTags(context, sequence, Collections.<String>emptySet(), new HashSet<String>());
    }

    public static void getAllTags(Context context, int sequence) {
        answer(context, "tag", sequence, 0, null, tags(context));
    }

    private static void changeTags(Context context, int sequence, Set<String> given, Set<String> bound) {
        int code = 0;
        for (String tag : given) {
            if (!isValid(tag)) {
                code = ERROR_INVALID_TAG;
            }
        }
        if (code == 0 && bound.size() > MAX_TAGS) {
            code = ERROR_TOO_MANY_TAGS;
        }
        if (code == 0) {
            prefs(context).edit().putStringSet("tags", bound).commit();
        }
        answer(context, "tag", sequence, code, null, given);
    }

    private static Set<String> tags(Context context) {
        return new HashSet<>(prefs(context).getStringSet("tags", Collections.<String>emptySet()));
    }

    private static boolean isValid(String name) {
        return name != null && !name.isEmpty() && name.getBytes(StandardCharsets.UTF_8).length <= 40
                && name.matches("[\\p{L}\\p{N}_\\-@#]+");
    }

    private static void answer(Context context, String operation, int sequence, int errorCode, String alias, Set<String> tags) {
        context.sendBroadcast(new Intent(ACTION_OPERATOR_RESULT).setPackage(context.getPackageName())
                .putExtra("operation", operation)
                .putExtra("sequence", sequence)
                .putExtra("errorCode", errorCode)
                .putExtra("alias", alias)
                .putStringArrayListExtra("tags", new ArrayList<>(tags)));
    }
}
