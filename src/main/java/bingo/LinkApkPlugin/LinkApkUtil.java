/*
 * Converts a flat JSON object into a string-to-string map for an intent extra, turning non-string
 * values into their string form; null input gives null.
 */
package bingo.LinkApkPlugin;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class LinkApkUtil {
    public static HashMap<String, String> getHashMap(JSONObject jsonObject) {
        if(jsonObject == null)
            return null;
        HashMap<String, String> map = null;
        try {
            map = new HashMap<String, String>();
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value = jsonObject.get(key);
                // Non-string values are stringified, so {"a":1,"b":"x"} becomes a="1", b="x" and
                // JSONObject.NULL becomes "null".
                if (!(value instanceof String)) {
                    value = String.valueOf(value);
                }
                map.put(key, (String) value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }
}
