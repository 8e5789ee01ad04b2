package common.web.tools.http.model.response;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Stand-in for the maker's common.web.tools.http.model.response.WebApiBaseResponse: {retCode, errCode, message}.
 */
public class WebApiBaseResponse {
    private int retCode;
    private int errCode;
    private String message;

    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public int getErrCode() {
        return errCode;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @JsonIgnore
    public boolean isSuccessful() {
        return errCode == 0;
    }

    @Override
    public String toString() {
        return "{retCode=" + retCode + ", errCode=" + errCode + ", message=" + message + "}";
    }
}
