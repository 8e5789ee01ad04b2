/*
 * Empty BaseConfig subclass that adds no fields of its own.
 */
package com.jalvonor.common.search.engine.facade.config;

public class TakeResultHandlerConfig  extends BaseConfig{
}
