/*
 * Ways to combine nested hit scores, mapped onto Lucene's ScoreMode.
 */
package com.jalvonor.common.search.engine.matcher;

public enum HitScoreMode {
    None,
    Avg,
    Max,
    Total,
    Min;
}
