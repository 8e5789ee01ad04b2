package common.web.tools.http.model.response;

/**
 * Stand-in for the maker's common.web.tools.http.model.response.WebApiResponse: a base response with a result.
 */
public class WebApiResponse<T> extends WebApiBaseResponse {
    private T result;

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
