/*
 * Null-tolerant helpers: isEmpty treats null like an empty collection, and arrayToList copies any
 * array into a new list by reflection.
 */
package com.jalvonor.common.search.sync.utils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /** A mutable list of the array's elements; empty for null. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List arrayToList(Object source) {
        List list = new ArrayList();
        if (source != null) {
            // Array.get boxes primitive elements, so int[]{1, 2} gives a list of Integer 1 and 2;
            // a source that is not an array throws IllegalArgumentException.
            for (int i = 0; i < Array.getLength(source); i++) {
                list.add(Array.get(source, i));
            }
        }
        return list;
    }
}
