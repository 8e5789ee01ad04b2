/*
 * Runs four searches in parallel for one keyword, under the marks meta, article, video and user,
 * and merges their hits into one page with a fixed layout. Meta hits stay in engine order within
 * their ranker group. Article, video and user hits are pooled as "ugc", grouped by ranker type and
 * sorted by score. Articles are also kept in a separate list. The page loop pulls items from these
 * lists in turn, removing each taken item from every list that holds it, so no item appears twice
 * on a page. The response carries the final page's objects together with totals summed or maxed
 * across the four searches.
 */
package com.jalvonor.common.search.api.impl;

import com.jalvonor.common.search.engine.RequestParams;
import com.jalvonor.common.search.engine.SearchApiResponse;
import com.jalvonor.common.search.engine.SearchEngineConfig;
import com.jalvonor.common.search.engine.facade.PeliplatBizFacade;
import com.jalvonor.common.search.engine.util.SearchUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

/**
 * 重排序分发器
 */
public class PeliplatReorderUGCAll {

    /**
     * Used by every SearchWork task, which is an inner class and reads this field from the
     * enclosing instance.
     */
    private final PeliplatBizFacade peliplatBizFacade;

    // 查询专用池
    private static ExecutorService allSearchExecPool = null;

    static {
        // 自定义线程池专门用于多线程查询
        final ThreadFactory namedThreadFactory = new BasicThreadFactory.Builder().namingPattern("ALL-Search-").build();
        // A static pool shared by all instances: 5 core threads, then a queue of 1024, with
        // threads up to 200 added only once that queue is full. Past that, AbortPolicy makes
        // submit throw RejectedExecutionException.
        allSearchExecPool = new ThreadPoolExecutor(5, 200, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(1024), namedThreadFactory, new ThreadPoolExecutor.AbortPolicy());
    }

    public PeliplatReorderUGCAll(PeliplatBizFacade peliplatBizFacade) {
        this.peliplatBizFacade = peliplatBizFacade;
    }

