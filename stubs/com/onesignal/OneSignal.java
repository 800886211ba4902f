// Stand-in for the OneSignal push service's com.onesignal.OneSignal (the service is not served here). It keeps
// the tags on the device, in the app's SharedPreferences: getTags answers what sendTags stored. Nothing is
// sent to a server. The app never calls OneSignal's init, so the application is found through ActivityThread.
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

public final class OneSignal {

    public interface GetTagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    private OneSignal() {
    }

    /** Answers on the calling thread with the stored tags as strings, or null when none are stored. */
    public static void getTags(GetTagsHandler handler) {
        Map<String, ?> stored = preferences().getAll();
        JSONObject tags = null;
        if (!stored.isEmpty()) {
            tags = new JSONObject();
            for (Map.Entry<String, ?> entry : stored.entrySet()) {
                try {
                    tags.put(entry.getKey(), String.valueOf(entry.getValue()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        handler.tagsAvailable(tags);
    }

    /** Adds or replaces each tag, kept as a string; as in OneSignal, an empty value deletes the tag. */
    public static void sendTags(JSONObject tags) {
        SharedPreferences.Editor editor = preferences().edit();
        Iterator<String> keys = tags.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = tags.optString(key);
            if (value.isEmpty()) {
                editor.remove(key);
            } else {
                editor.putString(key, value);
            }
        }
        editor.commit();
    }

    private static SharedPreferences preferences() {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return context.getSharedPreferences("onesignal_tags", Context.MODE_PRIVATE);
        } catch (Exception e) {
            throw new IllegalStateException("no application to keep the tags in", e);
        }
    }
}
