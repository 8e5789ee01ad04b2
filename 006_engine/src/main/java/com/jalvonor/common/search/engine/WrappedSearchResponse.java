/*
 * Copies an Elasticsearch SearchResponse into a subclass that can carry paging and matched-query
 * data. wrap reads the source response's private fields through SearchUtils and passes them to the
 * constructor. It then writes the same values again straight into SearchResponse's declared fields
 * by memory offset, using an Unsafe instance that the static initializer obtains. The added state
 * is lastIndex, which callers rebuild from the request context, the abandoned-hit count, and a map
 * from matched query names to highlight field names.
 */
package com.jalvonor.common.search.engine;

import com.jalvonor.common.search.engine.util.SearchUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchResponseSections;
import org.elasticsearch.action.search.ShardSearchFailure;
import org.elasticsearch.common.Strings;

import sun.misc.Unsafe;

public class WrappedSearchResponse extends SearchResponse {
    /**
     * Absolute index just past the last consumed hit, counting abandoned hits; it stays 0 until
     * rebuildLastIndex is called.
     */
    private int lastIndex = 0;
    private int abandonedHitsCount = 0;

    private SearchResponse originResponse;
    private Map<String, List<String>> matchedQueryHightFieldNameMap=new HashMap<>();

    private WrappedSearchResponse() {
        super(null, null, 0, 0, 0, 0, null, null);
    }

    private WrappedSearchResponse(SearchResponseSections internalResponse, String scrollId, int totalShards, int successfulShards, int skippedShards, long tookInMillis, ShardSearchFailure[] shardFailures, Clusters clusters) {
        super(internalResponse, scrollId, totalShards, successfulShards, skippedShards, tookInMillis, shardFailures, clusters);
    }

    @Override
    public String toString() {
        return Strings.toString(this);
    }

    public int getLastIndex() {
        return lastIndex;
    }

    /**
     * Adds the request's start offset, the number of hits on this page and the abandoned count.
     * For example, from 20 with 10 hits and 3 abandoned gives 33, so setAbandonedHitsCount should
     * be called before this for the result to include them.
     */
    public void rebuildLastIndex(RequestContext context) {
        int from = context.fromIndex();
        this.lastIndex = from + this.getHits().getHits().length + abandonedHitsCount;
    }

    public int getAbandonedHitsCount() {
        return abandonedHitsCount;
    }

    public void setAbandonedHitsCount(int abandonedHitsCount) {
        this.abandonedHitsCount = abandonedHitsCount;
    }


    /**
     * The SearchUtils.getLong call in the constructor arguments sits outside the try, so a missing
     * tookInMillis field escapes as a checked NoSuchFieldException and not as a RuntimeException.
     */
    public static WrappedSearchResponse wrap(SearchResponse response) throws NoSuchFieldException {
        SearchResponseSections internalResponse = (SearchResponseSections) SearchUtils.getObject(response, "internalResponse");
        WrappedSearchResponse newInstance = new WrappedSearchResponse(internalResponse, response.getScrollId(),
                response.getTotalShards(), response.getSuccessfulShards(), response.getSkippedShards(), SearchUtils.getLong(response, "tookInMillis"), response.getShardFailures(), response.getClusters());

        // Each write targets a field declared on the direct superclass. If one of those names is
        // absent, the NoSuchFieldException is wrapped in a RuntimeException.
        try {
            newInstance.putObject(newInstance, "scrollId", response.getScrollId());
            newInstance.putObject(newInstance, "clusters", response.getClusters());
            newInstance.putInt(newInstance, "totalShards", response.getTotalShards());
            newInstance.putObject(newInstance, "internalResponse", SearchUtils.getObject(response, "internalResponse"));
            newInstance.putInt(newInstance, "successfulShards", SearchUtils.getInt(response, "successfulShards"));
            newInstance.putInt(newInstance, "skippedShards", SearchUtils.getInt(response, "skippedShards"));
            newInstance.putObject(newInstance, "shardFailures", SearchUtils.getObject(response, "shardFailures"));
            newInstance.putLong(newInstance, "tookInMillis", SearchUtils.getLong(response, "tookInMillis"));
            newInstance.remoteAddress(response.remoteAddress());
        } catch (Exception e) {
            throw new RuntimeException(e);

        }
        return newInstance;

    }

    /**
     * getSuperclass() resolves to SearchResponse only while o is exactly a WrappedSearchResponse.
     * A further subclass would look in this class and fail with NoSuchFieldException. The value is
     * stored by raw offset with no type check.
     */
    private void putObject(Object o, String fieldName, Object value) throws NoSuchFieldException {
        Field targetField = o.getClass().getSuperclass().getDeclaredField(fieldName);
        long histFieldOffset = unsafe.objectFieldOffset(targetField);
        unsafe.putObject(o, histFieldOffset, value);
    }

    private void putLong(Object o, String fieldName, long value) throws NoSuchFieldException {
        Field targetField = o.getClass().getSuperclass().getDeclaredField(fieldName);
        long histFieldOffset = unsafe.objectFieldOffset(targetField);
        unsafe.putLong(o, histFieldOffset, value);
    }

    private void putInt(Object o, String fieldName, int value) throws NoSuchFieldException {
        Field targetField = o.getClass().getSuperclass().getDeclaredField(fieldName);
        long histFieldOffset = unsafe.objectFieldOffset(targetField);
        unsafe.putInt(o, histFieldOffset, value);
    }

    /**
     * Shared by the three put methods and set once during class initialization.
     */
    static Unsafe unsafe;

    static {
        // Reads the private static theUnsafe singleton by reflection. Any failure becomes an
        // Error, so loading this class fails.
        try {
            Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            unsafe = (Unsafe) theUnsafe.get(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new Error(e);
        }
    }

    public Map<String, List<String>> getMatchedQueryHightFieldNameMap() {
        return matchedQueryHightFieldNameMap;
    }

    /**
     * Stores the caller's map itself, so later changes the caller makes to it show up here.
     */
    public void setMatchedQueryHightFieldNameMap(Map<String, List<String>> matchedQueryHightFieldNameMap) {
        this.matchedQueryHightFieldNameMap = matchedQueryHightFieldNameMap;
    }
}