    /**
     * 检索ugcall模块
     */
    public <T> SearchApiResponse<T> matchSearchForUGCALL(final int pageId, final int pageSize, final String keyword, final List<String> marks,
                                                         final Class<T> indexDataClazz, final SearchEngineConfig config, final RequestParams requestParam) throws ExecutionException, InterruptedException, NoSuchFieldException {

        // 对meta/article/video/user多线程查询
        final SearchWork<T> metaSearchWork = new SearchWork<T>(1, 100, keyword, "meta", indexDataClazz, config, requestParam);
        // Each search asks the engine for page 1 only: up to 100 meta hits and 30 each of the
        // others. Deep pages therefore run out of items: with 30 articles at 3 per page, articles
        // are used up after page 10.
        final SearchWork<T> articleSearchWork = new SearchWork<T>(1, 30, keyword, "article", indexDataClazz, config, requestParam);
        final SearchWork<T> videoSearchWork = new SearchWork<T>(1, 30, keyword, "video", indexDataClazz, config, requestParam);
        final SearchWork<T> userSearchWork = new SearchWork<T>(1, 30, keyword, "user", indexDataClazz, config, requestParam);

        // All four tasks are submitted before any get, so the searches overlap.
        final Future<SearchApiResponse<T>> meaSearchWorkFuture = allSearchExecPool.submit(metaSearchWork);
        final Future<SearchApiResponse<T>> articleSearchWorkFuture = allSearchExecPool.submit(articleSearchWork);
        final Future<SearchApiResponse<T>> videoSearchWorkFuture = allSearchExecPool.submit(videoSearchWork);
        final Future<SearchApiResponse<T>> userSearchWorkFuture = allSearchExecPool.submit(userSearchWork);

        // Each get blocks without a timeout. A task failure surfaces here as ExecutionException,
        // and the results that follow are not read.
        final SearchApiResponse<T> metaResult = meaSearchWorkFuture.get();
        final SearchApiResponse<T> articleResult = articleSearchWorkFuture.get();
        final SearchApiResponse<T> videoResult = videoSearchWorkFuture.get();
        final SearchApiResponse<T> userResult = userSearchWorkFuture.get();

        final List<WrapResponseItem<T>> metaList = wrap(metaResult);
        // ugcList pools article, video and user hits. articleList wraps the same article objects
        // again, and because equals compares only the wrapped object, removing an item from one
        // list also matches it in the other.
        final List<WrapResponseItem<T>> ugcList = reSortList(articleResult, videoResult, userResult);
        final List<WrapResponseItem<T>> articleList = reSortList(articleResult);

        final List<WrapResponseItem<T>> finalList = new ArrayList<>();

        List<WrapResponseItem<T>> top3ArticleList = new ArrayList<>();
        List<WrapResponseItem<T>> top7MetaList = new ArrayList<>();
        List<WrapResponseItem<T>> top5UgcList = new ArrayList<>();
        List<WrapResponseItem<T>> tailList = new ArrayList<>();

        // Earlier pages are built only to consume their items. Each pass replaces the four slot
        // lists, so only the pass for pageId survives. With pageId 0 or less the loop never runs
        // and the page is empty.
        for (int pageIndex = 0; pageIndex < pageId; pageIndex++) {

            //取3article
            top3ArticleList = new ArrayList<>();
            // Takes up to three of the best remaining articles. They are also removed from ugcList
            // so they cannot reappear as ugc.
            for (int i = 0; i < 3 && i < articleList.size(); i++) {
                top3ArticleList.add(articleList.get(i));
            }
            articleList.removeAll(top3ArticleList);
            ugcList.removeAll(top3ArticleList);

            //补7meta
            top7MetaList = new ArrayList<>();
            // Takes up to seven meta hits from the head of metaList.
            for (int i = 0; i < 7 && i < metaList.size(); i++) {
                top7MetaList.add(metaList.get(i));
            }
            metaList.removeAll(top7MetaList);

            //取后5ugc
            top5UgcList = new ArrayList<>();
            // Because ugcList lost the chosen articles above, these five are video, user or
            // further article hits. Taken articles are dropped from articleList as well.
            for (int i = 0; i < 5 && i < ugcList.size(); i++) {
                top5UgcList.add(ugcList.get(i));
            }

            ugcList.removeAll(top5UgcList);
            articleList.removeAll(top5UgcList);

            //再取后5meta
            tailList = new ArrayList<>();
            // Five more meta hits go into the tail slot. Later fills append to this same list.
            for (int i = 0; i < 5 && i < metaList.size(); i++) {
                tailList.add(metaList.get(i));
            }
            metaList.removeAll(tailList);

            //补足pageSize 取meta
            int tailSize = pageSize - top7MetaList.size() - top3ArticleList.size() - top5UgcList.size() - tailList.size();
            // Fills any room left after 7+3+5+5 items with more meta. For pageSize 20 with all
            // slots full, tailSize is 0 and nothing is added. For pageSize 25 it is 5.
            for (int i = 0; i < tailSize && i < metaList.size(); i++) {
                tailList.add(metaList.get(i));
            }
            metaList.removeAll(tailList);

            //补足pageSize 取ugc
            tailSize = pageSize - top7MetaList.size() - top3ArticleList.size() - top5UgcList.size() - tailList.size();
            // Fills any gap that meta could not cover with ugc. For example, with pageSize 25 and
            // only 2 meta left, tailSize here becomes 3.
            for (int i = 0; i < tailSize && i < ugcList.size(); i++) {
                tailList.add(ugcList.get(i));
            }
            // Removing the tail from articleList and ugcList keeps later passes from reusing those
            // ugc items.
            articleList.removeAll(tailList);
            ugcList.removeAll(tailList);
        }

        // Output order differs from the order of selection: seven meta first, then three articles,
        // five ugc, and the tail.
        finalList.addAll(top7MetaList);
        finalList.addAll(top3ArticleList);
        finalList.addAll(top5UgcList);
        finalList.addAll(tailList);

        final SearchApiResponse<T> searchApiResponse = new SearchApiResponse<>();
        // hitCount counts wrapped items. The LinkedHashSet keeps page order but holds one copy of
        // any object that appears twice, so its size can be smaller.
        searchApiResponse.setHitCount(finalList.size());
        final LinkedHashSet<T> finalSourceSet = new LinkedHashSet<>();
        for (final WrapResponseItem<T> item : finalList
                ) {
            finalSourceSet.add(item.getObj());
        }
        searchApiResponse.setSource(finalSourceSet);
        // hitTotal is the sum of the four searches' totals, not the length of the merged page.
        searchApiResponse.setHitTotal(metaResult.getHitTotal() + articleResult.getHitTotal() + videoResult.getHitTotal() + userResult.getHitTotal());
        long tookTime = 0L;
        // The searches ran concurrently, so the reported time is the slowest of the four rather
        // than their sum.
        tookTime = Math.max(metaResult.getTookTime(), tookTime);
        tookTime = articleResult.getTookTime() > tookTime ? articleResult.getTookTime() : tookTime;
        tookTime = videoResult.getTookTime() > tookTime ? videoResult.getTookTime() : tookTime;
        tookTime = userResult.getTookTime() > tookTime ? userResult.getTookTime() : tookTime;
        searchApiResponse.setTookTime(tookTime);
        return searchApiResponse;
    }

