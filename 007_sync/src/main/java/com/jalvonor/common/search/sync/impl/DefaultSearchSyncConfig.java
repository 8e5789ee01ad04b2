/*
 * Builds a SearchSyncConfig from a properties resource. The string overload finds the resource,
 * the stream overload parses it, and the private overload copies each search.engine key, or its
 * default when the key is absent, into a new config object. No state is kept between calls.
 */
package com.jalvonor.common.search.sync.impl;

import com.jalvonor.common.search.sync.SearchSyncConfig;
import com.jalvonor.common.search.sync.utils.CollectionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

public class DefaultSearchSyncConfig {

  /**
   * 从配置文件中获取配置
   */
  public static final SearchSyncConfig initFromConfig(String configResource) throws IOException {
    // The stream is closed once parsing ends, whether it succeeds or throws.
    try (
        InputStream stream = getConfigStream(configResource)
    ) {
      return initFromConfig(stream);
    }
  }

  /**
   * Properties.load(InputStream) decodes as ISO-8859-1, and this overload leaves the stream open,
   * so the caller must close it.
   */
  public static final SearchSyncConfig initFromConfig(InputStream stream) throws IOException {
    final Properties props = new Properties();
    props.load(stream);

    return initFromConfig(props);
  }

  /**
   * The class lookup resolves a name without a leading "/" relative to this class's package; the
   * parent loader is tried next, and if both miss an IOException is thrown rather than returning
   * null.
   */
  private static InputStream getConfigStream(String resource) throws IOException {
    InputStream configStream = DefaultSearchSyncConfig.class.getResourceAsStream(resource);
    if (configStream == null) {
      configStream = DefaultSearchSyncConfig.class.getClassLoader().getParent().getResourceAsStream(resource);
    }
    if (configStream == null) {
      throw new IOException("Cannot find " + resource + " !!!");
    }
    return configStream;
  }

  private static SearchSyncConfig initFromConfig(Properties props) {
    // A non-numeric search.engine.port value makes Integer.parseInt throw NumberFormatException.
    SearchSyncConfig settings = new SearchSyncConfig();

    //设置使用elasticsearch的地址
    settings.setHost(props.getProperty("search.engine.host", "localhost"));
    //设置使用elasticsearch的端口
    settings.setPort(Integer.parseInt(props.getProperty("search.engine.port", "9200")));
    //设置用户名密码
    settings.setUsername(props.getProperty("search.engine.username", ""));
    settings.setPassword(props.getProperty("search.engine.password", ""));
    //设置同步到的索引名称
    settings.setIndexName(props.getProperty("search.engine.index.name", "search_engine_index"));
    //设置同步到的索引类型名称
    settings.setIndexType(props.getProperty("search.engine.index.type", "search_engine_index"));
    //设置主要匹配项字段的名称
    settings.setMatchMainIndicFieldName(props.getProperty("search.engine.index.main-indic-field-name", "mainTitle"));
    //设置文档标识ID字段的名称
    settings.setDocumentIdentifyFieldName(props.getProperty("search.engine.index.document-identify-field-name", "docId"));
    //设置主要匹配项字段的来源字段列表（允许有多个，用,分割）
    String strIndicSourceFiledName = props.getProperty("search.engine.index.main-indic-source-field-name", "title,keywords");
    // Names are not trimmed, so "title, keywords" yields " keywords" with its leading space.
    settings.setMainIndicSourceFieldsName(CollectionUtils.arrayToList(strIndicSourceFiledName.split(",")));

    //设置其他字段映射到索引中字段的关系（以|分隔各项，项内以:分隔）
    String strExtFieldToIndexMap = props.getProperty("search.engine.index.ext-field-to-index-map", "");
    Properties extFieldToIndexMapProps = new Properties();
    // Each |-separated item must split on ':' into two parts or three; with three parts the last
    // two are rejoined, so "a:b|c:d:e" maps a to b and c to d:e. Other items are dropped, so an
    // empty setting yields no entries.
    Arrays.stream(strExtFieldToIndexMap.split("\\|")).forEachOrdered(item -> {
      String[] p = item.split(":");
      if (p.length == 2) {
        extFieldToIndexMapProps.setProperty(p[0], p[1]);
      } else if (p.length == 3) {
        extFieldToIndexMapProps.setProperty(p[0], p[1] + ":" + p[2]);
      }
    });
    settings.setExtFieldToIndexProps(extFieldToIndexMapProps);

    return settings;
  }

}
