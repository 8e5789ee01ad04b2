package com.jalvonor.common.search.engine.matcher;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One word of the query with its 1-based position.
 */
@Data
@AllArgsConstructor
public class WordToken implements Serializable {
    private String token;
    private int index;
    private boolean searchNorm;
}
