package com.jalvonor.common.search.engine.util;

import java.util.Map;

/**
 * The sync part's CollectionUtils under the engine's name (isEmpty(Collection), arrayToList are
 * inherited), plus the Map form the engine calls.
 */
public class CollectionUtils extends com.jalvonor.common.search.sync.utils.CollectionUtils {

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
