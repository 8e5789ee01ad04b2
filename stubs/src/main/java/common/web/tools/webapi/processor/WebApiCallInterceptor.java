package common.web.tools.webapi.processor;

/**
 * Stand-in for the maker's common.web.tools.webapi.processor.WebApiCallInterceptor: only its class is named (as a logger).
 */
public class WebApiCallInterceptor {
}
