package com.jalvonor.common.search.engine.facade.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 业务配置
 * */
@Data
public class BizConfig implements Serializable {

    /**
     * 业务实例名称
     * */
    private String bizName;

    /**
     * 匹配器配置集合
     * */
    private List<MatcherConfig> matchers = new ArrayList<>();

    /**
     * 行内文档打分器集合
     * */
    private List<InLineScoreRankerConfig> inLineScoreRankers = new ArrayList<>();

    /**
     * 后处理文档打分器集合
     * */
    private List<PostRankerConfig> postRankers = new ArrayList<>();

    /**
     * 查询结果字段配置
     * */
    private Map<String, List<String>> sourceField = new HashMap<>();

    /**
     * 高亮设置
     * */
    private HighlightConfig highlight;

    /**
     * 通用过滤器
     * */
    private List<InlineFilterConfig> filters = new ArrayList<>();

    /**
     * 结果处理器
     * */
    private TakeResultHandlerConfig takeResultHandler;

    /**
     * 补偿器
     * */
    private List<CompensatorConfig> compensators = new ArrayList<>();
}