    /**
     * 包装
     */
    private <T> List<WrapResponseItem<T>> wrap(final SearchApiResponse<T> targetSets) throws NoSuchFieldException {
        // Splits hits into three ranker groups but does not sort them, so each group keeps the
        // engine's order.
        final List<WrapResponseItem<T>> sameWordRankedList = new ArrayList<>();
        final List<WrapResponseItem<T>> sameWordLowCreditRankedList = new ArrayList<>();
        final List<WrapResponseItem<T>> otherRankedList = new ArrayList<>();

        // Both values returned by SearchUtils.getObject are cast to String. A non-String value
        // throws ClassCastException, and text that is not a number throws NumberFormatException. A
        // null rankerType counts as "other", and a null or empty newScore counts as 0.
        for (final T obj : targetSets.getSource()) {
            final Object objRankerType = SearchUtils.getObject(obj, "rankerType");
            final Object objNewScore = SearchUtils.getObject(obj, "newScore");
            final String rankerType = objRankerType == null ? "other" : (String) objRankerType;
            float newScore = 0f;
            if (objNewScore == null || "".equalsIgnoreCase((String) objNewScore)) {
                newScore = 0f;
            } else {
                newScore = Float.parseFloat((String) objNewScore);
            }
            // The match ignores case, so "SAMEWORD" also lands in the first group.
            if (rankerType.equalsIgnoreCase("sameWord")) {
                sameWordRankedList.add(new WrapResponseItem<>(obj, newScore, rankerType));
            } else if (rankerType.equalsIgnoreCase("lowCreditSameWord")) {
                sameWordLowCreditRankedList.add(new WrapResponseItem<>(obj, newScore, rankerType));
            } else {
                otherRankedList.add(new WrapResponseItem<>(obj, newScore, rankerType));
            }
        }
        // Groups are concatenated in rank order: sameWord, then lowCreditSameWord, then everything
        // else.
        final List<WrapResponseItem<T>> sortedItemList = new ArrayList<>();
        sortedItemList.addAll(sameWordRankedList);
        sortedItemList.addAll(sameWordLowCreditRankedList);
        sortedItemList.addAll(otherRankedList);

        return sortedItemList;
    }

