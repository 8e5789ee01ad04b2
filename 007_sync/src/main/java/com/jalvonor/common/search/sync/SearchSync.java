/*
 * Turns caller records into JSON documents and passes them, or ids to delete, to the static
 * DefaultSearchSync backend. Each constructor configures the backend's shared client and shared
 * config, so every SearchSync instance writes through whichever connection was set up last. save
 * builds a fixed set of fields from each record. It then adds extra fields by evaluating Spring
 * SpEL paths, taken from the config's ext-field properties, against the record's ext object. It
 * returns the backend's map of failed positions to reasons.
 */
package com.jalvonor.common.search.sync;

import com.alibaba.fastjson.JSONObject;
import com.jalvonor.common.search.sync.impl.DefaultSearchSync;
import com.jalvonor.common.search.sync.model.IndexInData;
import com.jalvonor.common.search.sync.utils.CollectionUtils;
import com.jalvonor.common.search.sync.utils.StringUtils;

import java.text.DateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public final class SearchSync {

    public enum FaildReason {

    }

    private static Logger logger = LoggerFactory.getLogger(SearchSync.class);

    /**
     * Uses the host, port and credentials already held in the config loaded when the backend class
     * initialized.
     */
    public SearchSync() {
        DefaultSearchSync.init();
    }

    /**
     * Clears the credentials of the shared config, so requests go out unsigned; host and port
     * overwrite the shared values.
     */
    public SearchSync(String host, int port) {
        DefaultSearchSync.init(host, port);
    }


    public SearchSync(String host, int port, String username, String password) {
        DefaultSearchSync.init(host, port, username, password);
    }


    /**
     * indexName becomes both the index name and the index type of the shared config.
     */
    public SearchSync(String host, int port, String username, String password, String indexName) {
        DefaultSearchSync.init(host, port, username, password, indexName);
    }


    public Map<Long, String> save(List<IndexInData> indexInDataList) {
        if (CollectionUtils.isEmpty(indexInDataList)) {
            throw new SearchSyncException("Parameter indexInDataList  must not empty.");
        }
        SpelExpressionParser parser = new SpelExpressionParser();
        List<String> jsonDataList = new ArrayList<>();
        // Null entries are dropped before conversion, so failure keys returned by the backend
        // count positions in the filtered list, not in indexInDataList.
        indexInDataList.stream().filter(item -> item != null).collect(Collectors.toList()).forEach(idxData -> {
            EvaluationContext context = new StandardEvaluationContext();
            context.setVariable("obj", idxData.getExtIndexObject());
            String spelPrefix = "#obj.";
            // A fresh copy of the config is fetched for every record, so changes made to any
            // earlier returned copy never affect this mapping.
            Properties prop = getSearchSyncConfig().getExtFieldToIndexProps();
            JSONObject jsonObject = new JSONObject();
            // Missing title and keywords become empty lists and missing mark and data become empty
            // strings, so these keys are always present in the JSON.
            jsonObject.put("title", (idxData.getTitle() == null ? Collections.emptyList() : idxData.getTitle()));
            jsonObject.put("keywords",(idxData.getKeywords() == null ? Collections.emptyList() : idxData.getKeywords()));
            jsonObject.put("mark", (idxData.getMark() == null ? "" : idxData.getMark()));
            jsonObject.put("weight", idxData.getWeight());
            jsonObject.put("bType", idxData.getbType());
            jsonObject.put("docId", idxData.getDocId());
            jsonObject.put("data", (idxData.getData() == null ? "" : idxData.getData()));
            // Stored as text in the JVM default locale's medium date-time format at conversion
            // time, not as a numeric timestamp.
            jsonObject.put("index_update_time", DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(Date.from(Instant.ofEpochMilli(System.currentTimeMillis()))));
            // Each property key names the output field, and its value is a path on the ext object
            // with an optional ':lowercase' suffix; value 'author.name:lowercase' evaluates
            // '#obj.author.name' and stores the result lowercased.
            for (Map.Entry<Object, Object> entry : prop.entrySet()) {
                try {
                    String[] pattern = entry.getValue().toString().split(":");
                    boolean wantLowercase = false;
                    String spel = spelPrefix + pattern[0];
                    //是否为小写选项
                    if (pattern.length == 2 && pattern[1].equalsIgnoreCase("lowercase")) {
                        wantLowercase = true;
                    }
                    Expression expr = parser.parseExpression(spel);
                    Object res = expr.getValue(context);
                    //需要返回小写处理
                    if (wantLowercase) {
                        // Lists and sets both come back as lists of lowercased toString values;
                        // other types are kept as evaluated.
                        if (res instanceof String) {
                            res = res.toString().toLowerCase();
                        } else if (res instanceof List) {
                            res = ((Collection) res).stream().map(value -> value.toString().toLowerCase()).collect(Collectors.toList());
                        } else if (res instanceof Set) {
                            res = ((Collection) res).stream().map(value -> value.toString().toLowerCase()).collect(Collectors.toList());
                        }
                    }
                    // A null result leaves the field out rather than writing a null.
                    if (res != null) {
                        jsonObject.put((String) entry.getKey(), res);
                    }
                } catch (Exception e) {
                    // A failure to parse or evaluate one path drops only that field; the rest of
                    // the record is still sent.
                    if (SearchSync.logger.isDebugEnabled()) {
                        SearchSync.logger.debug("Parse docId  {}  field '{}' failed  error msg :", idxData.getDocId(), entry.getValue(), e.getMessage());
                    }
                }
            }
            jsonDataList.add(jsonObject.toJSONString());
        });
        return DefaultSearchSync.save(jsonDataList);
    }

    /**
     * An empty id is rejected here; the backend returns how many documents were actually deleted.
     */
    public long deleteById(String id) {
        if (StringUtils.isEmpty(id)) {
            throw new SearchSyncException("Parameter id must not null.");
        }
        return DefaultSearchSync.deleteById(id);
    }

    public long deleteByIds(List<String> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            throw new SearchSyncException("Parameter ids must not null.");
        }
        // Blank ids are removed after the emptiness check above, so a list holding only blank ids
        // still passes that check.
        ids = ids.stream().filter(id -> !StringUtils.isEmpty(id)).collect(Collectors.toList());
        return DefaultSearchSync.deleteByIds(ids);
    }

    /**
     * Returns a clone of the shared config, so edits to it don't change how the backend saves or
     * deletes.
     */
    public SearchSyncConfig getSearchSyncConfig() {
        return DefaultSearchSync.getDefaultSearchSyncConfig();
    }

}
