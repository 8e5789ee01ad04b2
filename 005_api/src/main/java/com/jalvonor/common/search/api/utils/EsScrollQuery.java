/*
 * Reads every document of an Elasticsearch index through the scroll API and feeds each hit's title
 * and keywords arrays into PredictionBuilder. importWordsFromEsAsync runs importWordsFromEs on a
 * new thread, importWordsFromEs builds a per-page consumer and hands it to scrollQuery, and
 * scrollQuery pages through the index until an empty page comes back. Each scrollQuery call builds
 * its own RestTemplate through restTemplate and destroys its request factory when it finishes,
 * even after a failure.
 */
package com.jalvonor.common.search.api.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalvonor.common.search.engine.zpredict.PredictionBuilder;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class EsScrollQuery {

    /**
     * 异步方法，在新线程中执行importWordsFromEs
     */
    public static void importWordsFromEsAsync(String host, int port, String indexName, int batchSize, Logger logger) {
        // The caller returns at once; any exception, including the checked ones from client setup,
        // is only logged, and is dropped silently when logger is null.
        new Thread(() -> {
            try {
                if (logger != null) {
                    logger.info("importWordsFromEsAsync start ...");
                }
                long t1 = System.currentTimeMillis();
                long totalCount = importWordsFromEs(host, port, indexName, batchSize, logger);
                long tt = (System.currentTimeMillis() - t1);
                if (logger != null) {
                    logger.info("importWordsFromEsAsync finished. wordsCount={} time={}", totalCount, tt);
                }
            } catch (Exception e) {
                if (logger != null) {
                    logger.error("importWordsFromEsAsync ERROR: ", e);
                }
            }
        }).start();
    }


    /**
     * 从ES中读取标题、关键字并加入预测词库
     * @return totalCount
     */
    public static long importWordsFromEs(String host, int port, String indexName, int batchSize, Logger logger) throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        // "mark" is fetched in the _source filter, but the consumer below reads only title and
        // keywords.
        String[] includes = new String[]{"mark" ,"title" ,"keywords" };
        // atomicCount counts hits since the last progress log and is reset after each log, while
        // atomicTotalCount only grows; atomics let the lambda update values it cannot reassign.
        AtomicInteger atomicCount = new AtomicInteger(0);
        AtomicLong atomicTotalCount = new AtomicLong();
        return scrollQuery(host, port, indexName, includes, batchSize, (hitsList)->{
            hitsList.forEach((jsonObject) -> {
                JSONObject source = jsonObject.getJSONObject("_source");
                JSONArray titleObj = source.getJSONArray("title");
                // A document without a title array is skipped for titles but still read for
                // keywords.
                if(titleObj != null) {
                    PredictionBuilder.batchAddSentence(titleObj.toJavaList(String.class));
                }
                JSONArray keywordsObj = source.getJSONArray("keywords");
                if(keywordsObj != null) {
                    PredictionBuilder.batchAddSentence(keywordsObj.toJavaList(String.class));
                }
            });
            // Counters are only updated when a logger exists, since they serve nothing but this
            // progress log.
            if(logger != null) {
                long totalCount = atomicTotalCount.addAndGet(hitsList.size());
                int count = atomicCount.addAndGet(hitsList.size());
                // With batchSize 500 this logs once 5000 hits have gathered (ten full pages), or
                // on a short page such as a final page of 120 hits.
                if (count >= (10 * batchSize) || hitsList.size() < batchSize) {
                    logger.info("importWordsFromEs scrollQuery got {} totalCount={}", count, totalCount);
                    atomicCount.set(0);
                }
            }
        } );
    }

    /**
     * 使用scroll遍历所有数据
     * @return totalCount
     */
    public static long scrollQuery(String host, int port, String indexName, String[] includes, int batchSize,
                            Consumer<List<JSONObject>> consumer) throws KeyStoreException,
            NoSuchAlgorithmException, KeyManagementException {
        RestTemplate restTemplate = restTemplate();
        try {
            String hostUrl = "http://" + host + ":" + port;
            String apiUrl = hostUrl + "/" + indexName + "/" + indexName + "/_search?scroll=1m";
            JSONObject matchAllObj = new JSONObject();
            matchAllObj.put("match_all", new Object());
            JSONObject jsonSearchBody = new JSONObject();
            jsonSearchBody.put("query", matchAllObj);
            jsonSearchBody.put("_source", includes);
            // Sorting by _doc returns hits in index order, the cheapest order for a full scroll.
            jsonSearchBody.put("sort", new String[]{"_doc"});
            // size sets hits per page, so it also bounds each list passed to the consumer.
            jsonSearchBody.put("size", batchSize);

            HttpHeaders headers = new HttpHeaders();
            headers.add("Content-Type", "application/json");

            String bodyStr = jsonSearchBody.toJSONString();
            HttpEntity<String> httpEntity = new HttpEntity<>(bodyStr, headers);
            ResponseEntity<String> responseEntity = restTemplate.postForEntity(apiUrl, httpEntity, String.class);
            JSONObject responseJson = JSON.parseObject(responseEntity.getBody());
            // The first response already carries page one; its scroll id is what fetches every
            // later page.
            String scroll_id = responseJson.getString("_scroll_id");
            JSONObject hits = responseJson.getJSONObject("hits");
            JSONArray hitsArray = hits.getJSONArray("hits");

            List<JSONObject> hitsList = hitsArray.toJavaList(JSONObject.class);
            JSONObject scroll = new JSONObject();
            scroll.put("scroll_id", scroll_id);
            // Each scroll request renews the one-minute keep-alive, so the consumer must finish a
            // page within that time or the next request fails.
            scroll.put("scroll", "1m");
            long totalCount = 0;
            // The loop ends on the first empty page; if the first page is empty the consumer is
            // never called and 0 is returned.
            while (!hitsList.isEmpty()) {
                totalCount += hitsList.size();
                consumer.accept(hitsList);
                httpEntity = new HttpEntity<>(scroll.toJSONString(), headers);
                responseEntity = restTemplate.postForEntity(hostUrl + "/_search/scroll", httpEntity, String.class);
                responseJson = JSON.parseObject(responseEntity.getBody());
                // The latest scroll id from each response is sent with the next request.
                scroll_id = responseJson.getString("_scroll_id");
                scroll.put("scroll_id", scroll_id);
                hits = responseJson.getJSONObject("hits");
                hitsArray = hits.getJSONArray("hits");
                hitsList = hitsArray.toJavaList(JSONObject.class);
            }
            // Failure to release the scroll context is ignored so the count is still returned.
            try {
                JSONObject clearScroll = new JSONObject();
                clearScroll.put("scroll_id", scroll_id);
                httpEntity = new HttpEntity<>(clearScroll.toJSONString(), headers);
                restTemplate.exchange(hostUrl + "/_search/scroll", HttpMethod.DELETE, httpEntity, String.class);
            } catch (Exception ignored) {
            }
            return totalCount;
        } finally {
            // Runs whether paging succeeds or throws, closing the HTTP client built in
            // restTemplate.
            try {
                ((HttpComponentsClientHttpRequestFactory) restTemplate.getRequestFactory()).destroy();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Builds a fresh client with the default SSL context on each call; scrollQuery only uses http
     * URLs, so the SSL factory takes no part there.
     */
    public static RestTemplate restTemplate() throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        //纯java代码生成ssl上下文对象
        SSLContext sslContext = SSLContexts.createDefault();
        SSLConnectionSocketFactory csf = new SSLConnectionSocketFactory(sslContext);
        CloseableHttpClient httpClient = HttpClients.custom().setSSLSocketFactory(csf).build();

        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
        requestFactory.setHttpClient(httpClient);
        return new RestTemplate(requestFactory);
    }
}
