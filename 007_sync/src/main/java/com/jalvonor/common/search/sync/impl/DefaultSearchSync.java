/*
 * Owns one static Elasticsearch REST client and a shared config, and sends bulk index, update and
 * delete requests in pages of 1000. The config is loaded once when the class initializes. Each
 * init overload overwrites the config's connection fields and replaces the client, so init must
 * run before any save, update or delete. For saves and updates, each JSON string is parsed and the
 * values of the configured source fields are merged into the match field. The document id is then
 * read from the configured id field. Saves report failures by input position, while updates and
 * deletes return only a count.
 */
package com.jalvonor.common.search.sync.impl;

import com.alibaba.fastjson.JSONObject;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.jalvonor.common.search.sync.SearchSyncConfig;
import com.jalvonor.common.search.sync.SearchSyncException;
import com.jalvonor.common.search.sync.utils.CollectionUtils;
import com.jalvonor.common.search.sync.utils.SearchUtils;
import com.jalvonor.common.search.sync.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequestInterceptor;
import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;

public class DefaultSearchSync {

    public static final String DEFAULT_B_TYPE = "peliplat";
    private static final String CONFIG_FILE = "/search-sync.properties";
    private static RestHighLevelClient elasticSearchClient;
    private static SearchSyncConfig defaultSearchSyncConfig;

    static {
        // If the config file can't be read, class initialization fails and no method of this class
        // can be used.
        try {
            defaultSearchSyncConfig = DefaultSearchSyncConfig.initFromConfig(CONFIG_FILE);
        } catch (IOException e) {
            throw new RuntimeException("Failed to load search-sync configuration " + CONFIG_FILE, e);
        }
    }

    public static void init() {
        DefaultSearchSync.initInternal(defaultSearchSyncConfig);
    }

    public static void init(String host, int port, String username, String pwd) {
        defaultSearchSyncConfig.setHost(host);
        defaultSearchSyncConfig.setPassword(pwd);
        defaultSearchSyncConfig.setPort(port);
        defaultSearchSyncConfig.setUsername(username);
        DefaultSearchSync.initInternal(defaultSearchSyncConfig);
    }

    public static void init(String host, int port, String username, String pwd, String indexName) {
        defaultSearchSyncConfig.setHost(host);
        defaultSearchSyncConfig.setPassword(pwd);
        defaultSearchSyncConfig.setPort(port);
        defaultSearchSyncConfig.setUsername(username);
        defaultSearchSyncConfig.setIndexType(indexName);
        defaultSearchSyncConfig.setIndexName(indexName);
        DefaultSearchSync.initInternal(defaultSearchSyncConfig);
    }

    public static void init(String host, int port) {
        init(host, port, null, null);
    }

    /**
     * Uses plain http. When both username and password are set, they serve as an AWS access key
     * and secret. Every request is then signed with SigV4 for the 'es' service in region us-east-2
     * by an interceptor added last to the HTTP client chain.
     */
    private static void initInternal(SearchSyncConfig searchSyncConfig) {
        RestClientBuilder clientBuilder = RestClient.builder(new HttpHost(searchSyncConfig.getHost(), searchSyncConfig.getPort(), "http"));
        if (searchSyncConfig.getUsername() != null && searchSyncConfig.getPassword() != null) {
            AWS4Signer signer = new AWS4Signer();
            signer.setServiceName("es");
            signer.setRegionName("us-east-2");
            BasicAWSCredentials awsCreds = new BasicAWSCredentials(searchSyncConfig.getUsername(), searchSyncConfig.getPassword());
            AWSCredentialsProvider awsCredentialsProvider = new AWSStaticCredentialsProvider(awsCreds);
            HttpRequestInterceptor interceptor = new AWSRequestSigningApacheInterceptor("es", signer, awsCredentialsProvider);
            clientBuilder.setHttpClientConfigCallback(httpClientBuilder -> httpClientBuilder.addInterceptorLast(interceptor));
        }
        // Replaces the client shared by all callers and by all later requests.
        elasticSearchClient = new RestHighLevelClient(clientBuilder);
    }


