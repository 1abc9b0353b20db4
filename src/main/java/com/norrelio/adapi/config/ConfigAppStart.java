/*
 * Keeps one app launch description as JSON object text in the private "adapi_servlet" preferences,
 * under a key the subclass picks, and moves it to and from userPref arrays whose names carry the
 * matching prefix. filterInvalid blanks entries that name an unknown attribute or carry unparsable
 * extras, so that a later merge reads them as unset. merge starts from the stored object and
 * overlays the six attributes; isDifferent compares that result with the store, and apply writes
 * it back. exportAsJSONArray turns the stored object back into {name, value} pairs.
 */
package com.norrelio.adapi.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.norrelio.json.JSONUtil;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps the userPrefs "app.start.<attribute>" onto the launch description that AdapiAppServlet
 * keeps under "app_start" in the "adapi_servlet" preferences. An empty value removes the
 * attribute, and attributes not named in the userPrefs keep their stored value.
 */
public class ConfigAppStart {
    /**
     * The attributes that are accepted, and also the order in which exportAsJSONArray lists them.
     */
    private static final List<String> ATTRIBUTES =
            Arrays.asList("packageName", "className", "action", "uri", "type", "extras");

    private final SharedPreferences m_preference;
    private final String m_prefix;
    private final String m_key;

    protected ConfigAppStart(Context context, String prefix, String key) {
        m_preference = context.getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);
        m_prefix = prefix;
        m_key = key;
    }

    public static ConfigAppStart newInstance(Context context) {
        return new ConfigAppStart(context, "app.start.", "app_start");
    }

    /**
     * Missing text reads as "{}", and stored text that does not parse also gives an empty object,
     * so callers never see a parse failure from the store.
     */
    private JSONObject load() {
        try {
            return new JSONObject(m_preference.getString(m_key, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Clears the value of an unknown attribute, and of extras that are not a JSON array.
     */
    public JSONArray filterInvalid(JSONArray prefs) {
        for (int i = 0; i < prefs.length(); i++) {
            JSONObject pref = JSONUtil.getJSONObject(prefs, i);
            String name = JSONUtil.getString(pref, "name");
            String value = JSONUtil.getString(pref, "value");
            // Entries without a name or value, or with another prefix, are left as they are.
            if (name == null || value == null || !name.startsWith(m_prefix)) {
                continue;
            }
            String attribute = name.substring(m_prefix.length());
            boolean valid = ATTRIBUTES.contains(attribute);
            // An empty extras value is not parsed, because in merge it means "remove extras"
            // rather than a new array.
            if (valid && attribute.equals("extras") && !value.isEmpty()) {
                try {
                    new JSONArray(value);
                } catch (JSONException e) {
                    valid = false;
                }
            }
            if (!valid) {
                // A null value drops the "value" key, so merge later sees this entry as unset and
                // keeps the stored attribute.
                JSONUtil.putUserPrefValue(prefs, name, null);
            }
        }
        return prefs;
    }

    /**
     * For each attribute, blank text (after trim) deletes it and any other text replaces it; for
     * example "type":" " removes type, while a missing entry keeps the stored type. Values are
     * stored as strings, including extras, which stays as JSON text.
     */
    private JSONObject merge(JSONArray prefs) throws JSONException {
        JSONObject desc = load();
        for (String attribute : ATTRIBUTES) {
            String value = JSONUtil.getFromUserPref(m_prefix + attribute, prefs);
            if (value != null && value.trim().isEmpty()) {
                desc.remove(attribute);
            } else if (value != null) {
                desc.put(attribute, value);
            }
        }
        return desc;
    }

    /**
     * Whether apply would change the stored description.
     */
    public boolean isDifferent(JSONArray prefs) {
        try {
            // Compares the serialized merged and stored objects, so a change in key order alone
            // would also count as different.
            return !merge(prefs).toString().equals(load().toString());
        } catch (JSONException e) {
            // A failing merge reports a difference rather than hiding the input.
            return true;
        }
    }

    public void apply(JSONArray prefs) throws JSONException {
        // Prefs that name nothing with this prefix leave the store untouched, even if merging
        // would give the same object.
        if (JSONUtil.isArrayContainsKeyPrefix(m_prefix, prefs)) {
            // commit writes synchronously, so a load right after apply sees the new description.
            m_preference.edit().putString(m_key, merge(prefs).toString()).commit();
        }
    }

    /**
     * One {name, value} entry for each attribute of the stored description.
     */
    public JSONArray exportAsJSONArray() throws JSONException {
        JSONObject desc = load();
        JSONArray prefs = new JSONArray();
        for (String attribute : ATTRIBUTES) {
            // getString gives back the stored text, so extras is exported as a JSON string, not as
            // an array.
            String value = JSONUtil.getString(desc, attribute);
            if (value != null) {
                prefs.put(JSONUtil.getNameValueJSON(m_prefix + attribute, value));
            }
        }
        return prefs;
    }
}
