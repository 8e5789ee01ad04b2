/*
 * Lombok-generated accessors expose include and exclude condition lists, both starting empty
 * rather than null.
 */
package com.jalvonor.common.search.engine;

import com.jalvonor.common.search.engine.facade.Condition;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class RequestParams {
    private List<Condition> excludeConditions = new ArrayList<>();
    private List<Condition> includeConditions = new ArrayList<>();
}
