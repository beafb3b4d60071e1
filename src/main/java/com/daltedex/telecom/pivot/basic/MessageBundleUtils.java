/*
 * Converts a message's content Bundle to and from JSON text, with every value kept as a string.
 * toBundle makes one string entry per JSON key, and null or empty input gives an empty Bundle.
 * toString writes each value's toString(), so a non-string value comes back from toBundle in its
 * string form.
 */
package com.daltedex.telecom.pivot.basic;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Stores a message's content (string values) as JSON text and reads it back.
 */
public class MessageBundleUtils {

    public static Bundle toBundle(String content) {
        Bundle b = new Bundle();
        if (content == null || content.isEmpty()) {
            return b;
        }
        try {
            JSONObject jo = new JSONObject(content);
            for (Iterator<String> it = jo.keys(); it.hasNext(); ) {
                String k = it.next();
                b.putString(k, jo.optString(k));
            }
        } catch (JSONException e) {
            // Text that is not a JSON object is kept whole as plain text; for example, "hello"
            // becomes the single entry text = "hello".
            b.putString("text", content);
        }
        return b;
    }

    public static String toString(Bundle bundle) {
        JSONObject jo = new JSONObject();
        if (bundle != null) {
            for (String k : bundle.keySet()) {
                try {
                    Object v = bundle.get(k);
                    jo.put(k, v == null ? JSONObject.NULL : v.toString());
                } catch (JSONException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        return jo.toString();
    }
}
