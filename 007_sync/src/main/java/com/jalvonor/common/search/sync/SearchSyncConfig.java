/*
 * Holds connection settings, index naming and the field-mapping rules used when documents are
 * built and saved. Its clone copies the mutable list and properties, so a copy can be edited
 * without touching the original.
 */
package com.jalvonor.common.search.sync;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class SearchSyncConfig implements Cloneable {

    public static final String DEFAULT_INDEX_NAME = "search_engine_index";

    public static final String DEFAULT_INDEX_TYPE = "search_engine_index";

    private String host;

    private int port;

    private String username;

    private String password;

    private String indexName = DEFAULT_INDEX_NAME;

    private String indexType = DEFAULT_INDEX_TYPE;

    /**
     * Key in each JSON document whose value becomes the document id; documents without a non-empty
     * value there are not indexed.
     */
    private String documentIdentifyFieldName;

    /**
     * Field that receives the merged values of the fields listed in mainIndicSourceFieldsName.
     */
    private String matchMainIndicFieldName;

    /**
     * Maps output field names to SpEL paths on the record's ext object, each optionally suffixed
     * ':lowercase'.
     */
    private Properties extFieldToIndexProps = new Properties();

    /**
     * Source fields whose values are merged into the match field, in this order.
     */
    private List<String> mainIndicSourceFieldsName = new ArrayList<>();

    {
        // Defaults to title and keywords unless the list is cleared, appended to or replaced.
        mainIndicSourceFieldsName.add("title");
        mainIndicSourceFieldsName.add("keywords");
    }

    /**
     * Stores the given list itself, so later changes made by the caller show through.
     */
    public void setMainIndicSourceFieldsName(List<String> mainIndicSourceFieldsName) {
        this.mainIndicSourceFieldsName = mainIndicSourceFieldsName;
    }

    public String getDocumentIdentifyFieldName() {
        return documentIdentifyFieldName;
    }

    public void setDocumentIdentifyFieldName(String documentIdentifyFieldName) {
        this.documentIdentifyFieldName = documentIdentifyFieldName;
    }

    public String getIndexType() {
        return indexType;
    }

    public void setIndexType(String indexType) {
        this.indexType = indexType;
    }

    public void clearCopiedToMainIndexFieldsName() {
        this.mainIndicSourceFieldsName.clear();
    }

    public void appendCopiedToMainIndexFieldsName(String fieldName) {
        this.mainIndicSourceFieldsName.add(fieldName);
    }

    /**
     * Returns the live list, not a copy, so callers can change it directly.
     */
    public List<String> getMainIndicSourceFieldsName() {
        return mainIndicSourceFieldsName;
    }

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public String getMatchMainIndicFieldName() {
        return matchMainIndicFieldName;
    }

    public void setMatchMainIndicFieldName(String matchMainIndicFieldName) {
        this.matchMainIndicFieldName = matchMainIndicFieldName;
    }

    /**
     * super.clone copies the scalar fields; the list and the properties are rebuilt so a clone
     * shares neither with the original.
     */
    public Object clone() throws CloneNotSupportedException {
        SearchSyncConfig newClone = (SearchSyncConfig) super.clone();
        newClone.mainIndicSourceFieldsName = new ArrayList<>();
        newClone.mainIndicSourceFieldsName.addAll(this.mainIndicSourceFieldsName);
        newClone.extFieldToIndexProps = (Properties) this.extFieldToIndexProps.clone();
        return newClone;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Properties getExtFieldToIndexProps() {
        return extFieldToIndexProps;
    }

    public void setExtFieldToIndexProps(Properties extFieldToIndexProps) {
        this.extFieldToIndexProps = extFieldToIndexProps;
    }
}
