/*
 * Contract for all rankers; getType tells callers whether a ranker is inline or post, following
 * RANKER_TYPE.
 */
package com.jalvonor.common.search.engine.ranker;

public interface ScoreRanker {
    int getType();

    public enum RANKER_TYPE {
        ONLINE_SCORERANKER(1),
        POST_SCORERANKER(2);

        private RANKER_TYPE(int value) {
            this.value = value;
        }

        private int value;
    }
}