    public static Map<Long, String> save(List<String> jsonDataList) throws SearchSyncException {
        return save(jsonDataList, defaultSearchSyncConfig);
    }

    public static Map<Long, String> save(List<String> jsonDataList, SearchSyncConfig searchSyncConfig) throws SearchSyncException {
        return batchSave(searchSyncConfig.getIndexName(), searchSyncConfig.getIndexType(), jsonDataList, searchSyncConfig);
    }

    private static Map<Long, String> batchSave(String index, String type, List<String> contentList) {
        return batchSave(index, type, contentList, defaultSearchSyncConfig);
    }

    /**
     * Returns a map whose keys are positions in contentList and whose values are failure reasons;
     * an empty map means every document was created or updated.
     */
    private static Map<Long, String> batchSave(String index, String type, List<String> contentList, SearchSyncConfig searchSyncConfig) throws SearchSyncException {
        long page = 1;
        long pageSize = 1000;
        long saveCount = 0;
        if (CollectionUtils.isEmpty(contentList)) {
            throw new SearchSyncException("Parameter contentList must not empty.");
        }
        Map<Long, String> faildIndexList = new HashMap<>();
        while (true) {
            // With 2500 items, page 1 skips 0 and takes 1000, page 2 skips 1000, page 3 skips 2000
            // and takes 500, and page 4 is empty and ends the loop.
            List<String> insertList = contentList.stream().skip((page - 1) * pageSize).limit(pageSize).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(insertList)) {
                break;
            }
            BulkRequest bulkRequest = new BulkRequest();
            List<String> copyFromFields = searchSyncConfig.getMainIndicSourceFieldsName();
            // Offset of this page, so fromIndex + i is the item's position in the whole list; item
            // 3 of page 2 is 1003.
            long fromIndex = (page - 1) * pageSize;
            List<Long> submitIndexList = new ArrayList<>();
            for (int i = 0; i < insertList.size(); i++) {
                String content = insertList.get(i);
                List<Object> mainTitleValues = new ArrayList<>();
                Map<String, Object> objValues = JSONObject.parseObject(content, Map.class);
                // A list contributes all its elements, a non-empty string contributes itself, and
                // anything else is ignored; title ['A'] with keywords ['b','c'] gives
                // ['A','b','c'].
                for (String fieldName : copyFromFields) {
                    Object fieldValue = objValues.get(fieldName);
                    if (fieldValue != null && (fieldValue instanceof List)) {
                        List<String> tempList = (List) fieldValue;
                        if (!CollectionUtils.isEmpty(tempList)) {
                            mainTitleValues.addAll(tempList);
                        }
                    } else if (fieldValue != null && (fieldValue instanceof String) && !StringUtils.isEmpty(fieldValue.toString())) {
                        mainTitleValues.add(fieldValue);
                    }
                }

                // The match field is written even when the merge is empty, and it overwrites any
                // value already under that key.
                objValues.put(searchSyncConfig.getMatchMainIndicFieldName(), mainTitleValues);
                if (objValues.get(searchSyncConfig.getDocumentIdentifyFieldName()) != null && !StringUtils.isEmpty(objValues.get(searchSyncConfig.getDocumentIdentifyFieldName()).toString())) {
                    // Positions are recorded in the order requests are added, so the k-th bulk
                    // item response maps back to the k-th entry.
                    submitIndexList.add(fromIndex +i);
                    String id = objValues.get(searchSyncConfig.getDocumentIdentifyFieldName()).toString();
                    String targetJson = JSONObject.toJSONString(objValues);
                    IndexRequest indexRequest = new IndexRequest(index, type, id);
                    indexRequest.source(targetJson, XContentType.JSON);
                    bulkRequest.add(indexRequest);
                } else {
                    // Documents without an id are reported as failed but never sent.
                    faildIndexList.put(fromIndex +i, "docId is empty");
                }
            }
            // A page where no document had an id sends nothing and moves on.
            if (submitIndexList.isEmpty()) {
                page++;
                continue;
            }

            // IMMEDIATE refreshes the index before the call returns, so saved documents are
            // searchable at once.
            bulkRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
            try {
                BulkResponse response = SearchUtils.bulk(elasticSearchClient, bulkRequest);
                int k = 0;
                for (BulkItemResponse resp : response.getItems()) {
                    // Only index operations are examined, but k advances for every item so
                    // positions stay aligned.
                    if(resp.getOpType().equals(DocWriteRequest.OpType.INDEX)){
                        if (resp.isFailed()) {
                            faildIndexList.put(submitIndexList.get(k),resp.getFailureMessage());
                        } else if (resp.getResponse().getResult().equals(DocWriteResponse.Result.CREATED) ||
                                resp.getResponse().getResult().equals(DocWriteResponse.Result.UPDATED)) {
                            saveCount+=1;
                        } else {
                            // Other results, such as NOOP, are reported as failures with the
                            // lowercase result name.
                            faildIndexList.put(submitIndexList.get(k),"docment not created or updated,but " + resp.getResponse().getResult().getLowercase());
                        }
                    }
                    k++;
                }
            } catch (Exception e) {
                // On a client or transport error, every submitted position of this page is marked
                // failed, then a SearchSyncException stops the remaining pages.
                for(Long n:submitIndexList){
                    faildIndexList.put(n,"Cause by :" + e.getMessage());
                }
                throw new SearchSyncException(e);
            }
            page++;
        }
        return faildIndexList;
    }

    public static long deleteById(String id) throws SearchSyncException {
        return deleteById(id, defaultSearchSyncConfig);
    }


    /**
     * Wraps the single id in a list and reuses the bulk path, so the result is 0 or 1.
     */
    public static long deleteById(String id, SearchSyncConfig searchSyncConfig) throws SearchSyncException {
        if (StringUtils.isEmpty(id)) {
            throw new SearchSyncException("id must not empty.");
        }
        List<String> ids = new ArrayList<>();
        ids.add(id);
        return deleteByIds(ids, searchSyncConfig);
    }

    public static long deleteByIds(List<String> ids) throws SearchSyncException {
        return deleteByIds(ids, defaultSearchSyncConfig);
    }

    /**
     * Deletes ids in pages of 1000 and returns how many documents the cluster reports as DELETED;
     * ids that weren't found add nothing.
     */
    public static long deleteByIds(List<String> ids, SearchSyncConfig searchSyncConfig) throws SearchSyncException {
        if (StringUtils.isEmpty(ids)) {
            throw new SearchSyncException("id must not empty.");
        }
        long page = 1;
        long pageSize = 1000;
        long deletedCount = 0;
        while (true) {
            List<String> subIdsList = ids.stream().skip((page - 1) * pageSize).limit(pageSize).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(subIdsList)) {
                break;
            }
            BulkRequest bulkRequest = new BulkRequest();
            bulkRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
            for (String id : subIdsList) {
                DeleteRequest delete = new DeleteRequest();
                delete.index(searchSyncConfig.getIndexName());
                delete.type(searchSyncConfig.getIndexType());
                delete.id(id);
                bulkRequest.add(delete);
            }
            try {
                BulkResponse bulkResponse = elasticSearchClient.bulk(bulkRequest, new Header[0]);
                // An item whose result can't be read throws inside the inner try and is simply not
                // counted.
                for (BulkItemResponse response : bulkResponse.getItems()) {
                    try {
                        if (response.getResponse().getResult().equals(DocWriteResponse.Result.DELETED)) {
                            ++deletedCount;
                        }
                    } catch (Exception exception) {
                    }
                }

            } catch (Exception e) {
                throw new SearchSyncException(e);
            }
            ++page;
        }
        return deletedCount;
    }

    public static long updateById(String jsonData) throws SearchSyncException {
        return updateById(jsonData, defaultSearchSyncConfig);
    }

    /**
     * Wraps one JSON document in a list and reuses the bulk path, so the result is 0 or 1.
     */
    public static long updateById(String jsonData, SearchSyncConfig searchSyncConfig) throws SearchSyncException {
        if (StringUtils.isEmpty(jsonData)) {
            throw new SearchSyncException("Parameter jsonData must not empty.");
        }
        List<String> jsonDataList = new ArrayList<>();
        jsonDataList.add(jsonData);
        return updateByIds(jsonDataList, searchSyncConfig);
    }

    public static long updateByIds(List<String> jsonDataList) throws SearchSyncException {
        return updateByIds(jsonDataList, defaultSearchSyncConfig);
    }

    /**
     * Sends partial-document updates keyed by the id field, 1000 per page, with the same field
     * merge as saves, and returns the number of items the cluster reports as UPDATED.
     */
    public static long updateByIds(List<String> jsonDataList, SearchSyncConfig searchSyncConfig) throws SearchSyncException {
        long page = 1;
        long pageSize = 1000;
        long upodateCount = 0;
        if (CollectionUtils.isEmpty(jsonDataList)) {
            throw new SearchSyncException("Parameter jsonDataList must not empty.");
        }
        while (true) {
            List<String> subUpdateDataList = jsonDataList.stream().skip((page - 1) * pageSize).limit(pageSize).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(subUpdateDataList)) {
                break;
            }
            BulkRequest bulkRequest = new BulkRequest();
            bulkRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
            List<String> copyFromFields = searchSyncConfig.getMainIndicSourceFieldsName();
            for (String jsonData : subUpdateDataList) {
                List<Object> mainTitleValues = new ArrayList<>();
                Map<String, Object> objValues = JSONObject.parseObject(jsonData, Map.class);
                // Documents without an id are skipped without being reported or counted.
                if (objValues.get(searchSyncConfig.getDocumentIdentifyFieldName()) != null && !StringUtils.isEmpty(objValues.get(searchSyncConfig.getDocumentIdentifyFieldName()).toString())) {
                    for (String fieldName : copyFromFields) {
                        Object fieldValue = objValues.get(fieldName);
                        if (fieldValue != null && (fieldValue instanceof List)) {
                            List<String> tempList = (List) fieldValue;
                            if (!CollectionUtils.isEmpty(tempList)) {
                                mainTitleValues.addAll(tempList);
                            }
                        } else if (fieldValue != null && (fieldValue instanceof String) && !StringUtils.isEmpty(fieldValue.toString())) {
                            mainTitleValues.add(fieldValue);
                        }
                    }
                    objValues.put(searchSyncConfig.getMatchMainIndicFieldName(), mainTitleValues);
                    String targetJson = JSONObject.toJSONString(objValues);
                    UpdateRequest updateRequest = new UpdateRequest();
                    // doc() makes this a partial update, so fields absent from the JSON keep their
                    // stored values while the match field is replaced with the newly merged list.
                    updateRequest.doc(targetJson, XContentType.JSON).index(searchSyncConfig.getIndexName()).
                            id(objValues.get(searchSyncConfig.getDocumentIdentifyFieldName()).toString()).type(searchSyncConfig.getIndexType());
                    bulkRequest.add(updateRequest);
                }

            }
            try {
                BulkResponse bulkResponse = SearchUtils.bulk(elasticSearchClient, bulkRequest);
                for (BulkItemResponse itemResponse : bulkResponse.getItems()) {
                    try {
                        // Results other than UPDATED, such as NOOP for an unchanged document, are
                        // not counted.
                        if (itemResponse.getResponse().getResult().equals(DocWriteResponse.Result.UPDATED)) {
                            upodateCount++;
                        }
                    } catch (Exception exception) {
                    }
                }

            } catch (Exception e) {
                throw new SearchSyncException(e);
            }
            page++;
        }
        return upodateCount;
    }


    /**
     * Returns a clone so callers can change it freely; within this class the shared config changes
     * only through the init overloads.
     */
    public static SearchSyncConfig getDefaultSearchSyncConfig() {
        try {
            return (SearchSyncConfig) DefaultSearchSync.defaultSearchSyncConfig.clone();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


}
