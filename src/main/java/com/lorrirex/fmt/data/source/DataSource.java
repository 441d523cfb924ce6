package com.lorrirex.fmt.data.source;

/**
 * Helpers shared by the data sources.
 */
public class DataSource {

    /**
     * n placeholders for an SQL "IN (...)", e.g. "?,?,?" for 3; "" for 0.
     */
    public static String makePlaceholders(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // A comma goes before every placeholder but the first: n = 2 gives "?,?", and 0 or a
            // negative n gives "".
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        return sb.toString();
    }
}
