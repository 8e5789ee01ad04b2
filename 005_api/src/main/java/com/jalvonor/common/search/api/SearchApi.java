/*
 * Public entry point for search suggestions, paged search and per-category counts. Each method
 * either looks up by content id or runs a keyword search, then hands off to the static
 * DefaultSearchApi methods with IndexOutData as the result type. The constructor builds the shared
 * search client that those static methods read, so a SearchApi must be constructed before any
 * query. Constructing another one replaces that client for every instance. Overloads without
 * SearchApiParams pass null, which means the default engine configuration is used unchanged.
 */
package com.jalvonor.common.search.api;

import com.jalvonor.common.search.api.impl.DefaultSearchApi;
import com.jalvonor.common.search.api.model.IndexOutData;
import com.jalvonor.common.search.api.utils.SearchApiUtils;
import com.jalvonor.common.search.engine.SearchApiResponse;
import com.jalvonor.common.search.engine.SearchEngineConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SearchApi {

    /**
     * Returns the configuration that DefaultSearchApi loads once from its properties file when the
     * class first initialises; callers get that shared object itself.
     */
    public SearchEngineConfig getDefaultConfig() {
        return DefaultSearchApi.getDefaultConfig();
    }

    /**
     * If both username and password are non-empty, requests are signed with them; if either is
     * null or empty, requests go out unsigned.
     */
    public SearchApi(String host, int port, String username, String password) {
        DefaultSearchApi.init(host, port, username, password);
    }

    /**
     * 搜索联想
     *
     * @param keyword
     * @param size
     * @return
     */
    public SearchApiResponse<IndexOutData> instantSearch(String keyword, int size) {
        return instantSearch(keyword, size, null);
    }

    /**
     * 搜索联想
     *
     * @param keyword
     * @param size
     * @param searchApiParams
     * @return
     */
    public SearchApiResponse<IndexOutData> instantSearch(String keyword, int size
            , SearchApiParams searchApiParams) {
        return DefaultSearchApi.instantSearch(keyword, size, IndexOutData.class, searchApiParams);
    }

    /**
     * 根据id查询数据以及搜索检索数据
     *
     * @param keyword
     * @param marks
     * @param pageId
     * @param pageSize
     * @param isSearchForId
     * @return
     */
    public SearchApiResponse<IndexOutData> matchSearch(String keyword
            , List<String> marks, int pageId, int pageSize, boolean... isSearchForId) {
        return matchSearch(keyword, marks, pageId, pageSize, null, isSearchForId);
    }

    /**
     * 根据id查询数据以及搜索检索数据
     *
     * @param keyword
     * @param marks
     * @param pageId
     * @param pageSize
     * @param searchApiParams
     * @param isSearchForId
     * @return
     */
    public SearchApiResponse<IndexOutData> matchSearch(String keyword
            , List<String> marks, int pageId, int pageSize, SearchApiParams searchApiParams, boolean... isSearchForId) {
        // The id path is taken when the first flag is true, or when the keyword itself is
        // recognised as a content id; any flags after the first are ignored. On the id path pageId
        // and pageSize are not passed on.
        if ((isSearchForId.length > 0 && isSearchForId[0]) || SearchApiUtils.isSearchByContentId(keyword)) {
            //通过id查询
            return DefaultSearchApi.matchSearchForContentId(keyword, marks, IndexOutData.class, searchApiParams);
        } else {
            //普通查询
            return DefaultSearchApi.matchSearch(pageId, pageSize, keyword, marks, IndexOutData.class, searchApiParams);
        }
    }

    /**
     * 统计各个板块内容数量
     *
     * @param keyword
     * @param marks
     * @param isSearchForId
     * @return
     */
    public Map<String, Long> matchCount(String keyword, List<String> marks, boolean... isSearchForId) {
        return matchCount(keyword, marks, null, isSearchForId);
    }

    /**
     * 统计各个板块内容数量
     * marks仅在按id查询时起作用
     *
     * @param keyword
     * @param marks
     * @param searchApiParams
     * @param isSearchForId
     * @return
     */
    public Map<String, Long> matchCount(String keyword, List<String> marks
            , SearchApiParams searchApiParams, boolean... isSearchForId) {
        // On the id path each category is queried separately with a one-element mark list, so N
        // marks cost N requests and each map entry holds that request's hit total. For example,
        // marks [movies, video] give two calls and a map with exactly those two keys.
        if ((isSearchForId.length > 0 && isSearchForId[0]) || SearchApiUtils.isSearchByContentId(keyword)) {
            //如果是通过id查询的，此时修改id查询一种，对返回内容做统计处理
            Map<String, Long> matchCountResponse = new HashMap<>();
            if (marks == null || marks.isEmpty()) {
                // With no marks given, all seven categories are counted; this fixed-size list is
                // only iterated, never modified.
                marks = Arrays.asList("movies", "series", "celebs", "user", "video", "article", "list");
            }
            for (String mark : marks) {
                List<String> tmpMarks = new ArrayList<>();
                tmpMarks.add(mark);
                SearchApiResponse<IndexOutData> responseData = DefaultSearchApi.matchSearchForContentId(keyword, tmpMarks, IndexOutData.class, searchApiParams);
                matchCountResponse.put(mark, responseData.getHitTotal());
            }
            return matchCountResponse;
        }
        // The keyword path ignores marks, so the engine-side count decides which keys the map
        // contains.
        return DefaultSearchApi.matchCount(keyword, searchApiParams);
    }

    /**
     * 搜索联想 严格模糊匹配
     *
     * @param keyword
     * @param size
     * @param searchApiParams
     * @return
     */
    public SearchApiResponse<IndexOutData> strictInstantSearch(String keyword, int size
            , SearchApiParams searchApiParams) {
        return DefaultSearchApi.strictInstantSearch(keyword, size, IndexOutData.class, searchApiParams);
    }

    /**
     * 根据id查询数据以及搜索检索数据 严格模糊匹配
     *
     * @param keyword
     * @param marks
     * @param pageId
     * @param pageSize
     * @param searchApiParams
     * @return
     */
    public SearchApiResponse<IndexOutData> strictMatchSearch(String keyword
            , List<String> marks, int pageId, int pageSize, SearchApiParams searchApiParams) {
        // Unlike matchSearch, there is no flag to force the id path; only the form of the keyword
        // decides.
        if (SearchApiUtils.isSearchByContentId(keyword)) {
            //通过id查询
            return DefaultSearchApi.matchSearchForContentId(keyword, marks, IndexOutData.class, searchApiParams);
        } else {
            //普通查询
            return DefaultSearchApi.strictMatchSearch(pageId, pageSize, keyword, marks, IndexOutData.class, searchApiParams);
        }
    }

    /**
     * 统计各个板块内容数量
     * marks仅在按id查询时起作用
     *
     * @param keyword
     * @param marks
     * @param searchApiParams
     * @return
     */
    public Map<String, Long> strictMatchCount(String keyword, List<String> marks
            , SearchApiParams searchApiParams) {
        // Counts per category in the same way as matchCount; only the non-id fallback differs,
        // using the strict count.
        if (SearchApiUtils.isSearchByContentId(keyword)) {
            //如果是通过id查询的，此时修改id查询一种，对返回内容做统计处理
            Map<String, Long> matchCountResponse = new HashMap<>();
            if (marks == null || marks.isEmpty()) {
                marks = Arrays.asList("movies", "series", "celebs", "user", "video", "article", "list");
            }
            for (String mark : marks) {
                List<String> tmpMarks = new ArrayList<>();
                tmpMarks.add(mark);
                SearchApiResponse<IndexOutData> responseData = DefaultSearchApi.matchSearchForContentId(keyword, tmpMarks, IndexOutData.class, searchApiParams);
                matchCountResponse.put(mark, responseData.getHitTotal());
            }
            return matchCountResponse;
        }
        return DefaultSearchApi.strictMatchCount(keyword, searchApiParams);
    }
}
