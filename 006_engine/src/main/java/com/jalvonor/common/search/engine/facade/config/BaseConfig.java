package com.jalvonor.common.search.engine.facade.config;

import java.io.Serializable;

import lombok.Data;

/**
 * 基础配置项，指定了实例所需要的基本信息
 * */
@Data
public class BaseConfig implements Serializable {

    /**
     * 当前实例的名称
     * */
    private String idName;

    /**
     * 当前实体的全限定类名
     * */
    private String fullClassName;
}
