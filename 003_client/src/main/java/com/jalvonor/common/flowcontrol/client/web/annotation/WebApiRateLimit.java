/*
 * Marks a method for per-client rate limiting by the interceptor aspect; name selects the limit,
 * otherwise the request path does.
 */
package com.jalvonor.common.flowcontrol.client.web.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.Order;

@Order(0)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface WebApiRateLimit {

    String name() default "";

}
