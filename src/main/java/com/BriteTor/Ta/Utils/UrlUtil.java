package com.BriteTor.Ta.Utils;

import java.util.HashMap;

/** URL helpers. */
public class UrlUtil {
    /** "a=1&b=2" (already decoded, as Uri.getQuery() gives it) to a map; a pair without '=' maps to "". */
    public static HashMap<String, String> parseParamFromQueryString(String query) {
        HashMap<String, String> params = new HashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            if (eq < 0) params.put(pair, "");
            else params.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return params;
    }
}
