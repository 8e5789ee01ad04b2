/*
 * Serializable filter condition: a field name with its list of values, with Lombok accessors,
 * equals, hashCode and both constructors.
 */
package com.jalvonor.common.search.engine.facade;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 过滤条件：字段名及其取值
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Condition implements Serializable {
    private String fieldName;
    private List<String> values;
}
