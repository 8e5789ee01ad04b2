package common.web.tools.http;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the maker's common.web.tools.http.HttpTools: the called request helpers only.
 */
public class HttpTools {

    /** The request's path inside the web application, e.g. /api/hello. */
    public static String getApiPath(HttpServletRequest request) {
        String path = request.getRequestURI();
        String context = request.getContextPath();
        return context != null && path.startsWith(context) ? path.substring(context.length()) : path;
    }

    /** The client's address: the first X-Forwarded-For entry, else the peer address. */
    public static String getRemoteHost(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (forwarded != null && !forwarded.trim().isEmpty()) {
            return forwarded.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }
}
