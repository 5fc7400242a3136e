/*
 * Stand-in for the Parse SDK's ParseQuery: it only keeps its equality constraints.
 */
package com.parse;

import java.util.LinkedHashMap;
import java.util.Map;

public class ParseQuery<T> {
    final Map<String, Object> constraints = new LinkedHashMap<String, Object>();

    public ParseQuery<T> whereEqualTo(String key, Object value) {
        constraints.put(key, value);
        return this;
    }
}
