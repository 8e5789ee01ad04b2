/*
 * Unchecked exception for the sync module, built either from a message or around a cause.
 */
package com.jalvonor.common.search.sync;

public class SearchSyncException extends RuntimeException {

    public SearchSyncException(String message) {
        super(message);
    }

    public SearchSyncException(Throwable cause) {
        super(cause);
    }
}
