/*
 * Builds a SearchApiConfig from properties. A resource name is resolved to a stream, the stream is
 * loaded into Properties, and each known key is read with a default and passed to the matching
 * setter. Numbers are parsed here, so a malformed numeric value makes the whole load fail.
 */
package com.jalvonor.common.search.api.impl;

import com.jalvonor.common.search.api.SearchApiConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

/**
 * 
 * 描述 : 默认的Config Loader
 */
public class DefaultSearchApiConfig {

    public static final SearchApiConfig initFromConfig(String configResource) throws IOException {
        // Try-with-resources closes the stream even when loading fails, while the InputStream
        // overload leaves closing its stream to the caller.
        try (InputStream stream = getConfigStream(configResource)) {
            return initFromConfig(stream);
        }
    }

    public static final SearchApiConfig initFromConfig(InputStream stream) throws IOException {
        Properties props = new Properties();
        props.load(stream);
        return DefaultSearchApiConfig.initFromConfig(props);
    }

    private static InputStream getConfigStream(String resource) throws IOException {
        // A name without a leading slash resolves relative to this class's package. If nothing is
        // found, the parent of this class's loader is tried before IOException is thrown.
        InputStream configStream = DefaultSearchApiConfig.class.getResourceAsStream(resource);
        if (configStream == null) {
            configStream = DefaultSearchApiConfig.class.getClassLoader().getParent().getResourceAsStream(resource);
        }
        if (configStream == null) {
            throw new IOException("Cannot find " + resource + " !!!");
        }
        return configStream;
    }

    private static SearchApiConfig initFromConfig(Properties props) {
        SearchApiConfig settings = new SearchApiConfig();
        settings.setHighlightPostTag(props.getProperty("search.engine.highlight.post-tag", "</em>"));
        settings.setHighlightPreTag(props.getProperty("search.engine.highlight.pre-tag", "<em>"));

        settings.setHost(props.getProperty("search.engine.host", ""));
        // A value such as 9200x throws NumberFormatException.
        settings.setPort(Integer.parseInt(props.getProperty("search.engine.port", "9200")));
        settings.setUsername(props.getProperty("search.engine.username", ""));
        settings.setPassword(props.getProperty("search.engine.password", ""));

        settings.setIndexName(props.getProperty("search.engine.index.name", SearchApiConfig.DEFAULT_INDEX_NAME));

        settings.setMatchMainIndexFieldName(props.getProperty("search.engine.index.main-indic-field-name", "mainTitle"));
        settings.setClassifyFieldName(props.getProperty("search.engine.index.classify-field-name", "mark"));
        // The default multiplies the score by ((weight + 100) / 50) squared: weight 0 gives a
        // factor of 4, and weight 50 gives 9.
        settings.setScoreExpress(props.getProperty("search.engine.index.score-express", "_score*(Math.pow((doc['weight'].value+100.0)/50,2))"));
        // Boolean.parseBoolean is true only for "true" in any letter case, so a value such as
        // "yes" turns the switch off instead of failing.
        settings.setEnableTimeFilter(Boolean.parseBoolean(props.getProperty("search.engine.enable-time-filter", "false")));
        settings.setWeightFieldName(props.getProperty("search.engine.index.weight-field-name", "weight"));
        settings.setWeightThreshold(Float.parseFloat(props.getProperty("search.engine.weight-threshold", "4.000001")));
        settings.setCelebsWeightThreashold(Float.parseFloat(props.getProperty("search.engine.celebs-weight-threshold", "8.00001")));

        settings.setEnableTunningRankerNewSort(Boolean.parseBoolean(props.getProperty("search.api.enable-tunning-ranker-new-sort", "true")));

        settings.setVideoWeightThreshold(Float.parseFloat(props.getProperty("search.engine.video-weight-threshold", "18.00001")));

        // With no default given, an absent key leaves the time filter field null.
        settings.setTimeFilterFieldName(props.getProperty("search.engine.time-filter-field-name", null));
        settings.setDocumentIdentifyFieldName(props.getProperty("search.engine.index.document-identify-field-name", "docId"));

        settings.setOpenHighlight(Boolean.parseBoolean(props.getProperty("search.api.open-highlight", "true")));

        String highlightFieldsName = props.getProperty("search.engine.highlight-fields-name", "title,keywords");
        // split keeps spaces, so "title, keywords" yields " keywords", and trailing empty items
        // are dropped.
        settings.setHighlightFieldsName(Arrays.asList(highlightFieldsName.split(",")));

        settings.setDocumentIdentifyFieldName(props.getProperty("search.engine.index.document-identify-field-name", "docId"));

        settings.setOpenHiddenContent(Boolean.parseBoolean(props.getProperty("search.api.open-hidden-content", "true")));

        settings.setMatcherFuzzyTermLetterLimit(Integer.parseInt(props.getProperty("search.engine.matcher-fuzzy-term-letter-limit", "20")));
        settings.setMatcherSentenceLetterLimit(Integer.parseInt(props.getProperty("search.engine.matcher-sentence-letter-limit", "512")));
        return settings;
    }
}
