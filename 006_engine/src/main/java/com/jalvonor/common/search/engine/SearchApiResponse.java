/*
 * Carries a search result back to callers: hit counts, suggestion predictions, the returned items,
 * free-form attachments and per-stage timing in StageInfo. StageInfo holds up to two query passes,
 * and a second pass is marked only through secondQueryInfo.
 */
package com.jalvonor.common.search.engine;

import com.jalvonor.common.search.engine.zsymspell.SymSpell;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@Data
public final class SearchApiResponse<T> implements Serializable {
    private long tookTime;
    private long hitTotal;
    private long hitCount;
    private StageInfo stageInfo = new StageInfo();
    private List<SymSpell.SuggestItem> predictions;
    /**
     * LinkedHashSet keeps the insertion order of items and drops any item equal to one already
     * present.
     */
    private LinkedHashSet<T> source = new LinkedHashSet<>();
    private Map<String, Object> attachments = new HashMap<>();

    public Object getAttachment(String key) {
        return attachments.get(key);
    }

    public void putAttachment(String key, Object value) {
        attachments.put(key, value);
    }

    @Override
    public String toString() {
        // An explicit toString takes precedence over the one @Data would generate. This version
        // prints every field by reflection.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    @Data
    public static class StageInfo implements Serializable {
        private long tsRecvReq = 0;
        private long tsSendResp = 0;
        private long tsQ1Start = 0;
        private long tsQ1End = 0;
        private long took1 = 0;
        private boolean query2nd = false;
        private long tsQ2Start = 0;
        private long tsQ2End = 0;
        private long took2 = 0;
        private long predictTook = 0;

        /**
         * Records only the first pass and leaves query2nd untouched.
         */
        public void firstQueryInfo(long took, long startTime, long endTime) {
            this.took1 = took;
            this.tsQ1Start = startTime;
            this.tsQ1End = endTime;
        }

        /**
         * Also sets query2nd, so a false value there means no second pass was recorded.
         */
        public void secondQueryInfo(long took, long startTime, long endTime) {
            this.query2nd = true;
            this.took2 = took;
            this.tsQ2Start = startTime;
            this.tsQ2End = endTime;
        }
    }
}
