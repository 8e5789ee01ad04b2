/*
 * Search compensation settings: the inherited BaseConfig fields plus one MatcherParams block;
 * equality also compares the inherited fields.
 */
package com.jalvonor.common.search.engine.facade.config;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 检索补偿配置
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class CompensatorConfig extends BaseConfig  implements Serializable{
    private MatcherParams matcherParams;
}
