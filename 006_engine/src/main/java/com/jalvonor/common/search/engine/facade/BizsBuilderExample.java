/*
 * Builds a searcher from a JSON biz configuration read from disk, an index configuration and a
 * local Elasticsearch client, then runs one query with an extra filter and prints the result. main
 * reads the configuration text and passes it, the index settings and the client to
 * BizContainerBuilder.newInstance. It then builds a searcher by biz name and query text, adds a
 * filter, executes it and closes the client. readAllLines and initEsClient are helpers used only by main.
 */
package com.jalvonor.common.search.engine.facade;

import com.jalvonor.common.search.engine.DefaultSearcher;
import com.jalvonor.common.search.engine.SearchEngineConfig;
import com.jalvonor.common.search.engine.filter.GeneralFilter;

import java.io.FileReader;
import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;

public class BizsBuilderExample {


    public static void main(String[] args) throws IOException {

        BizContainerBuilder customBizBuilder = null;

        // A read failure stops here with its cause, rather than showing up later inside the builder.
        String bizBuilderConfig = readAllLines(args[0]);
        SearchEngineConfig configInfo = new SearchEngineConfig();
        configInfo.setIndexName("search_engine_index_dev_01");
        configInfo.setMatchMainIndexFieldName("mainTitle");


        try (RestHighLevelClient esClient = initEsClient()) {
            customBizBuilder = BizContainerBuilder.newInstance(bizBuilderConfig, configInfo, esClient);

            DefaultSearcher defaultSearcher = customBizBuilder.build("peliplat-search", "EL camino", 0, 100);


            // The filter is added after build and before execute, so it applies only to this searcher.
            defaultSearcher.filter(new GeneralFilter("mark", new String[]{"movies"}));

            System.out.println(defaultSearcher.execute());
        }
    }


    /**
     * Any exception, including a missing file, is rethrown with the file's name; FileReader decodes
     * with the platform default charset.
     */
    private static String readAllLines(String fullFileName){
        try(FileReader fileReader = new FileReader(fullFileName)){
            int readCount = 0;
            char[] buff = new char[1024];
            StringBuffer stringBuffer = new StringBuffer();

            // read returns the number of chars filled, or -1 at end of file, so only readCount
            // chars are appended because the last chunk may be partial.
            while((readCount = fileReader.read(buff, 0, 1024)) != -1){
                stringBuffer.append(buff,0,readCount);
            }

            return stringBuffer.toString();
        } catch (Exception e) {
            throw new RuntimeException("read " + fullFileName + " failed", e);
        }
    }


    /**
     * The client targets localhost on port 9200 over plain HTTP.
     */
    private static RestHighLevelClient initEsClient(){

        RestClientBuilder clientBuilder = RestClient.builder(new HttpHost("localhost", 9200, "http"));
        clientBuilder.setHttpClientConfigCallback(httpClientBuilder -> {
            // Caps the pool at 1000 connections in total and uses the library's default keep-alive
            // strategy.
            httpClientBuilder.setMaxConnTotal(1000);
            httpClientBuilder.setKeepAliveStrategy(DefaultConnectionKeepAliveStrategy.INSTANCE);
            return httpClientBuilder;
        });
        clientBuilder.setRequestConfigCallback(r -> {
            // 60 * 1000 gives a 60000 ms socket timeout; response compression is also requested.
            r.setSocketTimeout(60 * 1000);
            r.setContentCompressionEnabled(true);
            return r;
        });

        return new RestHighLevelClient(clientBuilder);
    }



}