    /**
     * 统计重排序
     */
    @SafeVarargs
    private final <T> List<WrapResponseItem<T>> reSortList(final SearchApiResponse<T>... targetSets) throws NoSuchFieldException {
        // Unlike wrap, this pools hits from every response passed in before grouping, so scores
        // from different searches compete within the same group.
        final List<WrapResponseItem<T>> sameWordRankedList = new ArrayList<>();
        final List<WrapResponseItem<T>> sameWordLowCreditRankedList = new ArrayList<>();
        final List<WrapResponseItem<T>> otherRankedList = new ArrayList<>();

        for (final SearchApiResponse<T> set : targetSets
                ) {
            for (final T obj : set.getSource()) {
                final Object objRankerType = SearchUtils.getObject(obj, "rankerType");
                final Object objNewScore = SearchUtils.getObject(obj, "newScore");
                final String rankerType = objRankerType == null ? "other" : (String) objRankerType;
                float newScore = 0f;
                if (objNewScore == null || "".equalsIgnoreCase((String) objNewScore)) {
                    newScore = 0f;
                } else {
                    newScore = Float.parseFloat((String) objNewScore);
                }
                if ("sameWord".equalsIgnoreCase(rankerType)) {
                    sameWordRankedList.add(new WrapResponseItem<>(obj, newScore, rankerType));
                } else if ("lowCreditSameWord".equalsIgnoreCase(rankerType)) {
                    sameWordLowCreditRankedList.add(new WrapResponseItem<>(obj, newScore, rankerType));
                } else {
                    otherRankedList.add(new WrapResponseItem<>(obj, newScore, rankerType));
                }
            }
        }
        //排序
        sameWordRankedList.sort((p1, p2) -> Float.compare(p2.getNewScore(), p1.getNewScore()));
        // Sorts by newScore, highest first. For example, scores 0.2, 0.9, 0.5 become 0.9, 0.5,
        // 0.2. List.sort is stable, so ties keep argument order, then source order.
        sameWordLowCreditRankedList.sort((p1, p2) -> Float.compare(p2.getNewScore(), p1.getNewScore()));
        otherRankedList.sort((p1, p2) -> Float.compare(p2.getNewScore(), p1.getNewScore()));

        final List<WrapResponseItem<T>> sortedItemList = new ArrayList<>();
        sortedItemList.addAll(sameWordRankedList);
        sortedItemList.addAll(sameWordLowCreditRankedList);
        sortedItemList.addAll(otherRankedList);
        return sortedItemList;
    }

    /**
     * Pairs a hit with its parsed score and ranker type, so sorting and grouping do not read the
     * hit's fields again.
     */
    private static class WrapResponseItem<T> {
        private T obj;
        private float newScore;
        private String rankerType;

        public WrapResponseItem(final T obj, final float newScore, final String rankerType) {
            this.obj = obj;
            this.newScore = newScore;
            this.rankerType = rankerType;
        }

        /**
         * Equality depends only on the wrapped object, ignoring score and ranker type. removeAll
         * relies on this to match items across lists built from separate wrappers.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == null) {
                return false;
            }

            if (!(o instanceof PeliplatReorderUGCAll.WrapResponseItem<?>)) {
                return false;
            }
            final WrapResponseItem<T> targetItem = (WrapResponseItem<T>) o;
            return targetItem.getObj().equals(this.obj);
        }

        public int hasCode() {
            return this.obj.hashCode();
        }

        public T getObj() {
            return this.obj;
        }

        public float getNewScore() {
            return this.newScore;
        }

        public String getRankerType() {
            return this.rankerType;
        }

        public void setObj(final T obj) {
            this.obj = obj;
        }

        public void setNewScore(final float newScore) {
            this.newScore = newScore;
        }

        public void setRankerType(final String rankerType) {
            this.rankerType = rankerType;
        }

        @Override
        public String toString() {
            return "PeliplatReorderUGCAll.WrapResponseItem(obj=" + this.getObj() + ", newScore=" + this.getNewScore() + ", rankerType=" + this.getRankerType() + ")";
        }
    }

    /**
     * One search for a single mark. It is a Callable so the pool can run it and return the
     * engine's response through a Future.
     */
    private class SearchWork<T> implements Callable<SearchApiResponse<T>> {
        private final String keyword;
        private final int pageSize;
        private final String mark;
        private final int pageId;
        private final Class<T> indexDataClazz;
        private final SearchEngineConfig config;
        private final RequestParams requestParams;

        public SearchWork(final int pageId, final int pageSize, final String keyword, final String mark, final Class<T> indexDataClazz, final SearchEngineConfig config, final RequestParams requestParams) {
            this.pageSize = pageSize;
            this.keyword = keyword;
            this.mark = mark;
            this.pageId = pageId;
            this.config = config;
            this.indexDataClazz = indexDataClazz;
            this.requestParams = requestParams;
        }

        @Override
        public SearchApiResponse<T> call() {
            final List<String> marks = new ArrayList<>();
            marks.add(this.mark);
            // The mark is wrapped in a one-element list, so each task queries exactly one
            // category.
            return peliplatBizFacade.matchSearch(pageId, pageSize, keyword, marks, indexDataClazz, config, requestParams);
        }
    }
}
