/*
 * Serializable holder for a score formula, its type and the names of the parameters it uses.
 */
package com.jalvonor.common.search.engine.facade.config;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 公式配置参数
 */
@Data
public class ComputeExpressConfig implements Serializable {
    private String scoreExpress;
    private String type;
    private List<String> paramsName;
}
