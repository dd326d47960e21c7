/*
 * Wraps one private SharedPreferences file as a process-wide singleton and stores string lists in
 * it as JSON array text. getInstance(Context) must run once with a non-null context before the
 * no-argument getInstance returns anything but null; contexts passed after that are ignored.
 */
package com.seltatro.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class Prefs {
    private static final String RLPREFS = "rltvprefs";
    private static Prefs instance = null;
    private final Context context;
    private final SharedPreferences preferences;

    public static Prefs getInstance() {
        return getInstance(null);
    }

    public static Prefs getInstance(Context context) {
        if (instance == null && context != null)
            instance = new Prefs(context);
        return instance;
    }

    private Prefs(Context context) {
        this.context = context;
        preferences = this.context.getSharedPreferences(RLPREFS, Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as "[]" and yields an empty list; stored text that isn't a JSON array
     * makes the JSONArray constructor throw.
     */
    public List<String> readList(String key) throws Exception {
        List<String> result = new ArrayList<>();
        if (preferences != null) {
            String json = preferences.getString(key, "[]");
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++)
                result.add(array.optString(i));
        }
        return result;
    }

    public void writeList(String key, List<String> list) throws Exception {
        if (preferences != null) {
            JSONArray array = new JSONArray();
            for (String item : list)
                array.put(item);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, array.toString());
            // commit writes synchronously and replaces the whole list stored under the key.
            editor.commit();
        }
    }

    public SharedPreferences getPreference() {
        return preferences;
    }
}
