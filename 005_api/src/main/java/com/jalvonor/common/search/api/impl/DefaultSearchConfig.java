/*
 * Reads search engine defaults from a properties resource into a SearchEngineConfig. The
 * resource-path overload locates the stream, the stream overload parses it into Properties, and
 * the private overload maps each key to a setter. When a key is absent, that setter gets a
 * built-in default.
 */
package com.jalvonor.common.search.api.impl;

import com.jalvonor.common.search.engine.SearchEngineConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

public class DefaultSearchConfig {
    public static SearchEngineConfig initFromConfig(String configResource) throws IOException {
        // try-with-resources closes the stream after parsing, also when load throws.
        try (InputStream stream = getConfigStream(configResource)) {
            return initFromConfig(stream);
        }
    }

    public static SearchEngineConfig initFromConfig(InputStream stream) throws IOException {
        Properties props = new Properties();
        props.load(stream);

        return initFromConfig(props);
    }

    /**
     * Lookup goes first through this class, where a leading slash means the classpath root, then
     * through the parent of this class's loader. An IOException naming the resource is raised only
     * when both return null.
     */
    private static InputStream getConfigStream(String resource) throws IOException {
        InputStream ins = DefaultSearchConfig.class.getResourceAsStream(resource);
        if (ins == null) {
            ins = DefaultSearchConfig.class.getClassLoader().getParent().getResourceAsStream(resource);
        }

        if (ins == null) {
            throw new IOException("Cannot find " + resource + " !!!");
        }
        return ins;
    }

    private static SearchEngineConfig initFromConfig(Properties props) {
        SearchEngineConfig settings = new SearchEngineConfig();
        // Absent keys fall back to the second argument. A key present with a malformed number
        // makes the parse call throw NumberFormatException, and any boolean value other than a
        // case-insensitive 'true' becomes false.
        settings.setHighlightPostTag(props.getProperty("search.engine.highlight.post-tag", "</em>"));
        settings.setHighlightPreTag(props.getProperty("search.engine.highlight.pre-tag", "<em>"));
        settings.setIndexName(props.getProperty("search.engine.index.name", SearchEngineConfig.DEFAULT_INDEX_NAME));
        settings.setMatchMainIndexFieldName(props.getProperty("search.engine.index.main-indic-field-name", "mainTitle"));
        settings.setClassifyFieldName(props.getProperty("search.engine.index.classify-field-name", "mark"));
        // With the default score expression and weight 50, (50+100)/50 = 3 and 3 squared is 9, so
        // the relevance score is multiplied by 9; weight 0 gives a factor of 4.
        settings.setScoreExpress(props.getProperty("search.engine.index.score-express", "_score*(Math.pow((doc['weight'].value+100.0)/50,2))"));
        settings.setEnableTimeFilter(Boolean.parseBoolean(props.getProperty("search.engine.enable-time-filter", "false")));
        settings.setWeightFieldName(props.getProperty("search.engine.index.weight-field-name", "weight"));
        settings.setWeightThreshold(Float.parseFloat(props.getProperty("search.engine.weight-threshold", "4.000001")));
        settings.setCelebsWeightThreshold(Float.parseFloat(props.getProperty("search.engine.celebs-weight-threshold", "8.00001")));
        settings.setEnableTurningRankerNewSort(Boolean.parseBoolean(props.getProperty("search.api.enable-tunning-ranker-new-sort", "true")));
        settings.setVideoWeightThreshold(Float.parseFloat(props.getProperty("search.engine.video-weight-threshold", "18.00001")));
        // There is no fallback here: without the key, the time-filter field name stays null.
        settings.setTimeFilterFieldName(props.getProperty("search.engine.time-filter-field-name", null));
        settings.setDocumentIdentifyFieldName(props.getProperty("search.engine.index.document-identify-field-name", "docId"));


        settings.setOpenHighlight(Boolean.parseBoolean(props.getProperty("search.api.open-highlight", "true")));

        // The value is split on commas with no trimming, so 'title, keywords' yields ' keywords'
        // with a leading space; the resulting list has a fixed size.
        String highlightFieldsName = props.getProperty("search.engine.highlight-fields-name", "title,keywords");
        settings.setHighlightFieldsName(Arrays.asList(highlightFieldsName.split(",")));
        settings.setDocumentIdentifyFieldName(props.getProperty("search.engine.index.document-identify-field-name", "docId"));
        settings.setOpenHiddenContent(Boolean.parseBoolean(props.getProperty("search.api.open-hidden-content", "true")));
        settings.setMatcherFuzzyTermLetterLimit(Integer.parseInt(props.getProperty("search.engine.matcher-fuzzy-term-letter-limit", "20")));
        settings.setMatcherSentenceLetterLimit(Integer.parseInt(props.getProperty("search.engine.matcher-sentence-letter-limit", "512")));
        return settings;
    }
}
