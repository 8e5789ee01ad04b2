/*
 * Unchecked exception for search engine failures; each constructor passes its message and/or cause
 * straight to RuntimeException.
 */
package com.jalvonor.common.search.engine;

/**
 * 检索引擎异常
 */
public class SearchApiException extends RuntimeException {

    public SearchApiException(String message) {
        super(message);
    }

    public SearchApiException(String message, Throwable cause) {
        super(message, cause);
    }

    public SearchApiException(Throwable cause) {
        super(cause);
    }
}
