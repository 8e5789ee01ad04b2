/*
 * Declares one processing step that reads and updates a shared request context.
 */
package com.jalvonor.common.search.engine.handler;

import com.jalvonor.common.search.engine.RequestContext;

public interface GeneralHandler {

	public void doExcute(RequestContext context);
}
