/*
 * Configuration for a post ranker: BaseConfig's fields plus a free-form parameter map and the
 * comparator configs for secondary sorting, both starting empty.
 */
package com.jalvonor.common.search.engine.facade.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 后置排序器配置
 * */
@Data
@EqualsAndHashCode(callSuper = true)
public class PostRankerConfig extends BaseConfig {
    private Map<String, Object> params = new HashMap<>();
    private List<RankerComparatorConfig> comparators = new ArrayList<>(); // 二次排序比较器
}
