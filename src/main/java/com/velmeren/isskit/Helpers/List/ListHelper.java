/*
 * Loop-based list helpers that each return a new list, map, string or sum and leave the input list
 * unchanged. Each passed function runs once per item in list order, and a null list fails at its
 * first use.
 */
package com.velmeren.isskit.Helpers.List;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

public class ListHelper {
    public static <T, R> List<R> map(List<T> items, Function<T, R> mapper) {
        // Sized to the input, since map yields exactly one result per item.
        List<R> result = new ArrayList<>(items.size());
        for (T item : items) {
            result.add(mapper.apply(item));
        }
        return result;
    }

    public static <T> List<T> filter(List<T> items, Predicate<T> predicate) {
        List<T> result = new ArrayList<>();
        for (T item : items) {
            if (predicate.test(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Keys each item by the key function; a later item with the same key replaces an earlier one.
     */
    public static <K, T> Map<K, T> toMap(List<T> items, Function<T, K> key) {
        Map<K, T> result = new HashMap<>();
        for (T item : items) {
            result.put(key.apply(item), item);
        }
        return result;
    }

    public static String join(List<?> items, String separator) {
        StringJoiner result = new StringJoiner(separator);
        for (Object item : items) {
            // String.valueOf turns a null item into "null": [1, null] joined with ", " gives "1,
            // null".
            result.add(String.valueOf(item));
        }
        return result.toString();
    }

    public static <T> int sumInt(List<T> items, ToIntFunction<T> value) {
        int sum = 0;
        for (T item : items) {
            // The int total wraps silently once it passes Integer.MAX_VALUE.
            sum += value.applyAsInt(item);
        }
        return sum;
    }
}
