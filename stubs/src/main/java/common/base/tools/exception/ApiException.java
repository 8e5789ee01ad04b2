package common.base.tools.exception;

/**
 * Stand-in for the maker's common.base.tools.exception.ApiException: a checked exception carrying an API's codes.
 */
public class ApiException extends Exception {
    private final int retCode;
    private final int errCode;

    public ApiException(int retCode, int errCode, String msg) {
        super(msg);
        this.retCode = retCode;
        this.errCode = errCode;
    }

    public int getRetCode() {
        return retCode;
    }

    public int getErrCode() {
        return errCode;
    }
}
