/*
 * Collects form fields as strings for HttpManager.post, which form-encodes each getMap() entry.
 */
package com.fenviro.teacher.net.http;

import java.util.HashMap;
import java.util.Map;

public class Body {
    private Map<String, String> map = new HashMap<>();

    private boolean source;

    public Body() {
    }

    public Body(boolean source) {
        this.source = source;
    }

    /**
     * String values go through JsonParse.stringToJson unless the constructor got source true, in
     * which case they are stored as given. Other values use String.valueOf, so null becomes
     * "null". A repeated key replaces the earlier value, and add returns this for chaining.
     */
    public Body add(String key, Object value) {
        if (value instanceof String) {
            if (source)
                map.put(key, (String) value);
            else
                map.put(key, JsonParse.stringToJson((String) value));
        } else {
            map.put(key, String.valueOf(value));
        }
        return this;
    }

    public Map<String, String> getMap() {
        return map;
    }
}
