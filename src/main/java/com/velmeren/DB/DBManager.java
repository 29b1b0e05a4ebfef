/*
 * Builds SQL IN clauses with one ? placeholder per value, to be bound to an argument array of the
 * same length.
 */
package com.velmeren.DB;

public class DBManager {
    /**
     * "column IN (?,?,...)" with one placeholder per value.
     */
    public static String buildInClause(String column, int count) {
        StringBuilder clause = new StringBuilder(column).append(" IN (");
        for (int i = 0; i < count; i++) {
            // A count of 3 gives "status IN (?,?,?)".
            clause.append(i == 0 ? "?" : ",?");
        }
        return clause.append(')').toString();
    }
}
